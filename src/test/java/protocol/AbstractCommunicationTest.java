package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ReaderException2;
import comm.ReferenceHolder;
import comm.TestLink;
import reader.ModuleReader;

/**
 * The receive rules of AbstractCommunication, framed by ModuleReader's own frame locator.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractCommunicationTest {
    private final TestLink link = new TestLink();
    private AbstractCommunication comm;

    @Before
    public void setUp() {
        comm = new ModuleReader(new ReferenceHolder(link)) {
            @Override
            protected ParseResult parseFrame(byte[] buffer, int offset, int length) {
                byte[] held = new byte[length];
                System.arraycopy(buffer, offset, held, 0, length);
                CommandInfo info = parseResponse(held);
                ParseResult result = new ParseResult();
                result.complete = info.found;
                result.offset = info.offset;
                result.length = info.length;
                return result;
            }

            @Override
            public boolean verify(byte[] rsp, int offset, int len) {
                return true;
            }
        };
        comm.requestStart();
    }

    /** A module reply FF len 03 status status data CRC, under the module's nibble CRC from len to data. */
    public static byte[] frame(int status, int... data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xFF;
        f[1] = (byte) data.length;
        f[2] = 0x03;
        f[4] = (byte) status;
        for (int i = 0; i < data.length; i++) {
            f[5 + i] = (byte) data[i];
        }
        int crc = 0xFFFF;
        for (int i = 1; i < f.length - 2; i++) {
            crc = ((crc >> 12) * 0x1021) ^ ((crc << 4 | (f[i] >> 4 & 0xF)) & 0xFFFF);
            crc = ((crc >> 12) * 0x1021) ^ ((crc << 4 | (f[i] & 0xF)) & 0xFFFF);
        }
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void framesAreJoinedAcrossArrivalsAndNoiseIsDropped() {
        byte[] first = frame(1, 0x10, 0x20, 0x30);
        byte[] second = frame(2);
        byte[] both = join(new byte[]{0x55, 0x66}, first, second);

        link.feed(java.util.Arrays.copyOf(both, 6));
        assertEquals(0, comm.available());
        link.feed(java.util.Arrays.copyOfRange(both, 6, both.length));

        assertArrayEquals(first, comm.pollCommand());
        assertArrayEquals(second, comm.pollCommand());
        assertNull(comm.pollCommand());

        byte[] broken = frame(3, 0x01);
        broken[5] ^= 1;
        link.feed(broken, second);
        assertEquals(1, comm.drainCommands(5).size());
    }

    @Test
    public void aCommandTakesTheFirstReplyItsMatcherAccepts() throws Exception {
        link.responder = command -> new byte[][]{frame(1), frame(2)};
        byte[] reply = comm.sendAndWait(new byte[]{1}, 1000, (cmd, resp) -> resp[4] == 2);

        assertArrayEquals(frame(2), reply);
        assertArrayEquals(new byte[]{1}, link.sent.get(0));
        assertEquals("the rejected reply is gone", 0, comm.available());
    }

    @Test
    public void noReplyTimesOutAndAFailedSendThrows() throws Exception {
        long start = System.currentTimeMillis();
        assertNull(comm.sendAndWait(new byte[]{1}, 200, null));
        assertTrue(System.currentTimeMillis() - start >= 200);

        expectFailure("Failure of receiving data after retries", () -> comm.transceive(new byte[]{1}, 60, null));
        assertEquals(4, link.sent.size());
        expectFailure("Communication timeout", () -> comm.sendAndWait(new byte[]{1}, 0, null));
        link.failSends = true;
        expectFailure("Data not send", () -> comm.sendAndWait(new byte[]{1}, 200, null));
    }

    interface Call {
        void run() throws ReaderException2;
    }

    static void expectFailure(String message, Call call) {
        try {
            call.run();
            fail("no failure: " + message);
        } catch (ReaderException2 expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
