package unnamed;

/**
 * Seats of a two-player match: 0 the computer (or the remote player), 1 the local human, 2 the board (no player).
 * The multiplayer layer gives the local seat table position 1 as well, so table and local positions coincide.
 */
public class PlayerPosition {

    /**
     * The other player: 0 gives 1 and 1 gives 0. Any other value is returned as it is.
     */
    public static byte nextPosition(byte position) {
        if (position == 0)
            return 1;
        if (position == 1)
            return 0;
        return position;
    }

    /**
     * Multiplayer table position to local player index; 1 is the local seat.
     */
    public static byte toPlayerIndex(byte tablePosition) {
        return tablePosition;
    }

    /**
     * Local player index to table position; 1 means the local seat, e.g. the local player is the dealer.
     */
    public static byte toTablePosition(byte position) {
        return toPlayerIndex(position);
    }

    public static String getPositionName(byte position) {
        switch (position) {
            case 0:
                return "avversario";
            case 1:
                return "utente";
            case 2:
                return "banco";
            default:
                return "posizione " + position;
        }
    }

    public static String getSuitName(byte suit) {
        switch (suit) {
            case 100:
                return "denari";
            case 98:
                return "bastoni";
            case 99:
                return "coppe";
            case 115:
                return "spade";
            default:
                return "seme " + suit;
        }
    }
}
