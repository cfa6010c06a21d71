package parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ParallelRunnerTest {

    /** Tasks that count their passes and cancel themselves after cancelAfter passes (never if 0). */
    private static ParallelRunner<Void> runner(int threads, AtomicInteger passes, int cancelAfter) {
        return new ParallelRunner.ParallelBuilder<Void>()
                .setThreadCount(threads)
                .setFactory(id -> new ParallelRunner.Task<Void>() {
                    private int count;

                    @Override
                    protected void process(Void unused) {
                        passes.incrementAndGet();
                        if (++count == cancelAfter) {
                            cancel();
                        }
                    }
                })
                .setFlushOnStop(true)
                .build();
    }

    private static void await(AtomicInteger value, int atLeast) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; value.get() < atLeast; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("only " + value.get() + " passes");
            }
        }
    }

    @Test
    public void eachTaskRepeatsUntilItCancels() throws Exception {
        AtomicInteger passes = new AtomicInteger();
        ParallelRunner<Void> runner = runner(2, passes, 3);
        runner.start();
        await(passes, 6);
        Thread.sleep(100);
        assertEquals(6, passes.get());
        runner.stop(100);
    }

    @Test
    public void stopEndsTheTasksAtTheirNextTickNotAtTheDeadline() throws Exception {
        AtomicInteger passes = new AtomicInteger();
        ParallelRunner<Void> runner = runner(3, passes, 0);
        runner.start();
        await(passes, 3);
        long start = System.currentTimeMillis();
        runner.stop(5000);
        assertTrue(System.currentTimeMillis() - start < 2000);
        int stopped = passes.get();
        Thread.sleep(100);
        assertEquals(stopped, passes.get());
    }

    @Test
    public void runsOnceAndOnlyWithAFactory() throws Exception {
        assertNull(new ParallelRunner.ParallelBuilder<Void>().build());
        ParallelRunner<Void> runner = runner(1, new AtomicInteger(), 0);
        runner.start();
        try {
            runner.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        runner.stop(0);
        try {
            runner.start();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Cannot be started twice", expected.getMessage());
        }
    }
}
