package unnamed;

import java.util.List;

/**
 * Hooks CardGameManager calls at each deal (reset, setPile, notifyUpdate), at each committed play (sendTurnState,
 * notifyUpdate), when a new hand is due (requestNewHand) and on the final sweep. The board screen reads the game
 * state itself after every step, so nothing has to be pushed here; the hooks do nothing.
 */
public class GameEventListener {
    public static GameEventListener instance;

    public static synchronized GameEventListener getInstance() {
        if (instance == null) {
            instance = new GameEventListener();
        }
        return instance;
    }

    public void reset() {
    }

    public void setPile(List<CardGameManager.GameCard> pile) {
    }

    public void notifyUpdate() {
    }

    public void sendTurnState(CardGameManager.TurnState turn) {
    }

    public void requestNewHand() {
    }
}
