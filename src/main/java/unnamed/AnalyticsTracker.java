package unnamed;

/**
 * The signed-in player's level: loaded from the saved game "livelloDiGioco", shown on the board
 * and sent to the other players as the last field of this player's room entry.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private long level = 0;
    private boolean loadToSnapshot = false;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public long getUserLevel() {
        return level;
    }

    // True once the level has come from the saved game
    public boolean isLoadToSnapshot() {
        return loadToSnapshot;
    }

    public void setLevel(long level) {
        this.level = level;
        this.loadToSnapshot = true;
    }

    // Disabled at sign-out: the signed-out player's level is forgotten
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            level = 0;
            loadToSnapshot = false;
        }
    }
}
