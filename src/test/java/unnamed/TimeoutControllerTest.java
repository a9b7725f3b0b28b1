/*
 * Checks, on the Robolectric main looper whose clock the test advances by hand, that a started
 * timeout fires exactly at two seconds and that cancelling clears it; the owner store's
 * timeoutPending flag and the owner's isActive state show the result.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeoutControllerTest {

    @Test
    public void timeoutFiresAfterTwoSecondsUnlessCancelled() {
        ActivityController owner = new ActivityController(Looper.getMainLooper());
        TimeoutController controller = new TimeoutController(owner);

        controller.startTimeout(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(owner.getStore().timeoutPending.get());
        // The last millisecond reaches two seconds, so the timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(owner.getStore().timeoutPending.get());
        assertTrue(owner.isActive());

        // Cancelling afterwards clears both.
        controller.cancelTimeout();
        assertFalse(owner.getStore().timeoutPending.get());
        assertFalse(owner.isActive());

        // Cancelled before any time passes, so five idle seconds never fire it.
        controller.startTimeout(500);
        controller.cancelTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(owner.getStore().timeoutPending.get());
        assertFalse(owner.isActive());
    }
}
