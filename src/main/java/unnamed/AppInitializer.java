package unnamed;

import it.dt.scopaconaccuso.ui.SettingsActivity;

/**
 * Animation timing of the board, from the game speed setting (SettingsActivity.speedGame, 0 slowest to 100
 * fastest): a card moves in 700 ms at speed 0, 400 ms at the default 50 and 100 ms at 100.
 */
public class AppInitializer {
    public static AppInitializer instance;

    public static final int DEFAULT_SPEED = 50;

    public long cardDuration;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
            instance.reset();
        }
        return instance;
    }

    /**
     * Reads the speed setting again; the board calls it before it moves any card.
     */
    public void reset() {
        int speed = Math.max(0, Math.min(100, SettingsActivity.speedGame));
        cardDuration = 100 + (100 - speed) * 6;
    }

    public int getDefaultSpeed() {
        return DEFAULT_SPEED;
    }

    public long getCardDuration() {
        return cardDuration;
    }

    public long getRevealDuration() {
        return cardDuration;
    }

    public long getScaleDuration() {
        return cardDuration / 2;
    }

    /**
     * The scopa effect runs on property animators, which every supported Android version has.
     */
    public boolean useObjectAnimators() {
        return true;
    }
}
