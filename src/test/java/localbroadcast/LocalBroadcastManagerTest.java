package localbroadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastManagerTest {

    private static BroadcastReceiver recorder(List<String> log, String name) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.add(name + ":" + intent.getAction());
            }
        };
    }

    @Test
    public void deliversOnTheMainLooperToMatchingReceiversStillRegistered() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        List<String> log = new ArrayList<>();
        BroadcastReceiver connected = recorder(log, "connected");
        BroadcastReceiver leaving = recorder(log, "leaving");
        manager.registerReceiver(connected, new IntentFilter("HON_RFID_DEV_CONNECTED"));
        manager.registerReceiver(recorder(log, "disconnected"), new IntentFilter("HON_RFID_DEV_DISCONNECTED"));
        manager.registerReceiver(leaving, new IntentFilter("HON_RFID_DEV_CONNECTED"));

        manager.sendBroadcast(new Intent("HON_RFID_DEV_CONNECTED"));
        manager.unregisterReceiver(leaving);
        assertEquals(0, log.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected:HON_RFID_DEV_CONNECTED"), log);
    }
}
