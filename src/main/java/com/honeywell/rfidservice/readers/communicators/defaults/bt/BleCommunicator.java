/*
 * Drives a BLE link to the device over one GATT service. open connects to the stored address, the
 * connection triggers service discovery, and discovery enables notifications whose bytes go to
 * every listener Transport. Outgoing data is written to the write characteristic in chunks of at
 * most 20 bytes, and a busy flag under busyLock allows one characteristic write in flight until
 * its callback clears it. Connect and disconnect events are broadcast locally with the device
 * address, and a disconnect of the current gatt triggers a reconnect. close clears gatt and the
 * flag under the lock, which stops pending writes and reconnection.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.honeywell.rfidservice.utils.ByteUtils;

import localbroadcast.LocalBroadcastManager;
import logging.Logger;
import transport.Transport;

import java.util.UUID;

public class BleCommunicator extends BaseBtCommunicator {
    private static final UUID serviceUuid = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    private static final UUID notifyCharUuid = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    private static final UUID writeCharUuid = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it asks
     * the device to send notifications.
     */
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection, null before open and after close; callbacks compare their gatt with it
     * to ignore connections that close has dropped.
     */
    private BluetoothGatt gatt;
    /**
     * Largest payload of one characteristic write; writeData splits longer data.
     */
    private final int chunkSize = 20;
    /**
     * Applied separately to each chunk's wait for the busy flag, not to the whole send.
     */
    private final long defaultTimeout = 100; /* default timeout is 100ms*/
    /**
     * True while a characteristic write is outstanding. It is set by acquireLock and cleared by
     * the write callback, a failed write or close, and is only touched under busyLock.
     */
    private boolean busy = false;
    private final Object busyLock = new Object();

    BleCommunicator(Context context) {
        super(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification's bytes are handed to each listener with their length.
            for (Transport transport : getListeners()) {
                transport.writeAt(characteristic.getValue(), characteristic.getValue().length);
            }
            Logger.debug("BleCommunicator", "onCharacteristicChanged len " + characteristic.getValue().length);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("BleCommunicator", "onCharacteristicRead status=" + status);
            super.onCharacteristicRead(gatt, characteristic, status);

            for (Transport transport : getListeners()) {
                transport.writeAt(characteristic.getValue(), characteristic.getValue().length);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("BleCommunicator", "onCharacteristicWrite status=" + status + " data=" + ByteUtils.bytes2HexStr_v3(characteristic.getValue()));
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Clears the flag before forwarding so the next chunk waiting in acquireLock can
            // proceed.
            releaseBusy(gatt);

            for (Transport transport : getListeners()) {
                transport.write(characteristic.getValue());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("BleCommunicator", "onConnectionStateChange newState=" + newState);
            if (BluetoothGatt.STATE_CONNECTED == newState) {
                // The discovery result arrives in onServicesDiscovered, which then enables
                // notifications.
                gatt.discoverServices();
                for (Transport transport : getListeners()) {
                    transport.close();
                }
                Intent intent = new Intent("HON_RFID_DEV_CONNECTED");
                intent.putExtra("mac", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (BluetoothGatt.STATE_DISCONNECTED == newState) {
                Intent intent = new Intent("HON_RFID_DEV_DISCONNECTED");
                intent.putExtra("mac", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                for (Transport transport : getListeners()) {
                    transport.flush();
                }
                // Reconnects with the same gatt after a disconnect, unless close() has dropped it.
                if (gatt == BleCommunicator.this.gatt) {
                    gatt.connect();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug("BleCommunicator", "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug("BleCommunicator", "onDescriptorWrite");
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Logger.debug("BleCommunicator", "onPhyUpdate");
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger.debug("BleCommunicator", "onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Logger.debug("BleCommunicator", "onReliableWriteCompleted");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.debug("BleCommunicator", "onServicesDiscovered status=" + status);
            super.onServicesDiscovered(gatt, status);
            // A gatt that close() has dropped gets no notifications enabled.
            if (gatt == BleCommunicator.this.gatt) {
                enableNotify();
            }
        }
    };

    /**
     * Requires a non-null gatt with discovered services. setCharacteristicNotification only
     * enables delivery locally, so the descriptor write is what asks the device to notify. If the
     * descriptor is absent only the local part is done, and a missing service or characteristic
     * logs an error and leaves notifications off.
     */
    private void enableNotify() {
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUuid);
        if (null != bluetoothGattService) {
            BluetoothGattCharacteristic noticeChar = bluetoothGattService.getCharacteristic(notifyCharUuid);
            if (null == noticeChar) {
                Logger.error("BleCommunicator", "Failed to get notify characteristic.");
                return;
            }
            gatt.setCharacteristicNotification(noticeChar, true);
            BluetoothGattDescriptor clientConfig = noticeChar.getDescriptor(descriptorUuid);
            if (null != clientConfig) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
            }
        } else {
            Logger.error("BleCommunicator", "setNotify failed");
        }
    }

    @Override
    public void close() {
        // gatt is nulled and busy cleared inside the lock, so a writer in acquireLock keeps
        // failing its null check until its timeout, and late callbacks from the old gatt are
        // ignored.
        if (null != gatt) {
            BluetoothGatt old = gatt;
            synchronized (busyLock) {
                gatt = null;
                busy = false;
            }
            // disconnect ends the link and close then releases the Android GATT client.
            old.disconnect();
            old.close();
        }
    }

    /**
     * Without an address, adapter or device, no connection is attempted and each listener's open()
     * is called instead.
     */
    @Override
    public void open() {
        String address = getAddress2();
        if (null == address || null == bluetoothAdapter) {
            for (Transport transport : listeners) {
                transport.open();
            }
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (null == device) {
            for (Transport transport : listeners) {
                transport.open();
            }
        } else {
            // Closes any earlier connection first so only one gatt is current, then connectGatt
            // starts a direct LE connection (autoConnect false) whose events arrive in
            // gattCallback.
            close();
            gatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public void send(byte[] data) {
        writeData(data, defaultTimeout);
    }

    /**
     * Reads gatt once, so a concurrent close cannot null it between the checks. Without the
     * service, each listener gets the failure through writeText and false is returned. Longer data
     * is split: 45 bytes becomes chunks at offsets 0, 20 and 40, the last copying its 5 bytes into
     * a fresh 20-byte array whose remainder stays zero.
     */
    public boolean writeData(byte[] data, long timeout) {
        BluetoothGatt current = gatt;
        BluetoothGattService service = null == current ? null : current.getService(serviceUuid);
        Logger.debug("BleCommunicator", "writeData cmd=" + ByteUtils.bytes2HexStr_v3(data));
        if (null == service) {
            for (Transport transport : listeners) {
                transport.writeText(data,"Failed to get bluetooth gatt service");
            }
            return false;
        }
        BluetoothGattCharacteristic writeChar = service.getCharacteristic(writeCharUuid);
        int len = data.length;
        if (len <= chunkSize) {
            String errorMsg = writeChunk(writeChar, data, timeout);
            if (null != errorMsg) {
                for (Transport transport : listeners) {
                    transport.writeText(data, errorMsg);
                }
            }
        } else {
            int offset = 0;
            byte[] sendData;
            while (offset < len) {
                int lastLen = len - offset;
                if (lastLen > chunkSize) {
                    sendData = new byte[chunkSize];
                    System.arraycopy(data, offset, sendData, 0, chunkSize);
                    offset += chunkSize;
                } else {
                    sendData = new byte[chunkSize];
                    System.arraycopy(data, offset, sendData, 0, lastLen);
                    offset += lastLen;
                }
                // In the split path the first failed chunk is reported to the listeners and ends
                // the write with false, so later chunks are not sent.
                String errorMsg = writeChunk(writeChar, sendData, timeout);
                if (null != errorMsg) {
                    for (Transport transport : listeners) {
                        transport.writeText(data, errorMsg);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param writeChar characteristic
     * @param data     data to be sent
     * @return string message in case for error, return null means successful
     */
    private String writeChunk(BluetoothGattCharacteristic writeChar,  byte[] data, long timeout) {
        // Waits at most timeout for the busy flag, so a slow previous write shows up as "Device
        // busy".
        if (!acquireLock(timeout)) {
            return "Device busy";
        }

        writeChar.setValue(data);
        // close() may drop gatt once the lock is taken.
        BluetoothGatt current = gatt;
        boolean rst = null != current && current.writeCharacteristic(writeChar);
        // A write that did not start gets no onCharacteristicWrite callback, so the flag is
        // released here or every later chunk would wait until close.
        if (!rst) {
            releaseBusy(current);
        }
        if (rst) {
            return null;
        }
        return "Failed to write characteristic";
    }

    /**
     * Polls every 10 ms until the flag is free and a gatt exists, or until timeout elapses, which
     * is about ten attempts with the default 100 ms. The check and the set happen in one
     * synchronized block, so two writers cannot both take the flag. An interrupt only cuts one
     * sleep short.
     */
    private boolean acquireLock(long timeout) {
        long startTimestamp = System.currentTimeMillis();
        boolean rst = false;
        while (System.currentTimeMillis() - startTimestamp < timeout) {
            synchronized (busyLock) {
                if (!busy && null != gatt) {
                    rst = true;
                    busy = true;
                    break;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!rst) {
            Logger.error("BleCommunicator", "Device Busy");
        }
        return rst;
    }

    /**
     * Clears the flag only when the given gatt is still current, so a late callback from a closed
     * connection cannot release a flag held for a newer one.
     */
    private void releaseBusy(final BluetoothGatt gatt) {
        synchronized (busyLock) {
            if (gatt == this.gatt) {
                busy = false;
            }
        }
    }
}
