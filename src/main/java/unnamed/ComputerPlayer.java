package unnamed;

import java.util.List;

/**
 * The computer's choice of card. It plays from its current row, the first row of its table that still holds cards
 * (rows are dealt whole and emptied in order). A card that captures beats one that doesn't: the more and the better
 * the cards taken, the better, and a sweep of the board best. Without a capture it lays down its least valuable card,
 * avoiding one that leaves the board small enough to be swept or that the human's open cards could take.
 */
public class ComputerPlayer {
    public static ComputerPlayer instance;

    public static synchronized ComputerPlayer getInstance() {
        if (instance == null) {
            instance = new ComputerPlayer();
        }
        return instance;
    }

    /**
     * assoPigliaTutto: an ace takes the whole board when no ace lies on it. humanTable: the human's table when its
     * current row is open (a declared accuso), else null. Returns null only for a table with no card left.
     */
    public CardGameManager.GameCard chooseCard(CardGameManager.CardTable own, boolean assoPigliaTutto, CardGameManager.CardTable humanTable) {
        CardGameManager.GameCard[] row = currentRow(own);
        if (row == null)
            return null;
        CardGameManager.CardPile pile = CardGameManager.getInstance().getPile();
        CardGameManager.GameCard[] humanRow = currentRow(humanTable);

        CardGameManager.GameCard best = null;
        int bestScore = Integer.MIN_VALUE;
        for (CardGameManager.GameCard card : row) {
            if (card == null)
                continue;
            int score = score(card, pile, assoPigliaTutto, humanRow);
            if (score > bestScore) {
                bestScore = score;
                best = card;
            }
        }
        return best;
    }

    private int score(CardGameManager.GameCard card, CardGameManager.CardPile pile, boolean assoPigliaTutto, CardGameManager.GameCard[] humanRow) {
        List<CardGameManager.GameCard> taken = null;
        if (assoPigliaTutto && card.getValue() == 1 && pile.size() > 0 && !pile.containsValue((byte) 1)) {
            taken = pile.getCards();
        } else {
            List<List<CardGameManager.GameCard>> options = pile.findCombinations(card);
            if (!options.isEmpty())
                taken = options.get(0);
        }

        if (taken != null) {
            int score = 10 + worth(card);
            for (CardGameManager.GameCard c : taken)
                score += worth(c);
            if (taken.size() == pile.size())
                score += 30;
            return score;
        }

        int score = -worth(card);
        if (pile.getTotal() + card.getValue() <= 10)
            score -= 15;
        if (humanRow != null)
            for (CardGameManager.GameCard c : humanRow)
                if (c != null && c.getValue() == card.getValue())
                    score -= 5;
        return score;
    }

    /**
     * The card's worth, which CardValueResolver keeps in initialPoints for every card in play.
     */
    private static int worth(CardGameManager.GameCard card) {
        return card.getInitialPoints();
    }

    /**
     * The first row of the table that holds a card, or null.
     */
    private static CardGameManager.GameCard[] currentRow(CardGameManager.CardTable table) {
        if (table == null)
            return null;
        for (byte r = 1; r <= 6; r++) {
            CardGameManager.GameCard[] row = table.getRow(r);
            if (row != null)
                for (CardGameManager.GameCard card : row)
                    if (card != null)
                        return row;
        }
        return null;
    }
}
