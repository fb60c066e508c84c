/*
 * Polls a condition, draining the main looper before each check, for tests whose callbacks are
 * posted from other threads.
 */
package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class Wait {
    /** Runs the main looper's posted work until the condition holds; fails after 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Draining first lets already-posted callbacks run before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads time to post their work.
            Thread.sleep(10);
        }
    }
}
