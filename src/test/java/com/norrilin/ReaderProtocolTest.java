package com.norrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The one-antenna module's 0xAA protocol, as UhfTagReader drives it: frames, CRC, result codes and
 * the tag-operation payloads. (The driver itself waits for scanner.UsbReader to come into the
 * build.)
 */
public class ReaderProtocolTest {
    private Channel channel;
    private ReaderProtocol protocol;

    @Before
    public void setUp() throws Exception {
        channel = new Channel();
        protocol = new ReaderProtocol();
        protocol.initConnection(AntennaLayout.MT100_ONEANTS, channel);
        protocol.connect();
    }

    @Test
    public void commandsAndRepliesAreFramedWithTheirCrc() throws Exception {
        // The same bytes as ModuleDetector's M1S check frame.
        channel.answer(0xAA, 0x01, 0x45, 0x00, 0x07, 0xAF, 0x97);
        protocol.sendCommand(ReaderProtocol.CommandCode.CarrytoProgram);
        assertArrayEquals(bytes(0xAA, 0x00, 0x45, 0x1D, 0x4A), channel.written());

        channel.answer(0xAA, 0x00, 0x13, 0x00, 0xDF, 0x9C);
        ReaderProtocol.ResponsePacket reply = protocol.new ResponsePacket();
        reply.parse(protocol.sendCommand(ReaderProtocol.CommandCode.SetSession, bytes(0x02)));
        assertArrayEquals(bytes(0xAA, 0x01, 0x13, 0x02, 0xCF, 0xBF), channel.written());
        assertEquals(ReaderProtocol.ResultCode.OK, reply.getStatus());
    }

    @Test
    public void errorStatusAndBadCrcAreRejected() throws Exception {
        // Both are asked for once more, then given up.
        channel.answer(0xAA, 0x00, 0x41, 0x01, 0x8D, 0x9D);
        channel.answer(0xAA, 0x00, 0x41, 0x01, 0x8D, 0x9D);
        try {
            protocol.sendCommand(ReaderProtocol.CommandCode.GetRFPower);
            fail();
        } catch (ReaderErrorInfoException e) {
            assertEquals(ReaderProtocol.ResultCode.NO_TAG_FOUND.value, e.GetInternalErrorCode());
        }

        channel.answer(0xAA, 0x01, 0x45, 0x00, 0x07, 0xAF, 0x98);
        channel.answer(0xAA, 0x01, 0x45, 0x00, 0x07, 0xAF, 0x98);
        try {
            protocol.sendCommand(ReaderProtocol.CommandCode.CarrytoProgram);
            fail();
        } catch (ReaderErrorInfoException e) {
            assertEquals(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, e.GetERROR());
        }

        // A result code that no enum knows, in general and for a flash read, is an error all the same.
        for (int[] reply : new int[][]{{0xAA, 0x00, 0x41, 0x05, 0x8D, 0x99}, {0xAA, 0x00, 0x02, 0x01, 0xCE, 0x9D}}) {
            channel.answer(reply);
            channel.answer(reply);
            try {
                protocol.sendCommand(ReaderProtocol.CommandCode.getEnumItem(reply[2]));
                fail();
            } catch (ReaderErrorInfoException e) {
                assertEquals(reply[3], e.GetInternalErrorCode());
            }
        }
    }

    @Test
    public void networkConfigAntennaMaskAndMetadataCarryTheirValues() throws Exception {
        protocol.writeNetworkConfig(new ReaderInfo("192.168.1.10", "0.17.34.170.187.204", "255.255.255.0",
                "192.168.1.1", 4));
        assertArrayEquals(bytes(0xAA, 0x14, 0x17, 0xC0, 0xA8, 0x01, 0x0A, 0xFF, 0xFF, 0xFF, 0x00, 0xC0, 0xA8, 0x01,
                0x01, 0x00, 0x11, 0x22, 0xAA, 0xBB, 0xCC, 0x00, 0x04), Arrays.copyOf(channel.written(), 23));

        assertArrayEquals(bytes(0x01, 0x01), protocol.new ChannelMask(new int[]{1, 9}).toBytes());

        // The command's 0x10 bit: two flag bytes (antenna id), the id, then the data.
        ReaderProtocol.ResponseFrame frame = protocol.new ResponseFrame(
                bytes(0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x04, 0x02, 0xAB, 0xCD));
        assertEquals(2, frame.metadata.antennaId);
        assertArrayEquals(bytes(0xAB, 0xCD), frame.data);
    }

    @Test
    public void tagOperationsCarryTheFilterAndTheLockBits() throws Exception {
        Gen2.Gen2TagFilter epcFilter = new Gen2.Gen2TagFilter(Gen2.MemBankE.EPC, 32, bytes(0xE2, 0x00), 16);
        ReaderProtocol.BankFilter filter = protocol.new BankFilter(epcFilter);

        ReaderProtocol.TagSelectCommand inventory = protocol.new TagSelectCommand(500, filter);
        assertArrayEquals(bytes(0x01, 0xF4, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20, 0x10, 0xE2, 0x00),
                inventory.toBytes());

        Gen2.Gen2LockAction lock = new Gen2.Gen2LockAction(Gen2.Gen2LockAction.EPC_LOCK);
        ReaderProtocol.TagOperationCommand command = protocol.new TagOperationCommand(1000, filter,
                protocol.new ErrorInfo(0x12345678).getBytes(), lock.mask, lock.action);
        assertArrayEquals(bytes(0x03, 0xE8, 0x04, 0x00, 0x00, 0x12, 0x34, 0x56, 0x78, 0x00, 0x30, 0x00, 0x20,
                0x00, 0x00, 0x00, 0x20, 0x10, 0xE2, 0x00), command.toBytes());

        try {
            protocol.new BankFilter(new Gen2.Gen2TagFilter(Gen2.MemBankE.RESERVED, 0, bytes(0x00), 8));
            fail();
        } catch (ReaderErrorInfoException e) {
            assertEquals(ReaderException.ERROR.PARAMS_EORROR, e.GetERROR());
        }
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * A link to a module that answers each frame written with the next queued reply; an empty
     * reply is a module that stays silent, and the read times out.
     */
    static class Channel implements ReaderChannel {
        private final Deque<byte[]> replies = new ArrayDeque<>();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Map<String, Object> params = new HashMap<>();

        void answer(int... reply) {
            replies.add(bytes(reply));
        }

        byte[] written() {
            byte[] b = out.toByteArray();
            out.reset();
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws ReaderFault {
            byte[] reply = replies.poll();
            if (reply.length == 0) {
                throw new ReaderFault(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "timeout");
            }
            System.arraycopy(reply, 0, buffer, offset, reply.length);
            return reply.length;
        }

        @Override
        public int write(byte[] buffer, int offset, int length) {
            out.write(buffer, offset, length);
            return 0;
        }

        @Override
        public void close() {
        }

        @Override
        public Object getHandle() {
            return null;
        }

        @Override
        public String getPortName() {
            return "test";
        }

        @Override
        public void flush() {
        }

        @Override
        public boolean setParam(String name, Object value) {
            params.put(name, value);
            return true;
        }

        @Override
        public Object getParam(String name) {
            return params.get(name);
        }

        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public int getAvailable() {
            return 0;
        }

        @Override
        public boolean hasData() {
            return !replies.isEmpty();
        }

        @Override
        public void setFlags(int flags) {
        }

        @Override
        public void setTimeout(int millis) {
        }

        @Override
        public void setMode(int mode) {
        }
    }
}
