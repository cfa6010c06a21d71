package com.miderix.api.cls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.honeywell.rfidservice.TriggerMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localbroadcast.LocalBroadcastManager;
import stubs.reader.Module;
import stubs.reader.ModuleCarrier;
import stubs.reader.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private ReaderDevice device;
    private TagReader reader;

    @Before
    public void connect() {
        device = new ReaderDevice(ADDRESS, "RFID-1");
        reader = new TagReader(RuntimeEnvironment.getApplication());
        assertEquals(0, reader.connect(ADDRESS, 4));
        assertNotNull(reader.discoverServices(2000));
        assertTrue(reader.findServices("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
                "e093f3b5-00a3-a9e5-9eca-40026e0edc24", "e093f3b5-00a3-a9e5-9eca-40036e0edc24"));
        assertTrue(reader.isReady());
    }

    @Test
    public void writesTheReadersPacketsAndQueuesItsReplyUntilTheLinkDrops() throws Exception {
        List<byte[]> packets = new ArrayList<>();
        device.setModule(new Module() {
            @Override
            public void received(byte[] packet, ModuleCarrier d) {
                packets.add(packet);
                d.send(new byte[]{(byte) 0xA5, 0x01, 0x02});
            }

            @Override
            public byte[] tagReport(String epc, int rssi, int antenna) {
                return new byte[0];
            }
        });
        byte[] frame = new byte[25];
        Arrays.fill(frame, (byte) 7);

        assertEquals(0, reader.write(frame, 0, frame.length));
        byte[] buffer = new byte[8];
        assertEquals(6, reader.read(buffer, 1, 6));
        assertArrayEquals(new byte[]{0, (byte) 0xA5, 1, 2, (byte) 0xA5, 1, 2, 0}, buffer);
        assertEquals(Arrays.asList(20, 5), Arrays.asList(packets.get(0).length, packets.get(1).length));

        device.disconnect();
        waitFor(() -> reader.getState() == BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(reader.isReady());
    }

    @Test
    public void answersTheHandlesQueriesOverItsCharacteristics() throws Exception {
        assertEquals("BT-1.02", reader.getHardwareName());
        assertEquals("SW-2.01", reader.getDeviceName());
        assertEquals("SN-0001", reader.getReaderModel());
        assertEquals("80", reader.getDeviceId());
        assertEquals("12", reader.getSignalStrength());
        assertEquals("25", reader.getPowerLevel());

        assertFalse(reader.isFirmwareSupported());
        reader.setDeviceOption(true);
        assertTrue(reader.isFirmwareSupported());
        assertTrue(reader.setTriggerEnabled((byte) 1));

        reader.sendBytes(new byte[]{3, 0x0F});
        byte[] block = reader.readRawData();
        assertEquals(34, block.length);
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 3, 0x0F, 0}, Arrays.copyOf(block, 5));
    }

    @Test
    public void turnsTheTriggerAndModeIntoRfidServicesBroadcasts() throws Exception {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.honeywell.bccrfid.BEGIN_INVENTORY");
        filter.addAction("com.honeywell.bccrfid.STOP_INVENTORY");
        filter.addAction("com.honeywell.bccrfid.MODE_SWITCH");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(22) + intent.getIntExtra("mode", -1));
            }
        }, filter);

        device.press();
        device.release();
        reader.setTriggerMode(TriggerMode.BARCODE);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return events.size() == 3;
        });

        assertEquals(Arrays.asList("BEGIN_INVENTORY-1", "STOP_INVENTORY-1", "MODE_SWITCH0"), events);
        assertEquals(TriggerMode.BARCODE, reader.getTriggerMode());
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() - start < 3000);
            Thread.sleep(10);
        }
    }
}
