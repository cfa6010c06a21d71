/*
 * Stand-in for the RFID reader in a USB handle, as the barcode device SDK reaches it: while one is
 * attached, the SDK lists the scanner "dcs.scanner.rfid", and the menu commands sent to that
 * reader go to the handle, whose answers come back as menu command events on the sending thread.
 * It answers plainly: a frame 40 <command> ... whose command was given a value by answer() gets
 * FF FF 40 00 <value> FF FF, any other command an empty answer (the acknowledgement). Command 20
 * restarts it into its boot loader, which answers the download request (16 ... 0D) with 'C' and
 * then receives an XMODEM-CRC transfer block by block: ACK for a block in sequence with a good
 * CRC-16, NAK otherwise (or always, after refuse(true)), ACK for EOT, after which it is back in
 * its application. press() and release() work its trigger, which it reports as 41 00 / 41 01.
 * Behind its data channel it carries a reader module (given by carry()): in its application, a
 * frame that is not its own (40 ...) goes to the module, and what the module sends back through
 * data() reaches the SDK as the handle's data, in menu command events.
 * It holds none of the SDK's logic; a test, or the start, attaches it and gives it its values.
 */
package com.honeywell.aidc;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class RfidHandle {
    static final String NAME = "dcs.scanner.rfid";
    private static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;
    private static volatile RfidHandle attached;

    private final Map<Integer, byte[]> answers = new HashMap<>();
    private final List<BarcodeReader> readers = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean bootLoader;
    private boolean refusing;
    private int nextBlock = 1;
    private Consumer<byte[]> module;

    /** Plugs a handle in; it replaces any handle attached before. */
    public static RfidHandle attach() {
        attached = new RfidHandle();
        return attached;
    }

    public static void detach() {
        attached = null;
    }

    static RfidHandle attached() {
        return attached;
    }

    /** The value the handle reports for the query frame with this command code. */
    public synchronized RfidHandle answer(int command, byte... value) {
        answers.put(command, value.clone());
        return this;
    }

    /** While true, the boot loader refuses every block with NAK. */
    public synchronized void refuse(boolean refusing) {
        this.refusing = refusing;
    }

    /** The data of the blocks received so far, padding included. */
    public synchronized byte[] firmware() {
        return image.toByteArray();
    }

    /** The reader module behind the handle's data channel: it takes the frames that are not the handle's own. */
    public synchronized void carry(Consumer<byte[]> module) {
        this.module = module;
    }

    /** Bytes from the module, reported to the SDK as the handle's data. */
    public void data(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(hex(b & 0xff));
        for (BarcodeReader reader : readers) {
            reader.answer(hex.toString());
        }
    }

    public void press() {
        trigger("FFFF4100FFFF");
    }

    public void release() {
        trigger("FFFF4101FFFF");
    }

    private void trigger(String report) {
        for (BarcodeReader reader : readers) {
            reader.triggered(new TriggerStateChangeEvent());
            reader.answer(report);
        }
    }

    void opened(BarcodeReader reader) {
        readers.add(reader);
    }

    void closed(BarcodeReader reader) {
        readers.remove(reader);
    }

    void receive(BarcodeReader reader, String hex) {
        String answer = null;
        Consumer<byte[]> to;
        byte[] bytes = new byte[hex.length() / 2];
        synchronized (this) {
            if (attached != this) return;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            to = bootLoader || bytes.length == 0 || bytes[0] == 0x40 ? null : module;
            if (to == null) answer = bootLoader ? bootLoader(bytes) : application(bytes);
        }
        if (to != null) to.accept(bytes);
        if (answer != null) reader.answer(answer);
    }

    private String application(byte[] frame) {
        if (frame.length < 2 || frame[0] != 0x40) return "";
        if (frame[1] == 0x20) bootLoader = true;
        byte[] value = answers.get((int) frame[1]);
        if (value == null) return "";
        StringBuilder answer = new StringBuilder("FFFF4000");
        for (byte b : value) answer.append(String.format("%02X", b));
        return answer.append("FFFF").toString();
    }

    /** Returns the reply, or null while a block is still arriving. */
    private String bootLoader(byte[] bytes) {
        if (pending.size() == 0 && bytes.length > 0 && bytes[0] == 0x16) {
            nextBlock = 1;
            image.reset();
            return "43";
        }
        pending.write(bytes, 0, bytes.length);
        byte[] in = pending.toByteArray();
        if (in.length == 0) return "";
        if (in[0] == EOT || in[0] == CAN) {
            pending.reset();
            bootLoader = false;
            return in[0] == EOT ? hex(ACK) : "";
        }
        if (in[0] == SOH && in.length < 133) return null;
        pending.reset();
        boolean good = in.length == 133 && in[0] == SOH && (in[1] & 0xff) == (nextBlock & 0xff)
                && (in[2] & 0xff) == (~nextBlock & 0xff) && crc(in, 3, 131) == ((in[131] & 0xff) << 8 | (in[132] & 0xff));
        if (!good || refusing) return hex(NAK);
        image.write(in, 3, 128);
        nextBlock++;
        return hex(ACK);
    }

    /** Remainder of the data followed by 16 zero bits, divided by x^16 + x^12 + x^5 + 1. */
    private static int crc(byte[] data, int from, int to) {
        int remainder = 0;
        for (int i = from; i < to + 2; i++) {
            int b = i < to ? data[i] & 0xff : 0;
            for (int bit = 7; bit >= 0; bit--) {
                boolean carry = (remainder & 0x8000) != 0;
                remainder = (remainder << 1 | (b >> bit) & 1) & 0xffff;
                if (carry) remainder ^= 0x1021;
            }
        }
        return remainder;
    }

    private static String hex(int b) {
        return String.format("%02X", b);
    }
}
