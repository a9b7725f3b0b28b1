package unnamed;

import java.util.Comparator;

/**
 * Display order of captured cards: by suit in the deck's order (denari, bastoni, coppe, spade), then by value
 * ascending. Nulls go last.
 */
public class CardOrderComparator implements Comparator<CardGameManager.GameCard> {
    public static final String SUITS = "dbcs";

    @Override
    public int compare(CardGameManager.GameCard card1, CardGameManager.GameCard card2) {
        if (card1 == null || card2 == null)
            return (card1 == null ? 1 : 0) - (card2 == null ? 1 : 0);
        int suit = SUITS.indexOf((char) card1.getSuit()) - SUITS.indexOf((char) card2.getSuit());
        return suit != 0 ? suit : card1.getValue() - card2.getValue();
    }
}
