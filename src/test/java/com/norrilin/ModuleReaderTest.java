package com.norrilin;

import static com.norrilin.ReaderProtocolTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarilor.inf.WorkMode2;
import com.honeywell.rfidservice.rfid.Gen2.Session;
import com.honeywell.rfidservice.rfid.RfidReaderImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A reader made as RfidService makes it for a USB module: RfidReaderBase.createReader probes the
 * channel, then RfidReaderImpl drives the reader it built.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleReaderTest {
    private ReaderProtocolTest.Channel channel;
    private RfidReaderBase reader;

    @Before
    public void setUp() throws Exception {
        channel = new ReaderProtocolTest.Channel();
        channel.setParam(ReaderPaths.commMode, WorkMode2.Passivity.value());
        // The one-antenna module ignores the 0xFF probe and answers the M1S check, then the
        // driver's CarrytoProgram, region and hop table.
        channel.answer();
        channel.answer(0xAA, 0x01, 0x45, 0x00, 0x07, 0xAF, 0x97);
        channel.answer(0xAA, 0x01, 0x45, 0x00, 0x07, 0xAF, 0x97);
        channel.answer(0xAA, 0x00, 0x10, 0x00, 0xDC, 0x9C);
        channel.answer(0xAA, 0x00, 0x11, 0x00, 0xDD, 0x9C);
        reader = RfidReaderBase.createReader(ReaderModuleType.valueOf(1), channel);
    }

    @Test
    public void theProbeFindsTheOneAntennaModuleAndSetsItUp() {
        assertTrue(reader instanceof UhfTagReader);
        assertEquals(ModuleDetector.ModuleType.MODOULE_R902_M1S, reader.hardwareInfo.module);
        assertEquals(AntennaLayout.MT100_ONEANTS, reader.hardwareInfo.settings);

        // Region NA, then the hop table of five frequencies.
        byte[] written = channel.written();
        assertArrayEquals(bytes(0xAA, 0x01, 0x10, 0x01, 0xCC, 0xBC,
                0xAA, 0x15, 0x11, 0x05, 0x00, 0x0D, 0xF1, 0x56, 0x00, 0x0D, 0xF3, 0x4A, 0x00, 0x0D, 0xF5, 0x3E,
                0x00, 0x0D, 0xF7, 0x32, 0x00, 0x0D, 0xF9, 0x26, 0x67, 0x64),
                Arrays.copyOfRange(written, written.length - 32, written.length));
    }

    @Test
    public void theSessionIsSetAndReadBackOverTheWire() throws Exception {
        RfidReaderImpl rfidReader = new RfidReaderImpl(reader, RuntimeEnvironment.getApplication());
        channel.written();
        channel.answer(0xAA, 0x00, 0x13, 0x00, 0xDF, 0x9C);
        channel.answer(0xAA, 0x01, 0x43, 0x00, 0x02, 0xCF, 0x54);
        try {
            rfidReader.setSession(Session.Session2);
            assertEquals(Session.Session2, rfidReader.getSession());
        } finally {
            rfidReader.release();
        }
        assertArrayEquals(bytes(0xAA, 0x01, 0x13, 0x02, 0xCF, 0xBF, 0xAA, 0x00, 0x43, 0x1D, 0x4C), channel.written());
    }
}
