package unnamed;

/**
 * Counters of the match in progress, filled by CardGameManager.fillMatchInfo and shown by the match-info dialog:
 * the cards still to be dealt and the accuso points made by the human and by the opponent.
 */
public class DeckCounter {
    public static DeckCounter instance;

    public int cardsInDeck = 0;
    public int accusiFatti = 0;
    public int accusiSubiti = 0;

    public static synchronized DeckCounter getInstance() {
        if (instance == null) {
            instance = new DeckCounter();
        }
        return instance;
    }

    public int getCardsInDeck() {
        return cardsInDeck;
    }

    public void setCardsInDeck(int cardsInDeck) {
        this.cardsInDeck = cardsInDeck;
    }

    public int getAccusiFatti() {
        return accusiFatti;
    }

    public void setAccusiFatti(int accusiFatti) {
        this.accusiFatti = accusiFatti;
    }

    public int getAccusiSubiti() {
        return accusiSubiti;
    }

    public void setAccusiSubiti(int accusiSubiti) {
        this.accusiSubiti = accusiSubiti;
    }
}
