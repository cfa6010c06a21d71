package com.honeywell.rfidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.rfid.TagReadData;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.firmware.check.FirmwareCheckerTest;
import firmware.SectionType;
import stubs.reader.E710Module;
import stubs.reader.ReaderDevice;

/**
 * The SDK's jobs over Bluetooth LE: RfidManager binds RfidService, which connects to the reader
 * device stand-in by its address and creates the reader on its E710 module.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidManagerBleTest {
    private static final String ADDRESS = "00:11:22:33:44:77";
    private static final String EPC1 = "E2801160600002084C5B13A1", EPC2 = "300833B2DDD9014000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkServices.Events events = new SdkServices.Events();
    private final List<String> tags = new CopyOnWriteArrayList<>();
    private RfidManager manager;
    private ReaderDevice device;
    private RfidReader reader;

    @BeforeClass
    public static void keys() throws Exception {
        FirmwareCheckerTest.keys();
    }

    @Before
    public void connectAndCreateTheReader() throws Exception {
        device = new ReaderDevice(ADDRESS, "RFID-1");
        device.setModule(new E710Module());
        device.tags(EPC1, EPC2);
        manager = SdkServices.create(app);
        manager.addEventListener(events);
        assertTrue(manager.connect(ADDRESS));
        events.await("connected");
        manager.createReader();
        events.await("created");
        reader = manager.getReader();
        reader.setOnTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] read) {
                for (TagReadData tag : read) {
                    tags.add(tag.getEpcHexStr() + " " + tag.getRssi());
                }
            }
        });
    }

    @After
    public void destroy() {
        SdkServices.destroy();
    }

    @Test
    public void connectsByAddressCreatesTheE710ReaderAndDisconnects() throws Exception {
        assertEquals(Arrays.asList("connected " + ADDRESS, "created true"), events.seen);
        assertTrue(events.reader == reader && reader.available() && reader.isHonReader());
        assertEquals(ConnectionState.STATE_CONNECTED, manager.getConnectionState());

        assertTrue(manager.disconnect());
        events.await("disconnected " + ADDRESS);
        assertEquals(ConnectionState.STATE_DISCONNECTED, manager.getConnectionState());
        assertTrue(!manager.readerAvailable() && !manager.isConnected());
    }

    @Test
    public void reconnectsAndCreatesTheReaderAgainAfterTheLinkDrops() throws Exception {
        manager.setAutoReconnect(true);
        events.seen.clear();
        device.disconnect();
        events.await("disconnected");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        events.await("created");
        assertEquals(Arrays.asList("disconnected " + ADDRESS, "connected " + ADDRESS, "created true"), events.seen);
        assertTrue(manager.readerAvailable());
    }

    @Test
    public void inventoryDeliversTheTagsInTheFieldUntilStopped() throws Exception {
        assertTrue(reader.read());
        SdkServices.await(() -> tags.size() >= 4);
        assertTrue(reader.stopRead());
        assertEquals(new HashSet<>(Arrays.asList(EPC1 + " -40", EPC2 + " -43")), new HashSet<>(tags));
        int count = tags.size();
        Thread.sleep(300);
        assertEquals(count, tags.size());
    }

    @Test
    public void locatingATagReportsItsRssi() throws Exception {
        manager.setLocateTagEPC(EPC1);
        assertTrue(reader.read());
        SdkServices.await(() -> events.seen.size() >= 5);
        reader.stopRead();
        assertEquals(EPC1, manager.getLocateEPC());
        assertEquals(Arrays.asList("rssi -40", "rssi -40", "rssi -40"), events.seen.subList(2, 5));
    }

    @Test
    public void tagBanksAreReadWrittenLockedAndTheTagKilled() throws Exception {
        assertEquals("00000000", reader.readTagData(EPC1, 3, 0, 2, "00000000"));
        reader.writeTagData(EPC1, 3, 0, "1234ABCD", "00000000");
        reader.lockTag(EPC1, Gen2.LockBank.USER, Gen2.LockType.PERMANENT_LOCK, "00000000");
        reader.killTag(EPC1, "12345678");
    }

    @Test
    public void tagOperationsTheReaderRefuses() {
        assertEquals("No tag found", assertThrows(RfidReaderException.class,
                () -> reader.readTagData("300833B2DDD90140000000FF", 3, 0, 2, "00000000")).getMessage());
        assertEquals("Failed to kill tag", assertThrows(RfidReaderException.class,
                () -> reader.killTag(EPC1, null)).getMessage());
    }

    @Test
    public void readerSettingsGoToTheModuleAndBack() throws Exception {
        assertEquals(Region.NA, reader.getRegion());
        assertArrayEquals(new Region[]{Region.NA, Region.Europe}, reader.getSupportRegions());
        reader.setRegion(Region.Europe);
        assertEquals(Region.Europe, reader.getRegion());
        assertArrayEquals(new int[]{865900, 866500, 867100}, reader.getFreqHopTable());
        reader.setFreqHopTable(Arrays.asList(865900, 866500));
        assertArrayEquals(new int[]{865900, 866500}, reader.getFreqHopTable());

        reader.setAntennaPower(new AntennaPower[]{new AntennaPower(1, 2500, 2400)});
        assertEquals(2500, reader.getAntennaPower()[0].readPower);
        reader.setSession(Gen2.Session.Session1);
        assertEquals(Gen2.Session.Session1, reader.getSession());
        reader.setProfile(3);
        assertEquals(3, reader.getProfile());
        assertTrue(reader.setQ(4) && reader.setTarget(1));
        assertTrue(reader.setWorkMode(Gen2.Session.Session2, 1, 0, 4));
        assertEquals(Gen2.Session.Session2, reader.getSession());
        assertEquals(1, reader.getProfile());

        assertEquals("E710-HW-B", manager.getRFIDModuleHWVersion());
        assertEquals("E710-SW-1.0.4", manager.getRFIDModuleSWVersion());
        // the E710 reader gives no temperature
        assertEquals(0f, manager.getRFIDModuleTemperature(), 0);
    }

    @Test
    public void regulatoryLookUpsOnTheReadersHopTable() {
        assertEquals(1, manager.getRegulatoryArrayForRegionWithReader(Region.Europe).length);
        Regulatory[] na = manager.getRegulatoryForRegionV2(Region.NA, 915000);
        assertEquals(1, na.length);
        assertEquals(3000, na[0].getMaxPower().getPowerValue());
    }

    @Test
    public void handleInfoAndItsTrigger() throws Exception {
        assertEquals("80", manager.getBatteryLevel());
        assertEquals(12, manager.getBatteryChargeCycle());
        assertEquals(25f, manager.getBatteryTemperature(), 0);
        assertEquals("BT-1.02 HW-B SW-2.01 SN-0001", manager.getBluetoothModuleAppVersion() + " "
                + manager.getBluetoothModuleHwVersion() + " " + manager.getBluetoothModuleSwVersion() + " " + manager.getSN());
        assertTrue(manager.setLEDBlink(true));

        device.press();
        device.release();
        manager.setTriggerMode(TriggerMode.BARCODE);
        events.await("mode");
        assertEquals(Arrays.asList("triggered true", "triggered false", "mode BARCODE"), events.seen.subList(2, 5));
        assertEquals(TriggerMode.BARCODE, manager.getTriggerMode());
    }

    @Test
    public void moduleFirmwareGoesInBlocksThroughUpdateService() throws Exception {
        byte[] image = new byte[600];
        Arrays.fill(image, (byte) 5);
        File file = SdkServices.container(SdkServices.section(SectionType.FIRMWARE, null,
                SdkServices.section(SectionType.FIRMWARE_E710_BASEBAND, image),
                SdkServices.section(SectionType.FIRMWARE_E710_SOFTWARE, image)));
        // blocks of 248 of the 600 bytes, each step (baseband, then software) half of the whole
        assertEquals("[20, 41, 50, 70, 91, 100, done]", update(file));

        // A package that needs a newer module software than the reader's is refused before it starts.
        file = SdkServices.container(SdkServices.section(SectionType.FIRMWARE, null,
                SdkServices.section(SectionType.FIRMWARE_E710_SOFTWARE, image),
                SdkServices.section(SectionType.PROPERTIES_E710_SOFTWARE, "{\"_u_base-version\":\"e710-sw-9.0.0\"}".getBytes())));
        assertEquals("[VERSION_NOT_SATISFIED Expected current software version is e710-sw-9.0.0 or later]", update(file));
    }

    private String update(File file) throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        assertTrue(manager.firmwareUpdate(file.getPath(), new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int progress) {
                got.add(String.valueOf(progress));
            }

            @Override
            public void onUpdateFailed(String msg, Errors error) {
                got.add(error + " " + msg);
            }

            @Override
            public void onUpdateFinished() {
                got.add("done");
            }
        }));
        SdkServices.await(() -> got.contains("done") || got.stream().anyMatch(event -> event.contains(" ")));
        return got.toString();
    }
}
