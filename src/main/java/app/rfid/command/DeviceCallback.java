package app.rfid.command;

/**
 * Events of the reader handle, from the USB scanner session or the Bluetooth button
 * notifications. The trigger reports an inventory in RFID mode (1) and the scan key in barcode
 * mode (0). Every method does nothing, so a subclass overrides only the events it needs.
 */
public class DeviceCallback {
    public void onInventoryStart() {}

    public void onInventoryStop() {}

    public void onScanKeyDown() {}

    public void onScanKeyUp() {}

    public void onModeSwitch(int mode) {}

    public void onStateChanged(boolean state) {}
}
