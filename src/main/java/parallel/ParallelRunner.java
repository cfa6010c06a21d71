/*
 * Runs a fixed number of worker tasks, each on its own thread that drives a single-thread
 * scheduler ticking every 20 ms. Each tick drains the task's buffer into Task.process, then ends
 * the scheduler once the task is cancelled, the runner is stopped or the stop deadline has passed.
 * Build it through ParallelBuilder, call start once, then call stop with an allowed delay. The
 * running flag and the deadline are read by every tick.
 */
package parallel;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ParallelRunner<T> {
    public static class ParallelBuilder<T>{
        private Task.TaskFactory<T> factory = null;

        /**
         * Defaults to five tasks. build passes the count straight to the constructor, so zero or a
         * negative count creates no task.
         */
        private int threadCount = 5;

        private boolean flushOnStop = false;

        public ParallelBuilder<T> setThreadCount(int threadCount){
            this.threadCount = threadCount;
            return this;
        }
        public ParallelBuilder<T> setFactory(Task.TaskFactory<T> factory){
            this.factory = factory;
            return this;
        }

        public ParallelBuilder<T> setFlushOnStop(boolean flushOnStop){
            this.flushOnStop = flushOnStop;
            return this;
        }

        /**
         * Returns null rather than throwing when no factory was set.
         */
        public ParallelRunner<T> build(){
            if (factory == null){
                Logger.error("Parallel","Creator is needed to set");
                return null;
            }
            return new ParallelRunner<>(threadCount, factory, flushOnStop);
        }
    }

    public static abstract class Task<T2>{
        private boolean cancelled = false;
        public interface TaskFactory<T3>{
            Task<T3> createTask(int id);
        }

        /**
         * Only sets a flag, which the task's next tick sees before it shuts its executor down.
         */
        public final void cancel(){
            cancelled = true;
        }

        protected abstract void process(T2 bytes);

    }

    private static class TaskHolder<T2>{
        Thread thread;
        ScheduledExecutorService executor;
        Future<?> future;
        final List<T2> buffer = new ArrayList<>();
    }

    private final List<TaskHolder<T>> tasks = new ArrayList<>();

    private final boolean flushOnStop;
    /**
     * Creates every task, executor and thread here but starts none of them; start does that. Task
     * ids run from 0 to count-1.
     */
    private ParallelRunner(int count, final Task.TaskFactory<T> factory, final boolean flushOnStop){
        this.flushOnStop = flushOnStop;
        for(int i = 0; i < count; i++){
            final TaskHolder<T> holder = new TaskHolder<>();

            final Task<T> task = factory.createTask(i);
            final ScheduledExecutorService taskExecutor = Executors.newSingleThreadScheduledExecutor();
            holder.executor = taskExecutor;
            final int index = i;
            holder.thread = new Thread(()->{

                final List<T> tmpList = new ArrayList<>();
                final Runnable workerThread = new Runnable() {
                    public void run() {
                        // Items are copied out under the buffer lock and processed after it is
                        // released, so the lock is held only for the copy.
                        synchronized (holder.buffer) {
                            tmpList.clear();
                            if (holder.buffer.size() > 0) {
                                tmpList.addAll(holder.buffer);
                                holder.buffer.clear();
                            }
                        }
                        for(T bs : tmpList){
                            task.process(bs);
                        }

                        // With flushOnStop set, process receives null on every tick after the
                        // drained items, so process must accept null.
                        if (flushOnStop){
                            task.process(null);
                        }

                        // Shutting the executor down from inside the tick ends the periodic
                        // schedule, so the blocking get below returns through a
                        // CancellationException, which is ignored.
                        if (task.cancelled || (deadline > 0 && System.currentTimeMillis() >= deadline) || !running) {
                            taskExecutor.shutdownNow();
                        }

                    }
                };

                // The first run happens at once and then every 20 ms, and this thread stays
                // blocked in get until the schedule ends.
                holder.future = taskExecutor.scheduleAtFixedRate(workerThread,0 ,20, TimeUnit.MILLISECONDS);
                try {
                    holder.future.get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Logger.debug("Parallel", "Parallel " + index + " Interrupted");
                } catch (CancellationException ignore){
                }
            });

            tasks.add(holder);
        }
    }

    private volatile boolean running = true;
    private boolean started = false;

    private int taskLimit = -1;
    private long deadline = 0;

    /**
     * A second call throws "Already started" while the runner is still running, or "Cannot be
     * started twice" after stop.
     */
    public synchronized void start(){
        if (!started) {
            deadline = 0;
            for (TaskHolder<T> holder : tasks) {
                holder.thread.start();
            }
            started = true;
        }else if (running){
            throw new IllegalStateException("Already started");
        }else{
            throw new IllegalStateException("Cannot be started twice");
        }
    }

    /**
     * Each executor is awaited in turn for up to allowableDelay. With 5 tasks and 100 ms, the
     * first loop can take about 500 ms, and each join adds up to another 100 ms. With zero,
     * buffered items are dropped and the threads are interrupted at once, and join(0) waits with
     * no time limit.
     */
    public synchronized void stop(long allowableDelay){
        running = false;
        deadline = System.currentTimeMillis() + allowableDelay;
        boolean interrupted = false;
        int i = 0;
        for (TaskHolder<T> holder : tasks){
            i ++;
            if (allowableDelay <= 0) {
                synchronized (holder.buffer) {
                    holder.buffer.clear();
                }
                holder.thread.interrupt();
                interrupted = true;
            }
            try {
                holder.executor.awaitTermination(allowableDelay, TimeUnit.MILLISECONDS);
                if (System.currentTimeMillis() >= deadline) {
                    Logger.warn("Parallel", "Task " + i + " stops timeout");
                }
                // The task thread sets future, so a stop right after start can find it unset.
                if (holder.future != null) {
                    holder.future.cancel(false);
                }
                holder.executor.shutdownNow();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (TaskHolder<T> holder : tasks){
            if (!interrupted) {
                holder.thread.interrupt();
            }
            try {
                holder.thread.join(allowableDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
