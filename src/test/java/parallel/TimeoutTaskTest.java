package parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TimeoutTaskTest {

    @Test
    public void ticksUntilTheTimeoutOrAnAbort() {
        AtomicInteger ticks = new AtomicInteger();
        long start = System.currentTimeMillis();
        TimeoutTask.runBlocking(task -> ticks.incrementAndGet(), 200, true);
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertTrue(ticks.get() > 1);

        AtomicInteger aborted = new AtomicInteger();
        start = System.currentTimeMillis();
        TimeoutTask.runBlocking(task -> {
            if (aborted.incrementAndGet() == 2) {
                task.abort();
            }
        }, 5000, false);
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(2, aborted.get());
    }
}
