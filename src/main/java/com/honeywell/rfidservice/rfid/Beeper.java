/*
 * Simulates a beeper by driving a BeepListener with alternating high and low edges. start2 starts
 * a handler thread and a loop thread, and requestBeep stamps the request time and level. For one
 * second after each request, the loop posts a high message and a low message 50 ms later. It then
 * waits on a shared latch that the low message releases and sleeps for a pause that depends on the
 * level. stop clears the flags and tears both threads down; all state is static and shared by
 * every caller.
 */
package com.honeywell.rfidservice.rfid;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

//The sound simulation is accomplished through Handler +MSG + BeepListener + thread,
//using Handler to delay 50ms and output low and high levels to realize sound simulation
public class Beeper {
    private static Thread beepThread;
    /**
     * The loop thread runs while this is true; start2 sets it and stop clears it.
     */
    private static volatile boolean beeping;
    /**
     * Time of the latest requestBeep; the loop beeps only while active is set and less than 1000
     * ms have passed since this time.
     */
    private static long lastBeepTime;
    private static volatile boolean active;
    private static HandlerThread handlerThread;
    private static BeepListener listener;
    /**
     * Absolute requested level, read both by the loop for its pause and by the handler for the
     * tone level.
     */
    private static int level;
    private static Handler handler;
    /**
     * Released by the low-edge message; the loop waits on it and replaces it after each cycle so
     * the next cycle blocks again.
     */
    private static CountDownLatch latch = new CountDownLatch(1);
    /**
     * Guards the swap of the thread, handler and listener fields between start2 and stop.
     */
    private final static Object lock = new Object();

    public static void stop() {
        active = false;
        beeping = false;
        HandlerThread localHandlerThread;
        Thread localBeepThread;
        Handler localHandler;
        // Fields are copied out and nulled under the lock, so the teardown below acts on the
        // captured objects while the fields are already clear for a later start2.
        synchronized(lock) {
            localHandlerThread = handlerThread;
            localBeepThread = beepThread;
            localHandler = handler;
            handlerThread = null;
            beepThread = null;
            handler = null;
            listener = null;
        }
        if (localHandler != null) {
            localHandler.removeCallbacksAndMessages(null);
            // releases the latch so the beep loop does not keep waiting after the beeper is shut down
            localHandler.sendEmptyMessage(1);
        }

        if (localHandlerThread != null) {
            // quitSafely still delivers messages already due, including the release message sent
            // above, before the looper ends.
            localHandlerThread.quitSafely();
        }
        if ((localBeepThread != null) && (localBeepThread.isAlive())) {
            // The interrupt wakes the loop from its wait or sleep so it can reach the beeping
            // check and exit.
            localBeepThread.interrupt();
        }
    }
    // Start a simulated sound thread

    /**
     * To simulate the sound thread
     * @param listener
     */
    public static void start2(BeepListener listener){
        beeping = true;
        synchronized(lock) {
            HandlerThread localHandlerThread = new HandlerThread("BeeperHandlerThread");
            handlerThread = localHandlerThread;
            localHandlerThread.start();
            Beeper.listener = listener;
            // getLooper blocks until the thread's looper exists and returns null only if the
            // thread has died; in that case no handler is made and BeepLoop, holding null, stops
            // at its first beep.
            if(handlerThread.getLooper() != null) {
                handler = new BeepHandler(handlerThread.getLooper(), Beeper.listener);
            }
            // The loop reaches the handler only through a weak reference; the static handler field
            // keeps it reachable until stop clears it.
            beepThread = new Thread(new BeepLoop(handler));
            beepThread.start();
        }
    }


    public static void requestBeep(int bLevel) {
        lastBeepTime = System.currentTimeMillis();
        active = true;
        // The sign is dropped, so -40 and 40 give the same pause and tone.
        level = Math.abs(bLevel);
    }

    private static class BeepLoop implements Runnable {

        private final WeakReference<Handler> handlerRef;

        public BeepLoop(Handler handler) {
            this.handlerRef = new WeakReference<>(handler);
        }
        @Override
        public void run() {
            while (beeping) {
                // Each requestBeep keeps cycles starting for one second; for example, a request at
                // t=0 lets cycles start up to t=999 ms, and stop ends them at once by clearing
                // active.
                if (active && System.currentTimeMillis() - lastBeepTime < 1000L) {
                    final Handler localHandler = handlerRef.get();
                    if(localHandler == null) {
                        break;
                    }
                    localHandler.sendEmptyMessage(0);
                    //handler delay 50ms
                    localHandler.sendEmptyMessageDelayed(1, 50L);
                    try {
                        // pause between beeps depends on the requested level
                        int sleepMs = level <= 30 ? 50 : (level - 27) * 15;
                        try {
                            // Blocks until the low-edge message counts the latch down, so a new
                            // cycle never starts before the previous low edge was delivered.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // With level 40 the pause is (40-27)*15 = 195 ms; level 31 gives 60 ms,
                        // and any level up to 30 gives 50 ms.
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //Fresh latch for the next beep
                    Beeper.latch = new CountDownLatch(1);
                }
            }
        }
    }

    private static class BeepHandler extends Handler {

        /**
         * Weak, so the handler does not keep the listener alive; the static listener field holds
         * it until stop clears it.
         */
        private final WeakReference<BeepListener> listenerRef;

        public BeepHandler(Looper looper, BeepListener listener) {
            super(looper);
            this.listenerRef = new WeakReference<>(listener);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
                super.handleMessage(msg);
                int highTime = 5;
                int toneLevel;
                // Levels 70 and above give tone 1; otherwise the tone is (90-level)/10, so level
                // 50 gives 4 and level 0 gives 9.
                if ((80-level)<=10){
                    toneLevel = 1;
                }else {
                    toneLevel = (90-level)/10;
                }
                switch (msg.what) {
                    case 0:
                        //Sets the high level here.
                        BeepListener localListener = listenerRef.get();
                        if (localListener != null) {
                            localListener.onBeep(true, highTime, toneLevel);
                        }
                        break;
                    // The low edge is sent 50 ms after the high one by the loop, or immediately by
                    // stop to release a waiting loop.
                    case 1:
                        localListener = listenerRef.get();
                        if (localListener != null) {
                            //Sets the low level here.
                            localListener.onBeep(false, 5, toneLevel);
                        }
                        //Lets the beep loop continue with a new beep message
                        Beeper.latch.countDown();
                        break;
                }
            }
        }
    }
}
