package it.dt.scopaconaccuso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import it.dt.scopaconaccuso.ui.fragment.BoardGameFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.BoardScale;
import unnamed.CardGameManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The program starts as Android starts it (CustomApplication, then MainActivity) and deals: the human's three
     * cards lie face up in their row, four cards on the table, and the computer's three backs above.
     */
    @Test
    public void theStartDealsAHandOnTheBoard() {
        // Frames come one frame delay apart, so that the animations advance with the clock.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardGameFragment board = activity.board;
        for (int i = 0; i < 400 && !isDealt(board); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertTrue(isDealt(board));
        CardGameManager.GameCard[] humanRow = CardGameManager.getInstance().getTable((byte) 1).getRow((byte) 1);
        for (int i = 0; i < 3; i++) {
            assertEquals(humanRow[i].getSuit(), board.opponentCards[0][i].getSeed());
            assertEquals(humanRow[i].getValue(), board.opponentCards[0][i].getSymbol());
        }
    }

    private static boolean isDealt(BoardGameFragment board) {
        if (board.tableCardSet.getCount() != 4)
            return false;
        for (int i = 0; i < 3; i++) {
            BoardGameFragment.CardView card = board.opponentCards[0][i];
            if (card == null || card.getVisibility() != View.VISIBLE || card.getX() != BoardScale.getX(2, i) || card.getY() != BoardScale.getY(2, i)
                    || board.userPlaceholders[i].getVisibility() != View.VISIBLE)
                return false;
        }
        return true;
    }
}
