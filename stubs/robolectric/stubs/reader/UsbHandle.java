package stubs.reader;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.honeywell.aidc.RfidHandle;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the USB RFID handle on Robolectric's USB host, which cannot be had here. Plugging
 * it in lists it in the UsbManager (vendor 3118, product 4330), attaches the reader inside it to
 * the barcode device SDK stand-in (com.honeywell.aidc.RfidHandle, which answers the reader's menu
 * commands) and sends the system's attach broadcast; unplugging takes it off the list, detaches
 * the reader and sends the detach broadcast, in that order, as the system does. An instance is the
 * reader module's side of a plugged-in handle: it carries its Module (see ModuleCarrier) behind
 * the handle's data channel, which hands it the frames that are not the handle's own, and sends
 * the module's replies and tag reports back as the handle's data.
 */
public final class UsbHandle extends ModuleCarrier {
    private static final UsbDevice DEVICE = new UsbDevice.Builder("/dev/bus/usb/001/002", 3118, 4330,
            0, 0, 0, "Stand-in", "RFID handle", "1.0", new UsbConfiguration[0], "0001",
            false, false, false, false, false).build(new IUsbSerialReader.Default());

    private final RfidHandle handle;

    public UsbHandle(RfidHandle handle) {
        this.handle = handle;
        handle.carry(this::toModule);
    }

    @Override
    public void send(byte[] bytes) {
        handle.data(bytes);
    }

    public static RfidHandle plugIn(Context context) {
        usb(context).addOrUpdateUsbDevice(DEVICE, true);
        RfidHandle handle = RfidHandle.attach();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, DEVICE));
        return handle;
    }

    public static void unplug(Context context) {
        usb(context).removeUsbDevice(DEVICE);
        RfidHandle.detach();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, DEVICE));
    }

    private static ShadowUsbManager usb(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }
}
