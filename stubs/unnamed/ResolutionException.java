// Stand-in for the Play services ResolvableApiException: a failure the user can resolve through its PendingIntent.
package unnamed;

import android.app.PendingIntent;

public class ResolutionException extends Exception {
    private final PendingIntent resolution;

    ResolutionException(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
