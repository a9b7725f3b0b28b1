/*
 * Reports whether the device is online by asking the system ConnectivityManager, which it reaches
 * through the application context; any exception while asking counts as offline and is logged.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import it.dt.scopaconaccuso.ui.CustomApplication;

public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    // True while the device has a connected network
    public static boolean isConnected() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) CustomApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means no network at all; a network that exists but is not yet
            // connected also counts as offline.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            AppLog.log("ConnectionChecker isConnected Exception: " + e.getMessage());
            return false;
        }
    }
}
