package unnamed;

/**
 * Worth of a card for the computer's play, kept in GameCard.initialPoints for the cards in play: one for each card
 * (the cards count), two more for a denaro, three more for a seven (primiera) and thirteen for the settebello.
 */
public class CardValueResolver {
    public static CardValueResolver instance;

    public static synchronized CardValueResolver getInstance() {
        if (instance == null) {
            instance = new CardValueResolver();
        }
        return instance;
    }

    public byte resolveCardValue(CardGameManager.GameCard card) {
        int worth = 1;
        if (card.getSuit() == 100)
            worth += 2;
        if (card.getValue() == 7)
            worth += (card.getSuit() == 100) ? 13 : 3;
        return (byte) worth;
    }
}
