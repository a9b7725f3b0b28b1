package unnamed;

import android.content.Context;

/**
 * The game statistics saved with the player's account (saved game "statistics").
 */
public class InterstitialManager {
    private static InterstitialManager instance;
    private String statistiche = "";
    private boolean ready = false;

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    // True once the saved statistics have been loaded
    public boolean isReady() {
        return ready;
    }

    public void loadStatistiche(Context context, String statistiche) {
        AppLog.log("InterstitialManager loadStatistiche: " + statistiche);
        this.statistiche = statistiche != null ? statistiche : "";
        ready = true;
    }

    // Disabled at sign-out: the signed-out player's statistics are forgotten
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            statistiche = "";
            ready = false;
        }
    }
}
