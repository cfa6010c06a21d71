package serialcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.reader.ReaderException2;
import transport.NullTransport;

@RunWith(RobolectricTestRunner.class)
public class SerialCommunicatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThePortIntoItsListenersAndWritesWhatIsSent() throws Exception {
        File port = folder.newFile("ttyMSM1");
        Files.write(port.toPath(), new byte[]{(byte) 0xA5, 0x01});
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SerialCommunicator communicator = new SerialCommunicator.SerialBuilder().setPath(port.getPath()).build();
        communicator.addListener(new NullTransport() {
            @Override public void writeAt(byte[] data, int length) { received.write(data, 0, length); }
            @Override public void write(byte[] data) { sent.write(data, 0, data.length); }
        });

        communicator.open();
        communicator.send(new byte[]{0x10, 0x20});
        for (long end = System.currentTimeMillis() + 5000; sent.size() < 2; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("nothing sent");
            }
        }
        communicator.release();

        assertArrayEquals(new byte[]{(byte) 0xA5, 0x01}, received.toByteArray());
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x01, 0x10, 0x20}, Files.readAllBytes(port.toPath()));
        try {
            communicator.send(new byte[]{1});
            fail();
        } catch (ReaderException2 expected) {
            assertEquals("Main handler is lost! already released?", expected.getMessage());
        }
    }
}
