package unnamed;

/**
 * Small text helpers for the settings screen.
 */
public final class Tools {
    private Tools() {
    }

    /**
     * The label of a game speed from 0 (slowest) to 100 (fastest), with the number beside it.
     */
    public static String getSpeedLabel(int speed) {
        String label;
        if( speed < 20 ) {
            label = "Molto lenta";
        }
        else if( speed < 40 ) {
            label = "Lenta";
        }
        else if( speed <= 60 ) {
            label = "Normale";
        }
        else if( speed <= 80 ) {
            label = "Veloce";
        }
        else {
            label = "Molto veloce";
        }
        return label + " (" + speed + ")";
    }
}
