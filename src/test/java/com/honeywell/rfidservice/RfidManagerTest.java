package com.honeywell.rfidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.honeywell.rfidservice.rfid.Region;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.firmware.check.FirmwareCheckerTest;
import firmware.SectionType;

/** The SDK's jobs that need no reader: the Bluetooth firmware check and the regulatory look-ups. */
@RunWith(RobolectricTestRunner.class)
public class RfidManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RfidManager manager;

    @BeforeClass
    public static void keys() throws Exception {
        FirmwareCheckerTest.keys();
    }

    @Before
    public void bind() {
        manager = SdkServices.create(app);
    }

    @After
    public void destroy() {
        SdkServices.destroy();
    }

    @Test
    public void bluetoothFirmwareIsCheckedAndExtractedAndABadSignatureRefused() throws Exception {
        byte[] image = "IH45 BLE image".getBytes();
        File file = SdkServices.container(SdkServices.section(SectionType.FIRMWARE_IH45_BLE, image));
        assertEquals(BTFirmwareErrorCode.VALID_FILE, manager.checkUpdateBTFirmware(Uri.fromFile(file)));
        assertTrue(manager.otaFileChecksum(file.getPath()));
        String[] found = new String[1];
        assertEquals(BTFirmwareErrorCode.VALID_FILE, manager.extractBTFirmware(app, Uri.fromFile(file),
                new RfidManager.IOnExtractBTFirmware() {
                    @Override
                    public void onFirmwareFound(String filePath) {
                        found[0] = filePath;
                    }
                }));
        assertArrayEquals(image, Files.readAllBytes(new File(found[0]).toPath()));

        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[20] ^= 1;
        Files.write(file.toPath(), bytes);
        assertEquals(BTFirmwareErrorCode.INVALID_FILE, manager.checkUpdateBTFirmware(Uri.fromFile(file)));
        assertFalse(manager.otaFileChecksum(file.getPath()));
        assertEquals(BTFirmwareErrorCode.INVALID_FILE, manager.extractBTFirmware(app, Uri.fromFile(file),
                new RfidManager.IOnExtractBTFirmware() {
                }));
    }

    @Test
    public void aConnectToAnAbsentDeviceBringsNoReader() throws Exception {
        SdkServices.Events events = new SdkServices.Events();
        manager.addEventListener(events);
        assertFalse(manager.connect(null));
        assertTrue(manager.connect("00:11:22:33:44:99"));
        Thread.sleep(300);
        manager.createReader();
        SdkServices.idle();
        assertEquals(ConnectionState.STATE_CONNECTING, manager.getConnectionState());
        assertFalse(manager.isConnected() || manager.readerAvailable());
        assertTrue(events.seen.isEmpty());
    }

    @Test
    public void regulatoryOfARegionAndTheLookUpsThatNeedAReader() {
        Regulatory[] na = manager.getRegulatoryArrayForRegion(Region.NA);
        assertEquals(2, na.length);
        assertEquals(902000, na[0].getMinFrequency());
        assertEquals(928000, na[0].getMaxFrequency());
        assertEquals(1, manager.getRegulatoryArrayForRegion(RegulatoryRegion.Europe).length);

        assertNull(manager.getRegulatoryArrayForRegionWithReader(Region.NA));
        assertNull(manager.getRegulatoryForRegionV2(Region.NA, 915000));
    }
}
