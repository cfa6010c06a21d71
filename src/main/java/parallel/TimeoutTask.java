/*
 * Repeats a tick callback every 20 ms on its own scheduler until a timeout elapses or the listener
 * aborts, and blocks the thread that calls start. run calls the listener before it compares the
 * elapsed time with the timeout, so the listener runs at least once. runBlocking bundles
 * construction, start and executor shutdown.
 */
package parallel;

import logging.Logger;

import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeoutTask implements Runnable{
    private long timeout = 0;
    private long startTime = 0;

    private Exception error = null;

    public interface TickListener {
        public void onTick(TimeoutTask task);
    }
    private boolean cancelled = false;

    private boolean cancelOnTimeout = true;

    private boolean active = true;

    public TimeoutTask(TickListener tickListener){
        tickTask = tickListener;
    }

    private ScheduledFuture<?> future = null;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();;

    /**
     * Holding the monitor makes this wait until start has stored future, since the first run fires
     * at delay 0 and can get here before scheduleAtFixedRate returns.
     */
    private void cancelFuture(){
        synchronized (this) {
            future.cancel(false);
        }
    }

    public void start(long timeout){
        this.timeout = timeout;

        startTime = Calendar.getInstance().getTimeInMillis();

        synchronized (this) {
            future =  executor.scheduleAtFixedRate(this,0L ,20L, TimeUnit.MILLISECONDS);
        }
        try {
            future.get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.logException(e);

        } catch (CancellationException ignore){
            // cancelFuture leaves cancelled false, so a timeout with cancelOnTimeout true is
            // logged here, while a stop through abort is not.
            if (!cancelled){
                Logger.logException(ignore);
            }
        }

    }

    public void shutdown(){
        executor.shutdownNow();
    }

    private final TickListener tickTask;
    @Override
    public void run() {
        Calendar now = Calendar.getInstance();

        if (tickTask != null) {
            tickTask.onTick(this);
        }

        // Example: a timeout of 100 gives ticks at about 0, 20, 40, 60, 80 and 100 ms, and the
        // tick at 100 ends the schedule.
        if (now.getTimeInMillis() - startTime >= timeout){
            if (cancelOnTimeout) {
                cancelFuture();
            }else{
                abort();
            }
        }

    }

    public void abort(){
        synchronized (this) {
            cancelled = true;
            future.cancel(false);
        }
    }

    public static void runBlocking(TickListener tickListener, long timeout, boolean cancelOnTimeout){
        TimeoutTask timeoutTask = new TimeoutTask(tickListener);
        timeoutTask.cancelOnTimeout = cancelOnTimeout;
        timeoutTask.start(timeout);
        timeoutTask.shutdown();
    }



}
