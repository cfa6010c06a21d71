package stubs.reader;

/**
 * Stand-in: the reader module inside a stand-in device (ModuleCarrier), the part that answers the
 * reader's own frames (E710). The device hands it every packet meant for it (written to the
 * Bluetooth reader's write characteristic, or sent to the USB handle as other than the handle's
 * own command); it answers through ModuleCarrier.send and starts and stops the inventory, and
 * while one runs the device asks it for one report frame per tag. Without a module the device
 * takes the packets and answers none.
 */
public interface Module {
    void received(byte[] packet, ModuleCarrier device);

    byte[] tagReport(String epc, int rssi, int antenna);
}
