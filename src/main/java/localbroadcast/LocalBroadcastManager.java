/*
 * Delivers Intents to receivers registered in the same process, matched by IntentFilter, always on
 * the main thread. sendBroadcast matches receivers under the receivers lock, queues a
 * PendingBroadcast under the pendingBroadcasts lock and posts message 10 to a main-looper Handler,
 * whose handler drains the queue and calls onReceive. Unregistering flags the record, so
 * broadcasts already queued for it skip it. One shared instance comes from getInstance.
 */
package localbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LocalBroadcastManager {
    private static final Object instanceLock = new Object();
    /**
     * Created by the first getInstance call and kept in a static field; the contexts passed to
     * later calls are ignored.
     */
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler;
    /**
     * Guarded by synchronizing on itself; a receiver has at most one record, found by reference.
     */
    private final List<ReceiverRecord> receivers =
            new ArrayList<ReceiverRecord>();
    /**
     * Broadcasts matched but not yet delivered, guarded by synchronizing on itself.
     */
    private final List<PendingBroadcast> pendingBroadcasts =
            new ArrayList<PendingBroadcast>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
        // Bound to the main looper, so delivery runs on the main thread whichever thread sent the
        // broadcast.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 10 is the only message sendBroadcast posts; any other code is ignored.
                    case 10:
                        deliverPendingBroadcasts();
                }
            }
        };
    }

    private void deliverPendingBroadcasts() {
        List<PendingBroadcast> pendingCopy;
        // Drains the whole queue under the lock, so one message delivers every broadcast queued so
        // far and the messages from earlier sends then find an empty list.
        synchronized (pendingBroadcasts) {
            pendingCopy = new ArrayList<PendingBroadcast>(pendingBroadcasts);
            pendingBroadcasts.clear();
        }
        for (PendingBroadcast pendingBroadcast : pendingCopy) {
            List<BroadcastReceiver> recevierCopy =
                    new ArrayList<BroadcastReceiver>();
            // Receivers unregistered after the send but before delivery are dropped here; the
            // check is repeated for each queued broadcast.
            synchronized (receivers) {
                for (ReceiverRecord record : pendingBroadcast.receivers) {
                    if (record.unregistered) continue;
                    recevierCopy.add(record.receiver);
                }
            }
            // onReceive runs outside both locks, so other threads can register, unregister or send
            // while receivers run.
            for (BroadcastReceiver receiver : recevierCopy) {
                if (null == receiver) continue;

                receiver.onReceive(context, pendingBroadcast.intent);
            }
        }
    }

    public void registerReceiver(BroadcastReceiver receiver,
                                 IntentFilter filter) {
        // A null receiver is silently ignored.
        if (null == receiver) return;

        synchronized (receivers) {
            ReceiverRecord receiverRecord = null;
            // Compared by reference: registering the same receiver again adds its filter to the
            // existing record rather than creating a second one, so it still gets one onReceive
            // per matching broadcast.
            for (ReceiverRecord record : receivers) {
                if (record.receiver == receiver) {
                    receiverRecord = record;
                }
            }

            if (null == receiverRecord) {
                receiverRecord = new ReceiverRecord();
                receiverRecord.receiver = receiver;
                receivers.add(receiverRecord);
            }
            // Filters accumulate, duplicates included; the receiver matches when any one of them
            // does.
            receiverRecord.filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (null == receiver) return;

        synchronized (receivers) {
            Iterator<ReceiverRecord> iterator = receivers.iterator();
            while (iterator.hasNext()) {
                ReceiverRecord receiverRecord = iterator.next();
                if (receiverRecord.receiver == receiver) {
                    // The flag is needed because queued PendingBroadcasts keep their own reference
                    // to this record after it leaves the list.
                    receiverRecord.unregistered = true;
                    iterator.remove();
                }
            }
        }
    }

    public boolean sendBroadcast(Intent intent) {
        // Only a null intent returns false; true does not mean any receiver matched.
        if (null == intent) return false;

        String action = intent.getAction();
        String scheme = intent.getScheme();
        // The Intent's explicit MIME type, or one resolved from its data through the content
        // resolver.
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        Uri data = intent.getData();
        Set<String> categories = intent.getCategories();
        List<ReceiverRecord> intentReceivers = null;
        synchronized (receivers) {
            for (ReceiverRecord receiverRecord : receivers) {
                if (receiverRecord.unregistered) continue;

                for (IntentFilter filter : receiverRecord.filters) {
                    // IntentFilter.match returns a negative code on a mismatch; the last argument
                    // is only a log tag.
                    int match = filter.match(action, type, scheme, data,
                            categories, "MyLocalBroadcastManager");
                    if (match >= 0) {
                        if (null == intentReceivers) {
                            intentReceivers = new ArrayList<ReceiverRecord>();
                        }
                        intentReceivers.add(receiverRecord);
                        // Stops at the first matching filter, so a record with several matching
                        // filters is added once.
                        break;
                    }
                }
            }
        }

        if (null != intentReceivers) {
            synchronized (pendingBroadcasts) {
                // Receivers get a separate Intent object built from the sender's, not the sender's
                // instance.
                Intent copyIntent = new Intent(intent);
                PendingBroadcast pendingBroadcast =
                        new PendingBroadcast(copyIntent, intentReceivers);
                pendingBroadcasts.add(pendingBroadcast);
            }
            // Posted outside the lock; nothing is posted when no receiver matched.
            handler.sendEmptyMessage(10);
        }

        return true;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        // Double-checked, so the lock is taken only while no instance exists.
        if (null == instance) {
            synchronized (instanceLock) {
                if (null == instance) {
                    instance = new LocalBroadcastManager(context);
                }
            }
        }
        return instance;
    }

    private static class PendingBroadcast {
        Intent intent;
        /**
         * Records matched at send time; each is checked again for unregistered at delivery.
         */
        List<ReceiverRecord> receivers;

        PendingBroadcast(Intent intent, List<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    private static class ReceiverRecord {
        boolean unregistered = false;
        BroadcastReceiver receiver;
        final List<IntentFilter> filters = new ArrayList<IntentFilter>();
    }
}
