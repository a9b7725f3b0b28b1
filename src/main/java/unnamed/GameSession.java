package unnamed;

/**
 * The game id of the invitation in hand: the last fallback for the game to decline, cleared once
 * that game is declined.
 */
public class GameSession {
    private static GameSession instance;
    private String idGame = null;

    public static synchronized GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
        }
        return instance;
    }

    public String getIdGame() {
        return idGame;
    }

    public void clear() {
        idGame = null;
    }
}
