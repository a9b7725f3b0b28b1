package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size of the device.
 */
public class DeviceInfo {

    /**
     * Diagonal of the screen in inches, from the display metrics.
     */
    public static double getDiagonal() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
