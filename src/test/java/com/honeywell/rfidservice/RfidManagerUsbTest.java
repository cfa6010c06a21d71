package com.honeywell.rfidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.honeywell.aidc.RfidHandle;
import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.peltanex.UsbFirmwareUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.firmware.check.FirmwareCheckerTest;
import firmware.SectionType;
import stubs.reader.E710Module;
import stubs.reader.UsbHandle;

/**
 * The SDK's jobs over the USB handle: RfidManager binds RfidService, which reaches the handle
 * stand-in through the barcode device SDK stand-in; the menu commands it sends are in the
 * stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidManagerUsbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkServices.Events events = new SdkServices.Events();
    private RfidManager manager;
    private RfidHandle handle;

    @BeforeClass
    public static void keys() throws Exception {
        FirmwareCheckerTest.keys();
    }

    @Before
    public void connect() throws Exception {
        manager = SdkServices.create(app);
        manager.addEventListener(events);
        handle = UsbHandle.plugIn(app).answer(10, (byte) 1);
        SdkServices.idle();
        assertTrue(manager.connect(null));
        events.await("connected");
    }

    @After
    public void unplug() {
        UsbHandle.unplug(app);
        SdkServices.idle();
        SdkServices.destroy();
    }

    @Test
    public void handleConnectsAndDisconnectsAndItsPlugEventsReachTheListener() {
        assertEquals(Arrays.asList("attached Stand-in-RFID handle", "connected Stand-in-RFID handle"), events.seen.subList(0, 2));
        assertTrue(manager.isConnectedByUsb());
        assertEquals(ConnectionState.STATE_CONNECTED, manager.getConnectionState());
        assertEquals("Stand-in-RFID handle", manager.getAttachedUsbDevice().getName());

        assertTrue(manager.disconnect());
        SdkServices.idle();
        UsbHandle.unplug(app);
        SdkServices.idle();
        assertEquals(ConnectionState.STATE_DISCONNECTED, manager.getConnectionState());
        List<String> after = events.seen.subList(2, events.seen.size());
        assertEquals(Arrays.asList("disconnected Stand-in-RFID handle", "detached null"), after.stream()
                .filter(e -> !e.startsWith("mode")).limit(2).collect(Collectors.toList()));
        assertTrue(manager.getAttachedUsbDevice() == null && !manager.isUsbDevice());
    }

    @Test
    public void createsTheE710ReaderOnTheHandlesModuleReadsAndCreatesItAgainAfterAReconnect() throws Exception {
        String epc1 = "E2801160600002084C5B13A1", epc2 = "300833B2DDD9014000000001", epc3 = "3005FB63AC1F3681EC880468";
        handle.answer(17, "1.2.3".getBytes());
        UsbHandle usb = new UsbHandle(handle);
        usb.setModule(new E710Module());
        usb.tags(epc1, epc2, epc3);
        manager.createReader();
        events.await("created");
        RfidReader reader = events.reader;
        assertTrue(events.seen.contains("created true") && reader.available() && reader.isHonReader());
        assertEquals("E710-HW-B", reader.getHardwareVersion());

        List<String> tags = new CopyOnWriteArrayList<>();
        reader.setOnTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] read) {
                for (TagReadData tag : read) {
                    tags.add(tag.getEpcHexStr() + " " + tag.getRssi());
                }
            }
        });
        assertTrue(reader.read());
        SdkServices.await(() -> tags.size() >= 6);
        assertTrue(reader.stopRead());
        assertEquals(new HashSet<>(Arrays.asList(epc1 + " -40", epc2 + " -43", epc3 + " -46")), new HashSet<>(tags));
        int count = tags.size();
        Thread.sleep(300);
        assertEquals(count, tags.size());
        reader.setAntennaPower(new AntennaPower[]{new AntennaPower(1, 2500, 2400)});
        assertEquals(2500, reader.getAntennaPower()[0].readPower);

        assertTrue(manager.disconnect());
        SdkServices.idle();
        events.seen.clear();
        assertTrue(manager.connect(null));
        events.await("connected");
        manager.createReader();
        events.await("created");
        assertEquals(Arrays.asList("connected Stand-in-RFID handle", "created true"), events.seen.stream()
                .filter(e -> !e.startsWith("mode")).collect(Collectors.toList()));
        assertEquals(2500, events.reader.getAntennaPower()[0].readPower);
    }

    @Test
    public void handleInfoComesFromItsMenuCommands() {
        handle.answer(4, (byte) 0x10, (byte) 0x05).answer(8, (byte) 3).answer(7, "IH40".getBytes())
                .answer(17, "1.2.3".getBytes());

        assertEquals("21", manager.getBatteryLevel());
        assertEquals(3, manager.getBatteryChargeCycle());
        assertEquals(21.0f, manager.getBatteryTemperature(), 0);
        assertEquals("IH40", manager.getSN());
        assertEquals("1.2.3", manager.getRFIDAppVersion());
    }

    @Test
    public void triggerModeAndTriggerEvents() throws Exception {
        handle.answer(11, (byte) 1);
        assertTrue(manager.getTriggerSwitchStatus());
        assertEquals(TriggerMode.RFID, manager.getTriggerMode());
        ShadowLog.clear();
        manager.setTriggerSwitchStatus(true);
        handle.press();
        handle.release();
        manager.setTriggerMode(TriggerMode.BARCODE);
        SdkServices.idle();

        assertEquals(Arrays.asList("PROPERTY_SENDMENU 400B0002020101", "PROPERTY_SENDMENU 400900010000"), commands());
        List<String> seen = events.seen.subList(2, events.seen.size());
        assertEquals(Arrays.asList("triggered true", "triggered false", "mode BARCODE"), seen.subList(seen.size() - 3, seen.size()));
    }

    @Test
    public void volumeIsKeptAndTheBeeperSoundsAtIt() throws Exception {
        ShadowLog.clear();
        manager.setReaderVolume(ReaderVolume.LOW);
        assertEquals(ReaderVolume.LOW, manager.getReaderVolume());
        // The beeper runs on its own thread, in real time.
        for (int i = 0; i < 500 && commands().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // on for 5, off for 2 * 1 - 1, then off
        assertEquals(Arrays.asList("PROPERTY_SENDMENU 4005000307010501", "PROPERTY_SENDMENU 4005000302000101"), commands());
    }

    @Test
    public void handleFirmwareGoesOverXmodemThroughUpdateService() throws Exception {
        byte[] image = new byte[200];
        Arrays.fill(image, (byte) 7);
        File file = SdkServices.container(SdkServices.section(SectionType.FIRMWARE_IH45_USB, image));
        assertEquals("[64, 100, done]", update(file));
        byte[] padded = Arrays.copyOf(image, 256);
        Arrays.fill(padded, 200, 256, (byte) 0x1A);
        assertArrayEquals(padded, handle.firmware());
    }

    @Test
    public void firmwareWithABadSignatureIsRefused() throws Exception {
        File file = SdkServices.container(SdkServices.section(SectionType.FIRMWARE_IH45_USB, new byte[200]));
        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[20] ^= 1;
        Files.write(file.toPath(), bytes);
        assertEquals("[failed INVALID_FILE]", update(file));
        assertEquals(0, handle.firmware().length);
    }

    private String update(File file) throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        int unbinds = unbinds();
        assertTrue(manager.firmwareUpdateForUsb(Uri.fromFile(file), new UsbFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int percent) {
                got.add(String.valueOf(percent));
            }

            @Override
            public void onUpdateFailed(FailedReason reason) {
                got.add("failed " + reason);
            }

            @Override
            public void onUpdateSucceed() {
                got.add("done");
            }
        }));
        // The update service is unbound once the outcome is told.
        SdkServices.await(() -> unbinds() > unbinds);
        return got.toString();
    }

    private static int unbinds() {
        return shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    }

    private static List<String> commands() {
        return ShadowLog.getLogsForTag("AidcStandIn").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
