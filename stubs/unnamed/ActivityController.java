// Stand-in for the measurement library's activity tracker whose timeout TimeoutController schedules on its thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityController {

    public interface Clock {
        long currentTime();
    }

    public static final class Store {
        public final AtomicBoolean timeoutPending = new AtomicBoolean();
    }

    private final Handler handler;
    private final Store store = new Store();
    private final Clock clock = System::currentTimeMillis;
    private boolean active;

    public ActivityController(Looper looper) {
        this.handler = new Handler(looper);
    }

    public static Handler getHandler(ActivityController controller) {
        return controller.handler;
    }

    /** Throws unless called on the controller's own thread. */
    public void checkState() {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Not called on the controller's thread");
        }
    }

    public Store getStore() {
        return store;
    }

    public Clock getClock() {
        return clock;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
