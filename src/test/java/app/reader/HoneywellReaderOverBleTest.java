package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.miderix.api.cls.TagReaderTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.ReaderModel;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbroadcast.LocalBroadcastManager;
import stubs.reader.E710Module;
import stubs.reader.ReaderDevice;

/**
 * The reader core built on the stand-in device's Bluetooth LE address (CommunicatorFactory's
 * BleCommunicator), with the E710 module in the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HoneywellReaderOverBleTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final String EPC1 = "E2801160600002084C5B13A1", EPC2 = "300833B2DDD9014000000001";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> tags = new CopyOnWriteArrayList<>();
    private final TagReadOption option = new TagReadOption();
    private ReaderDevice device;
    private HoneywellReader reader;

    @Before
    public void connect() throws Exception {
        device = new ReaderDevice(ADDRESS, "RFID-1");
        device.setModule(new E710Module());
        device.tags(EPC1, EPC2);
        reader = new HoneywellReader.ReaderBuilder().setContext(context).setBleAddress(ADDRESS).build();
        assertEquals(ReaderModel.E710, reader.detectModel());

        IntentFilter filter = new IntentFilter("HON_RFID_DEV_CONNECTED");
        filter.addAction("HON_RFID_DEV_DISCONNECTED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction().substring(13));
            }
        }, filter);
        assertTrue(reader.open());
        waitFor(() -> received(1));
        reader.addTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] read) {
                tags.add(read[0].getEpcHexStr() + " " + read[0].getRssi() + " " + read[0].getAntenna());
            }
        });
        option.setRssi(true);
        option.setAntennaId(true);
    }

    @Test
    public void anInventoryDeliversTheEpcsHandedToTheDeviceUntilStopped() throws Exception {
        assertTrue(reader.read(option));
        waitFor(() -> tags.size() >= 4);
        assertTrue(reader.stopRead());

        assertEquals(new HashSet<>(Arrays.asList(EPC1 + " -40 1", EPC2 + " -43 1")), new HashSet<>(tags));
        int count = tags.size();
        Thread.sleep(300);
        assertEquals(count, tags.size());
    }

    @Test
    public void aLinkDroppedMidInventoryIsNoticedAndComesBackForTheNextRead() throws Exception {
        assertTrue(reader.read(option));
        waitFor(() -> !tags.isEmpty());

        device.disconnect();
        waitFor(() -> received(3));
        assertEquals(Arrays.asList("CONNECTED", "DISCONNECTED", "CONNECTED"), events);

        tags.clear();
        assertTrue(reader.read(option));
        waitFor(() -> tags.size() >= 2);
        assertTrue(reader.stopRead());
    }

    /** After the broadcasts sent so far are delivered. */
    private boolean received(int count) {
        shadowOf(Looper.getMainLooper()).idle();
        return events.size() >= count;
    }
}
