package stubs.reader;

/**
 * Stand-in: the reader module inside the stand-in reader device, the part that answers the
 * reader's own frames (E710). The device hands it every packet written to the reader's write
 * characteristic; it answers through ReaderDevice.send and starts and stops the inventory, and
 * while one runs the device asks it for one report frame per tag. Without a module the device
 * takes the packets and answers none.
 */
public interface Module {
    void received(byte[] packet, ReaderDevice device);

    byte[] tagReport(String epc, int rssi, int antenna);
}
