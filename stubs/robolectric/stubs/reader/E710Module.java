package stubs.reader;

import com.honeywell.rfidservice.readers.E710.CommandModel;
import com.honeywell.rfidservice.readers.E710.CommandModel.Packet;
import com.honeywell.rfidservice.utils.ByteUtils;

import protocol.AbstractCommunication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in: the E710 reader module inside a stand-in device (the Bluetooth reader device or the
 * USB handle). It joins the bytes the device hands it (the Bluetooth device's 20-byte packets, the
 * handle's data) into frames (the padding skipped) and answers each plainly, as the module would,
 * with a frame of the command's type plus 0x20 and its MID: a result code 0 for a setting or an
 * action, the data for a query. It keeps the settings it is given and answers them back, gives its
 * versions and bands, and from a read to a stop has the device report the EPCs in its field, each
 * with the bank data that the read asks for (the EPC bank from its EPC, the other banks zeros);
 * the stop ends the read with the end-of-read report. It builds its frames with the SDK's codec
 * and holds none of the SDK's logic.
 */
public class E710Module implements Module {
    private static final byte READER = 0x01, RFID = 0x02, UPGRADE = 0x03, NOTICE = 0x12;
    private static final int GEN2_SET = 0x0B, GEN2_QUERY = 0x0C, READ = 0x11, STOP = 0xFF;

    /** Answers to the queries, under the query's MID; a setting's MID is its query's less one. */
    private final Map<Integer, byte[]> settings = new HashMap<>();
    /** The Gen2 parameters (profile, session, target, Q...) by parameter id. */
    private final Map<Integer, byte[]> gen2 = new TreeMap<>();
    /** The bank reads of the running read: bank, start word, word count. */
    private final List<int[]> bankReads = new ArrayList<>();
    private byte[] pending = new byte[0];
    private boolean reading;
    /** The highest read power (in 0.01 dBm) that the module takes; a higher setting answers result 1. */
    public volatile int maxPower = Integer.MAX_VALUE;

    public E710Module() {
        settings.put(0x02, new byte[]{1, 0x0B, (byte) 0xB8, 0x0B, (byte) 0xB8}); // antenna 1, 30 dBm
        settings.put(0x04, new byte[]{0x03}); // FCC
        settings.put(0x06, new byte[]{0}); // no channel chosen
        gen2.put(0x10, new byte[]{1});
        gen2.put(0x11, new byte[]{0});
        gen2.put(0x12, new byte[]{0});
        gen2.put(0x13, new byte[]{4});
    }

    @Override
    public void received(byte[] packet, ModuleCarrier device) {
        byte[] data = Arrays.copyOf(pending, pending.length + packet.length);
        System.arraycopy(packet, 0, data, pending.length, packet.length);
        int at = 0;
        AbstractCommunication.ParseResult frame;
        while ((frame = CommandModel.parseFrame(data, at, data.length - at)).complete) {
            answer(CommandModel.decodeRecord(data, frame.offset, frame.length, null, null).tagData, device);
            at = frame.offset + frame.length;
        }
        pending = Arrays.copyOfRange(data, frame.offset, data.length);
    }

    private void answer(Packet command, ModuleCarrier device) {
        int mid = command.status;
        byte[] reply = {0};
        if (command.type == READER) {
            if (mid == 0x00) {
                reply = "E710-HW-B".getBytes(StandardCharsets.US_ASCII);
            } else if (mid == 0x0E) {
                reply = new byte[]{0x03, 0x04}; // FCC and ETSI lower
            }
        } else if (command.type == UPGRADE) {
            reply = Arrays.copyOf(Arrays.copyOf(command.payload, 4), 5); // the block's offset, then result 0
        } else if (mid == 0x00) {
            reply = "E710-SW-1.0.4".getBytes(StandardCharsets.US_ASCII);
        } else if (mid == 0x30) {
            reply = new byte[]{35}; // degrees
        } else if (mid == GEN2_SET) {
            for (byte[] param : params(command.payload, 0)) {
                gen2.put(param[0] & 0xFF, Arrays.copyOfRange(param, 1, param.length));
            }
        } else if (mid == GEN2_QUERY) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> param : gen2.entrySet()) {
                out.write(param.getKey());
                out.write(param.getValue().length);
                out.write(param.getValue(), 0, param.getValue().length);
            }
            reply = out.toByteArray();
        } else if (mid == 0x01 && command.payload.length >= 3
                && (((command.payload[1] & 0xFF) << 8) | (command.payload[2] & 0xFF)) > maxPower) {
            reply = new byte[]{1};
        } else if (mid <= 0x0F && (mid & 1) == 1) {
            settings.put(mid + 1, command.payload);
        } else if (settings.containsKey(mid)) {
            reply = settings.get(mid);
        } else if (mid == READ) {
            // antennas (a count, then one byte each), the read mode, then the parameters
            bankReads.clear();
            for (byte[] param : params(command.payload, (command.payload[0] & 0xFF) + 2)) {
                if (param[0] >= 0x03 && param[0] <= 0x06 && param.length >= 4) {
                    bankReads.add(new int[]{param[0] - 0x03, ((param[1] & 0xFF) << 8) | (param[2] & 0xFF), param[3] & 0xFF});
                }
            }
            reading = true;
            device.startInventory();
        } else if (mid == STOP) {
            device.stopInventory();
        }
        device.send(new Packet((byte) (command.type | 0x20), (byte) mid, reply).toBytes());
        if (command.type == RFID && mid == STOP && reading) {
            reading = false;
            device.send(new Packet(NOTICE, (byte) 0x01, new byte[]{1}).toBytes());
        }
    }

    /** A tag report: code 0, antenna, RSSI, PC, the EPC, then the data of each bank read. */
    @Override
    public byte[] tagReport(String epc, int rssi, int antenna) {
        byte[] id = ByteUtils.hexStr2Bytes(epc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, (byte) antenna, (byte) rssi, (byte) (id.length << 2), 0, (byte) id.length}, 0, 6);
        out.write(id, 0, id.length);
        for (int[] read : bankReads) {
            // the EPC bank holds CRC and PC before the EPC
            byte[] memory = new byte[Math.max(4 + id.length, 2 * (read[1] + read[2]))];
            if (read[0] == 1) {
                memory[2] = (byte) (id.length << 2);
                System.arraycopy(id, 0, memory, 4, id.length);
            }
            out.write(0x30 + read[0]);
            out.write(2 * read[2]);
            out.write(memory, 2 * read[1], 2 * read[2]);
        }
        return new Packet(NOTICE, (byte) 0x00, out.toByteArray()).toBytes();
    }

    /** The parameters from offset on, each as its id followed by its value. */
    private static List<byte[]> params(byte[] payload, int offset) {
        List<byte[]> params = new ArrayList<>();
        while (offset + 2 <= payload.length && offset + 2 + (payload[offset + 1] & 0xFF) <= payload.length) {
            byte[] param = new byte[(payload[offset + 1] & 0xFF) + 1];
            param[0] = payload[offset];
            System.arraycopy(payload, offset + 2, param, 1, param.length - 1);
            params.add(param);
            offset += param.length + 1;
        }
        return params;
    }
}
