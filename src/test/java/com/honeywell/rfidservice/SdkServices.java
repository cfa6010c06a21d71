package com.honeywell.rfidservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.honeywell.UpdateService.UpdateService;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.peltanex.UsbPort;

import app.firmware.check.FirmwareCheckerTest;
import firmware.SectionType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric hands a bound service's binder only when it is told which: this creates RfidService
 * and UpdateService, gives their binders to the intents that RfidManager and RfidService bind
 * them with, and has RfidManager.create bind as a caller does. Events records what reaches a
 * caller's EventListener.
 */
final class SdkServices {
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    static RfidManager create(Application app) {
        serve(app, RfidService.class);
        serve(app, UpdateService.class);
        RfidManager[] created = new RfidManager[1];
        RfidManager.create(app, new RfidManager.CreatedCallback() {
            @Override
            public void onCreated(RfidManager manager) {
                created[0] = manager;
            }
        });
        idle();
        return created[0];
    }

    private static void serve(Application app, Class<? extends Service> type) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
    }

    /** Destroys the services, whose receivers the shared LocalBroadcastManager would keep. */
    static void destroy() {
        for (ServiceController<? extends Service> service : running) {
            service.destroy();
        }
        running.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 10 s, idling the main looper, until the condition holds. */
    static void await(Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20)) {
            idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * A firmware container (format 3.3, as FirmwareCheckerTest makes it) of these sections, signed
     * with FirmwareCheckerTest's key, which its keys() hands to the NativeAPI stand-in.
     */
    static File container(byte[][]... sections) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("ExampleRFID");
        out.writeByte(3); // SHA256
        out.writeInt(0x00030003);
        out.write(new byte[256]);
        out.writeLong(sections.length);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("ExampleRFID".getBytes());
        digest.update(bytes.toByteArray(), 12, 4 + 256 + 8);
        for (byte[][] section : sections) {
            out.write(section[0]);
            digest.update(section[1]);
        }
        byte[] sum = digest.digest();
        out.writeLong(sum.length);
        out.write(sum);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), FirmwareCheckerTest.sign(bytes.toByteArray(), FirmwareCheckerTest.key.getPrivate()));
        return file;
    }

    /** A section holding data, or (data null) the children: its bytes in the file and its digest. */
    static byte[][] section(SectionType type, byte[] data, byte[][]... children) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeInt(type.ordinal());
        out.writeLong(1);
        out.writeBytes("s");
        out.writeLong(children.length);
        if (data != null) {
            out.writeLong(data.length);
            out.write(data);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(head.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(head.toByteArray(), 0, 4);
        file.write(3);
        file.write(head.toByteArray(), 4, head.size() - 4);
        for (byte[][] child : children) {
            file.write(child[0]);
            digest.update(child[1]);
        }
        byte[] sum = digest.digest();
        new DataOutputStream(file).writeLong(sum.length);
        file.write(sum);
        return new byte[][]{file.toByteArray(), sum};
    }

    static final class Events implements EventListener {
        final List<String> seen = new CopyOnWriteArrayList<>();
        RfidReader reader;

        /** Waits until an event that starts with prefix has come. */
        void await(String prefix) throws InterruptedException {
            SdkServices.await(() -> seen.stream().anyMatch(event -> event.startsWith(prefix)));
        }

        @Override
        public void onDeviceConnected(Object device) {
            seen.add("connected " + device);
        }

        @Override
        public void onDeviceDisconnected(Object device) {
            seen.add("disconnected " + device);
        }

        @Override
        public void onReaderCreated(boolean success, RfidReader reader) {
            this.reader = reader;
            seen.add("created " + success);
        }

        @Override
        public void onRfidTriggered(boolean pressed) {
            seen.add("triggered " + pressed);
        }

        @Override
        public void onTriggerModeSwitched(TriggerMode mode) {
            seen.add("mode " + mode);
        }

        @Override
        public void onUsbDeviceAttached(UsbPort port) {
            seen.add("attached " + (port == null ? null : port.getName()));
        }

        @Override
        public void onUsbDeviceDetached(UsbPort port) {
            seen.add("detached " + (port == null ? null : port.getName()));
        }

        @Override
        public void onReceivedFindingTag(int rssi) {
            seen.add("rssi " + rssi);
        }
    }
}
