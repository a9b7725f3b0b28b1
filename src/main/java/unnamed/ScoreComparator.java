package unnamed;

import java.util.Comparator;

/**
 * Orders cards by value ascending, as countNapola reads the denari: 1, 2, 3, ...
 */
public class ScoreComparator implements Comparator<CardGameManager.GameCard> {
    @Override
    public int compare(CardGameManager.GameCard card1, CardGameManager.GameCard card2) {
        return card1.getValue() - card2.getValue();
    }
}
