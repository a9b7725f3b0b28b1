package unnamed;

import android.util.Log;

/**
 * The game's log, under the tag every other class uses.
 */
public final class AppLog {
    private static final String LOG_TAG = "ScopaConAccuso";

    private AppLog() {
    }

    public static void log(String message) {
        Log.i(LOG_TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }
}
