package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.ReaderModel;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import comm.TestLink;
import protocol.AbstractCommunicationTest;

/**
 * The reader core over the E710 protocol, with an E710 reader played on the link: every command
 * gets an OK reply unless a test sets other frames for its MID.
 */
@RunWith(RobolectricTestRunner.class)
public class HoneywellReaderTest {
    private static final String EPC = "E2801160600002084C5B13A1";
    private static final int READ = 0x11, STOP = 0xFF;

    private final TestLink link = new TestLink();
    private final Map<Integer, byte[][]> replies = new HashMap<>();
    private final HoneywellReader reader = new HoneywellReader.ReaderBuilder().setLinkConfig(link).build();

    /** A5 | length of the frame (2) | type | MID | payload | XOR of length to payload. */
    static byte[] frame(int type, int mid, int... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xA5;
        f[2] = (byte) f.length;
        f[3] = (byte) type;
        f[4] = (byte) mid;
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
        }
        for (int i = 1; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    /** A tag report: code 0, antenna 1, RSSI -60, PC 3000, the EPC, then parameters. */
    static byte[] tag(String epc, int... params) {
        byte[] id = hex(epc);
        int[] p = new int[6 + id.length + params.length];
        p[1] = 1;
        p[2] = -60;
        p[3] = 0x30;
        p[5] = id.length;
        for (int i = 0; i < id.length; i++) {
            p[6 + i] = id[i];
        }
        System.arraycopy(params, 0, p, 6 + id.length, params.length);
        return frame(0x12, 0x00, p);
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The payload of the last command sent with this MID. */
    private byte[] sent(int mid) {
        byte[] last = null;
        for (byte[] f : link.sent) {
            if ((f[0] & 0xff) == 0xA5 && (f[4] & 0xff) == mid) {
                last = f;
            }
        }
        return Arrays.copyOfRange(last, 5, last.length - 1);
    }

    @Before
    public void setUp() {
        replies.put(STOP, new byte[][]{frame(0x22, STOP, 0), frame(0x12, 0x01, 1)});
        replies.put(0x0E, new byte[][]{frame(0x21, 0x0E, 0x03, 0x04)});
        link.responder = cmd -> {
            if ((cmd[0] & 0xff) != 0xA5) {
                return new byte[0][];
            }
            byte[][] frames = replies.get(cmd[4] & 0xff);
            return frames != null ? frames : new byte[][]{frame(cmd[3] | 0x20, cmd[4], 0)};
        };
        assertTrue(reader.open());
    }

    @Test
    public void theModelProbeTellsE710FromTheModuleReaderAndSilence() {
        assertEquals(ReaderModel.E710, reader.detectModel());

        link.responder = cmd -> (cmd[0] & 0xff) == 0xFF ? new byte[][]{AbstractCommunicationTest.frame(0, 1, 2)} : new byte[0][];
        assertEquals(ReaderModel.SILION, reader.detectModel());

        link.responder = cmd -> new byte[0][];
        assertEquals(ReaderModel.UNKNOWN, reader.detectModel());
    }

    @Test
    public void inventoryDeliversTagRecordsUntilStopped() {
        List<String> seen = new ArrayList<>();
        reader.addTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] tags) {
                seen.add(tags[0].getEpcHexStr() + "@" + tags[0].getRssi());
            }
        });
        assertArrayEquals(new RegionV2[]{RegionV2.NA, RegionV2.Europe}, reader.getSupportRegions());

        TagReadOption option = new TagReadOption();
        option.setRssi(true);
        assertTrue(reader.read(option));
        assertEquals("infinite read", 2, sent(READ)[2]);

        byte[] split = tag("300833B2DDD9014000000001");
        byte[] broken = tag("300833B2DDD9014000000002");
        broken[broken.length - 1] ^= 1;
        link.feed(tag(EPC), Arrays.copyOf(split, 9), Arrays.copyOfRange(split, 9, split.length), broken,
                tag("300833B2DDD9014000000003"));
        assertEquals(Arrays.asList(EPC + "@-60", "300833B2DDD9014000000001@-60", "300833B2DDD9014000000003@-60"), seen);

        assertTrue(reader.stopRead());
        link.feed(tag(EPC));
        assertEquals(3, seen.size());
        assertTrue("nothing is left to stop", reader.stopRead());

        replies.put(READ, new byte[][]{frame(0x22, READ, 6)});
        assertFalse("the reader refused the read", reader.read(option));
    }

    @Test
    public void aTagIsReadAndWrittenThroughItsEpc() throws Exception {
        replies.put(READ, new byte[][]{frame(0x22, READ, 0), tag(EPC, 0x33, 4, 0xAB, 0xCD, 0x12, 0x34)});
        long start = System.currentTimeMillis();
        assertEquals("ABCD1234", reader.readTagData(EPC, 3, 0, 2, "00000000"));
        assertTrue("ends at the tag, not at the time-out", System.currentTimeMillis() - start < 1000);
        assertEquals("certain count", 0, sent(READ)[2]);

        assertEquals(8, reader.writeTagData(EPC, 3, 2, "1234ABCD", "00000001"));
        assertArrayEquals(new byte[]{1, 1, 3, 0, 2, 4, 0x12, 0x34, (byte) 0xAB, (byte) 0xCD, 7, 4, 0, 0, 0, 1}, sent(0x12));
        assertArrayEquals("the filter is cleared after", new byte[]{8, 3, 1, 0, 0}, sent(0x0F));
    }

    @Test
    public void regionAndPowerGoToTheReaderAndBack() throws Exception {
        assertTrue(reader.setRegion(Region.Europe));
        assertArrayEquals(new byte[]{0x04}, sent(0x03));
        replies.put(0x04, new byte[][]{frame(0x22, 0x04, 0x03)});
        assertEquals(Region.NA, reader.getRegion());

        assertTrue(reader.setAntennaPower(new AntennaPower[]{new AntennaPower(1, 3000, 2500)}));
        assertArrayEquals(new byte[]{1, 0x0B, (byte) 0xB8, 0x09, (byte) 0xC4}, sent(0x01));
        replies.put(0x02, new byte[][]{frame(0x22, 0x02, 2, 0x07, 0xD0, 0x07, 0xD0)});
        AntennaPower power = reader.getAntennaPower()[0];
        assertEquals("2 2000 2000", power.antennaId + " " + power.readPower + " " + power.writePower);
    }

    @Test
    public void aTimedReadCollectsEachTagOnceUntilItsTimeOut() {
        replies.put(READ, new byte[][]{frame(0x22, READ, 0), tag(EPC), tag("300833B2DDD9014000000001"), tag(EPC)});
        long start = System.currentTimeMillis();
        TagReadData[] tags = reader.readTagsSync(300);
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals("duration read", 1, sent(READ)[2]);

        assertEquals(2, tags.length);
        int epcCount = tags[0].getEpcHexStr().equals(EPC) ? tags[0].getReadCount() : tags[1].getReadCount();
        assertEquals(2, epcCount);
    }
}
