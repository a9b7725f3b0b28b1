package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the captures a played card can make on the board. A board card of the same value must be taken by itself,
 * each such card being one option; only when there is none may a set of board cards whose values add up to the
 * played card be taken. Options with more cards, then with more denari, come first: the computer and the last card
 * of the deal take option 0.
 */
public class CombinationFinder {

    public CardGameManager.CardPile pile;

    public CombinationFinder(CardGameManager.CardPile pile) {
        this.pile = pile;
    }

    /**
     * Always a new mutable list, empty when nothing can be taken.
     */
    public List<List<CardGameManager.GameCard>> findCombinations(CardGameManager.GameCard played) {
        List<List<CardGameManager.GameCard>> result = new ArrayList<List<CardGameManager.GameCard>>();
        if (played == null || pile == null)
            return result;
        List<CardGameManager.GameCard> board = new ArrayList<CardGameManager.GameCard>(pile.getCards());

        for (CardGameManager.GameCard card : board) {
            if (card.getValue() == played.getValue()) {
                List<CardGameManager.GameCard> option = new ArrayList<CardGameManager.GameCard>(1);
                option.add(card);
                result.add(option);
            }
        }
        if (!result.isEmpty())
            return result;

        addSums(board, 0, played.getValue(), new ArrayList<CardGameManager.GameCard>(), result);
        Collections.sort(result, new Comparator<List<CardGameManager.GameCard>>() {
            @Override
            public int compare(List<CardGameManager.GameCard> a, List<CardGameManager.GameCard> b) {
                if (a.size() != b.size())
                    return b.size() - a.size();
                return countDenari(b) - countDenari(a);
            }
        });
        return result;
    }

    /**
     * Adds every set of board cards from index start on whose values add up to rest, in board order.
     */
    private static void addSums(List<CardGameManager.GameCard> board, int start, int rest,
                                List<CardGameManager.GameCard> chosen, List<List<CardGameManager.GameCard>> result) {
        for (int i = start; i < board.size(); i++) {
            CardGameManager.GameCard card = board.get(i);
            if (card.getValue() > rest)
                continue;
            chosen.add(card);
            if (card.getValue() == rest)
                result.add(new ArrayList<CardGameManager.GameCard>(chosen));
            else
                addSums(board, i + 1, rest - card.getValue(), chosen, result);
            chosen.remove(chosen.size() - 1);
        }
    }

    private static int countDenari(List<CardGameManager.GameCard> cards) {
        int count = 0;
        for (CardGameManager.GameCard card : cards)
            if (card.getSuit() == 100)
                count++;
        return count;
    }
}
