package app.rfid.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class RfidCommandsTest {

    @Test
    public void buildsTheHandlesFrames() {
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x00, 0x05, (byte) 0xAF},
                RfidCommands.buildFrame(RfidCommands.buildStatusCommand()));
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x01, (byte) 0xF0, 0x01, (byte) 0x9C},
                RfidCommands.buildFrame(RfidCommands.buildModeCommand((byte) 1)));
        // beep: on/off, then both times clamped to 1..10
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01, 0x0A},
                RfidCommands.buildPowerLevelCommand((byte) 1, (byte) 0, (byte) 200));

        byte[] block = RfidCommands.buildDataFrame(new byte[]{3, 0x0F});
        assertEquals(33, block.length);
        assertArrayEquals(new byte[]{0x02, 3, 0x0F, 0}, Arrays.copyOf(block, 4));
        assertNull(RfidCommands.buildDataFrame(new byte[33]));
    }
}
