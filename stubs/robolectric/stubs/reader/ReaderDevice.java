package stubs.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import app.rfid.command.RfidCommands;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the RFID reader device (the Bluetooth handle with its reader module), which cannot
 * be had here. It lives on Robolectric's Bluetooth: it advertises with the maker's manufacturer
 * data, accepts a GATT connection and its service discovery, serves the handle's characteristics
 * (device info, battery, serial number, region block) and answers the handle's command frames
 * with plain success replies and the settings it was given. Packets written to the reader go to
 * its Module (see ModuleCarrier); while an inventory runs it reports the EPCs handed to it by
 * tags, with an RSSI and antenna, until it is stopped. Its trigger can be pressed and let go. It
 * holds none of the SDK's logic; it runs on its own thread, as a device would.
 */
public class ReaderDevice extends ModuleCarrier {
    private static final int COMPANY_ID = 0x0526;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    private final String address;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic data;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic button;
    private final BluetoothGattCharacteristic regionBlock;
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int triggerMode = 1;
    private int triggerSwitch = 0;
    private int led = 0;

    /**
     * Turns the host's Bluetooth on and puts the device in range under this address and name.
     */
    public ReaderDevice(String address, String name) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadow.<org.robolectric.shadows.ShadowBluetoothAdapter>extract(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);

        data = characteristic(RfidCommands.serviceUuidB, NOTIFY, new byte[0]);
        services.add(service(RfidCommands.serviceUuidA, data,
                characteristic(RfidCommands.serviceUuidC, WRITE, new byte[0])));
        command = characteristic(RfidCommands.HANDSHAKE_OPTION, READ | WRITE, new byte[0]);
        button = characteristic(RfidCommands.buttonCharacteristicUuid, NOTIFY, new byte[0]);
        regionBlock = characteristic(RfidCommands.serviceUuidJ, READ, regionBlock(new byte[32]));
        services.add(service(RfidCommands.HANDSHAKE_TARGET, command, button, regionBlock,
                characteristic(RfidCommands.ignoredCharacteristicUuid, NOTIFY, new byte[0]),
                characteristic(RfidCommands.serviceUuidF, READ, text("SN-0001"))));
        services.add(service(RfidCommands.deviceInfoService,
                characteristic(RfidCommands.firmwareRevision, READ, text("BT-1.02")),
                characteristic(RfidCommands.hardwareRevision, READ, text("HW-B")),
                characteristic(RfidCommands.softwareRevision, READ, text("SW-2.01"))));
        services.add(service(RfidCommands.batteryService,
                characteristic(RfidCommands.batteryLevel, READ, new byte[]{80})));

        // Flags, the complete local name, then the maker's manufacturer data.
        byte[] nameBytes = text(name);
        byte[] record = new byte[3 + 2 + nameBytes.length + 5];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 0, record, 0, 5);
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        System.arraycopy(new byte[]{4, (byte) 0xFF, (byte) COMPANY_ID, (byte) (COMPANY_ID >> 8), 0x01}, 0,
                record, 5 + nameBytes.length, 5);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void press() {
        notify(button, new byte[]{0x01});
    }

    public void release() {
        notify(button, new byte[]{0x00});
    }

    /**
     * The reader drops the link, as when it is switched off or goes out of range.
     */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            thread.execute(() -> Shadow.<ShadowBluetoothGatt>extract(current).notifyDisconnection(address));
        }
    }

    /**
     * Notifies bytes from the reader module in packets of 20.
     */
    @Override
    public void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            notify(data, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        synchronized (this) {
            gatt = newGatt;
            app = shadow.getGattCallback();
            subscribed.clear();
        }
        shadow.setGattCallback(new Link());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        // The link comes up a moment after connectGatt returns, on the device's side.
        thread.schedule(() -> shadow.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt current;
        BluetoothGattCallback callback;
        synchronized (this) {
            if (!subscribed.contains(characteristic.getUuid())) {
                return;
            }
            current = gatt;
            callback = app;
            characteristic.setValue(value);
        }
        callback.onCharacteristicChanged(current, characteristic, value);
    }

    /**
     * A written packet: command frames and data blocks for the handle, anything else for the
     * reader module.
     */
    private void received(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == command) {
            if (value.length > 0 && value[0] == 0x02) {
                regionBlock.setValue(regionBlock(Arrays.copyOfRange(value, 1, value.length)));
            } else if (value.length > 2 && value[0] == (byte) 0xAA) {
                command.setValue(answer(Arrays.copyOfRange(value, 2, value.length - 1)));
            }
        } else {
            toModule(value);
        }
    }

    /**
     * The reply frame to one command payload; it repeats the command's byte.
     */
    private synchronized byte[] answer(byte[] payload) {
        switch (payload[0]) {
            case 0x00: // beep: on/off, on time, off time
                return RfidCommands.buildFrame(new byte[]{0x00});
            case 0x01: // trigger LED
                led = payload[1];
                return RfidCommands.buildFrame(new byte[]{0x01, (byte) led});
            case 0x03: // battery temperature
                return RfidCommands.buildFrame(new byte[]{0x03, 25});
            case 0x04: // trigger switch
                triggerSwitch = payload[1];
                return RfidCommands.buildFrame(new byte[]{0x04, (byte) triggerSwitch});
            case 0x05: // status: trigger mode, trigger switch, charge cycles
                return RfidCommands.buildFrame(new byte[]{0x05, (byte) triggerMode, (byte) triggerSwitch, 12});
            case (byte) 0xF0: // trigger mode; a change is reported on the button characteristic
                if (payload[1] != triggerMode) {
                    triggerMode = payload[1];
                    byte[] report = {(byte) (triggerMode == 1 ? 0x02 : 0x03)};
                    thread.execute(() -> notify(button, report));
                }
                return RfidCommands.buildFrame(new byte[]{(byte) 0xF0, (byte) triggerMode});
            default:
                return new byte[0];
        }
    }

    private static byte[] regionBlock(byte[] stored) {
        byte[] block = new byte[34];
        block[0] = 0x55;
        block[1] = (byte) 0xAA;
        System.arraycopy(stored, 0, block, 2, Math.min(32, stored.length));
        return block;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * The device's end of the link: it sees what the app writes, reads and subscribes to, and
     * passes every event on to the app's callback.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopInventory();
                synchronized (ReaderDevice.this) {
                    subscribed.clear();
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            received(characteristic, characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value,
                                         int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                synchronized (ReaderDevice.this) {
                    subscribed.add(descriptor.getCharacteristic().getUuid());
                }
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
