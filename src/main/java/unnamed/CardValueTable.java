package unnamed;

/**
 * Primiera points of each rank: 7 is 21, 6 is 18, the ace 16, 5 is 15, 4 is 14, 3 is 13, 2 is 12, the figures 10.
 */
public class CardValueTable {

    public static final byte[] POINTS = {16, 12, 13, 14, 15, 18, 21, 10, 10, 10};

    /**
     * rank 1..10; any other rank is worth 0.
     */
    public static byte getValue(byte rank) {
        return (rank >= 1 && rank <= 10) ? POINTS[rank - 1] : 0;
    }
}
