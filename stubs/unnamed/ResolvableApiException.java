// Stand-in for the Play services ResolvableApiException: a failure the user can resolve through its PendingIntent.
package unnamed;

import android.app.PendingIntent;

public class ResolvableApiException extends Exception {
    private final PendingIntent resolution;

    ResolvableApiException(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
