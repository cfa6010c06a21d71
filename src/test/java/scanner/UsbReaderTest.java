package scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.honeywell.aidc.RfidHandle;
import com.honeywell.rfidservice.TriggerMode;
import com.peltanex.UsbFirmwareUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localbroadcast.LocalBroadcastManager;
import stubs.reader.UsbHandle;

@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private RfidHandle handle;
    private UsbReader reader;

    @Before
    public void connect() throws Exception {
        IntentFilter filter = new IntentFilter("HON_RFID_DEV_CONNECTED");
        filter.addAction("HON_RFID_DEV_DISCONNECTED");
        filter.addAction("com.honeywell.bccrfid.BEGIN_INVENTORY");
        filter.addAction("com.honeywell.bccrfid.STOP_INVENTORY");
        filter.addAction("com.honeywell.bccrfid.MODE_SWITCH");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String device = intent.getStringExtra("device");
                events.add(intent.getAction().replace("com.honeywell.bccrfid.", "")
                        + (device != null ? " " + device : "") + (intent.hasExtra("mode") ? " " + intent.getIntExtra("mode", -1) : ""));
            }
        }, filter);
        handle = UsbHandle.plugIn(app);
        reader = new UsbReader(app);
        assertTrue(reader.hasData());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unplug() {
        UsbHandle.unplug(app);
    }

    @Test
    public void connectsThroughTheScannerSessionAndReadsTheHandle() throws Exception {
        handle.answer(4, new byte[]{0x10, 0x05}).answer(7, "IH40".getBytes()).answer(17, "1.2.3".getBytes()).answer(11, new byte[]{1});

        assertEquals(Arrays.asList("HON_RFID_DEV_CONNECTED Stand-in-RFID handle"), events);
        assertTrue(reader.isReading());
        assertEquals("21", reader.readStatusSum());
        assertEquals("IH40", reader.readField7());
        assertEquals("1.2.3", reader.readField17());
        assertTrue(reader.readFirmwareStatus());
        reader.setOption(true);

        reader.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HON_RFID_DEV_DISCONNECTED Stand-in-RFID handle", events.get(1));
    }

    @Test
    public void aReplyAfterStrayBytesIsStillRead() throws Exception {
        handle.data(new byte[400]);
        handle.answer(4, new byte[]{0x10, 0x05});
        assertEquals("21", reader.readStatusSum());
    }

    @Test
    public void aHandleThatDoesNotAnswerItsFirmwareStatusRefusesTheOption() {
        assertThrows(ReaderStateException.class, () -> reader.readFirmwareStatus());
        assertThrows(ReaderStateException.class, () -> reader.setOption(true));
    }

    @Test
    public void theTriggerStartsAndStopsAnInventoryInRfidModeAndIsTheScanKeyInBarcodeMode() {
        handle.press();
        handle.release();
        reader.setTriggerMode(TriggerMode.BARCODE);
        handle.press();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("HON_RFID_DEV_CONNECTED Stand-in-RFID handle", "BEGIN_INVENTORY", "STOP_INVENTORY",
                "MODE_SWITCH 0"), events);
        Intent scanKey = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.honeywell.intent.action.SCAN_BUTTON", scanKey.getAction());
        assertEquals(KeyEvent.ACTION_DOWN, scanKey.<KeyEvent>getParcelableExtra("android.intent.extra.KEY_EVENT").getAction());
    }

    @Test
    public void sendsAnImageOverXmodemAndGivesUpOnAHandleThatRefusesEveryBlock() throws Exception {
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = File.createTempFile("handle", ".bin");
        Files.write(file.toPath(), image);

        assertTrue(reader.startFotaUpdate());
        assertEquals("done [64, 100]", update(file));
        byte[] padded = Arrays.copyOf(image, 256);
        Arrays.fill(padded, 200, 256, (byte) 0x1A);
        assertArrayEquals(padded, handle.firmware());

        handle.refuse(true);
        reader.startFotaUpdate();
        assertEquals("IO_ERR []", update(file));
        assertEquals(0, handle.firmware().length);
    }

    private String update(File file) throws Exception {
        List<Integer> progress = new ArrayList<>();
        CompletableFuture<String> result = new CompletableFuture<>();
        reader.updateFirmware(file.getPath(), new UsbFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int percent) {
                progress.add(percent);
            }

            @Override
            public void onUpdateFailed(FailedReason reason) {
                result.complete(reason + " " + progress);
            }

            @Override
            public void onUpdateSucceed() {
                result.complete("done " + progress);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
