package vast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper in the tests of the VAST layer, whose work also hops across threads. */
public class Waits {

    /**
     * Moves the paused main looper's clock on and runs the tasks that come due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            idle(20);
            // A real sleep lets other threads finish work and post before the next idle.
            Thread.sleep(5);
        }
    }
}
