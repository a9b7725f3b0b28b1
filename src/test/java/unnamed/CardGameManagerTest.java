/*
 * Drives single-player deals through the CardGameManager singleton and checks captures, scopa,
 * accuso, the computer's move, scoring and restore from JSON. Cards are set by hand on the board
 * pile and on each player's table. Each test gets fresh singletons from fresh() and a started
 * deal. Helpers then clear the table and place named cards, written as value then suit letter,
 * such as "10c". Assertions read the shared StateGame through its string-keyed ints and flags, so
 * game and state must always belong together.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CardGameManager.GameCard;

/**
 * The rules of a single-player deal, through CardGameManager: captures and the choice among several, scopa, the ace
 * that takes all, accuso, the computer's play, a whole deal, the score of a hand, the end of a match and the restore.
 */
@RunWith(RobolectricTestRunner.class)
public class CardGameManagerTest {

    static final String SUITS = "dbcs"; // the order of StateGame's cards: 100, 98, 99, 115
    /**
     * game and state are reassigned together in setUp and in the restore test, since state is the
     * StateGame of that game.
     */
    CardGameManager game;
    CardGameManager.StateGame state;

    @Before
    public void setUp() {
        game = fresh();
        state = game.getStateGame();
        // Starts the deal with every boolean option off. Tests switch options on afterwards
        // through state flags.
        game.startSinglePlayerGame(11, false, false, false, false, false, "");
    }

    static CardGameManager fresh() {
        // Every singleton is cleared before getInstance; otherwise the state left by the previous
        // test would carry over.
        CardGameManager.instance = null;
        CardGameManager.StateGame.instance = null;
        CardGameManager.TurnState.instance = null;
        CardGameManager.CardPile.instance = null;
        return CardGameManager.getInstance();
    }

    GameCard card(char suit, int value) {
        // Cards are indexed suit by suit, ten per suit. The 5 of 'c' is 2 * 10 + 5 - 1 = 24.
        return state.getCards()[SUITS.indexOf(suit) * 10 + value - 1];
    }

    /** Empties board and hands: the cards given afterwards are all that is in play. */
    void clearTable() {
        game.getPile().clear();
        game.topTable.clearCells();
        game.bottomTable.clearCells();
    }

    void onBoard(String cards) {
        for (String c : cards.split(" ")) {
            // The last character is the suit and the rest is the value, so two-digit values such
            // as "10b" parse too.
            GameCard card = card(c.charAt(c.length() - 1), Integer.parseInt(c.substring(0, c.length() - 1)));
            card.setInPlay(true);
            game.getPile().addCard(card);
        }
    }

    /** Puts the cards in the first row of the player's table (1 human, 0 computer), or in the given row. */
    void inRow(int player, int row, String cards) {
        // Positions within the row count from 1.
        byte pos = 1;
        for (String c : cards.split(" ")) {
            GameCard card = card(c.charAt(c.length() - 1), Integer.parseInt(c.substring(0, c.length() - 1)));
            card.setOwner((byte) player);
            card.setHolder((byte) player);
            card.setInPlay(true);
            card.setGroup((byte) row);
            card.setPositionInGroup(pos++);
            game.getTable((byte) player).placeCard(card);
        }
    }

    /** Plays until progressivo_carta reaches cards or the deal is over; the human plays the first card of its row. */
    int playUntil(int cards) {
        int steps = 0;
        // The 200-step cap stops the loop even if the deal stalls. A returned count under 200
        // means the loop ended by itself.
        while (state.getInt("progressivo_carta") < cards && !state.isDeckEmpty() && steps++ < 200) {
            // When advanceTurn returns false on the human's turn, the helper plays for the human.
            if (!game.advanceTurn(false, true) && state.getInt("giocatore_di_turno") == 1) {
                GameCard first = firstInRow(game.topTable);
                game.selectCard(first.getSuit(), first.getValue(), 0);
            }
        }
        return steps;
    }

    static GameCard firstInRow(CardGameManager.CardTable table) {
        for (byte r = 1; r <= 6; r++)
            for (GameCard c : table.getRow(r))
                if (c != null)
                    return c;
        // Null when no row from 1 to 6 holds a card.
        return null;
    }

    // ---- captures -----------------------------------------------------------------------------------------------

    @Test
    public void equalCardIsTakenBeforeASumAndSeveralEqualCardsWaitForTheChoice() {
        clearTable();
        onBoard("3c 4s 7b");
        inRow(1, 1, "7d 5d 2s");
        // 7b equals the played 7, so it is taken even though 3c and 4s also sum to 7. The board
        // drops from 3 cards to 2, and one card counts as played.
        game.selectCard((byte) 'd', (byte) 7, -1);
        assertEquals(1, (int) card('b', 7).getHolder());
        assertEquals(2, game.getPile().size());
        assertEquals(1, (int) state.getInt("progressivo_carta"));

        clearTable();
        onBoard("5b 5c 2s");
        inRow(1, 2, "5d");
        // Two 5s could be taken, so the play stops with two options. The card stays on the table
        // and the played count stays at 1.
        game.selectCard((byte) 'd', (byte) 5, -1);
        assertEquals(2, state.getTurn().getCaptureOptions().size());
        assertEquals(1, (int) state.getInt("progressivo_carta"));
        assertNotNull(game.topTable.findCard((byte) 'd', (byte) 5));

        // Choice 1 takes 5c, while 5b keeps holder 2 and the played count moves on to 2.
        game.selectCard((byte) 'd', (byte) 5, 1);
        assertEquals(1, (int) card('c', 5).getHolder());
        assertEquals(2, (int) card('b', 5).getHolder());
        assertEquals(2, (int) state.getInt("progressivo_carta"));
    }

    @Test
    public void sumCaptureAndScopa() {
        clearTable();
        onBoard("2b 3c 6s");
        inRow(1, 1, "5d 6d 1s");
        // 2b and 3c sum to 5 and are taken, which leaves 6s alone on the board.
        game.selectCard((byte) 'd', (byte) 5, -1);
        assertEquals(1, (int) card('b', 2).getHolder());
        assertEquals(1, (int) card('c', 3).getHolder());
        assertEquals(0, (int) state.getInt("scope_utente"));

        // 6d takes the only card left, so both the card and the turn are marked as a scopa.
        game.selectCard((byte) 'd', (byte) 6, -1);
        assertTrue(card('d', 6).isScopa());
        assertTrue(state.getTurn().isScopaMade());
        assertEquals(1, (int) state.getInt("scope_utente"));

        // the last card of the deal never makes a scopa
        onBoard("1b");
        // With 35 already counted, this play is the last of the deal, so emptying the board adds
        // no scopa.
        state.putInt("progressivo_carta", 35);
        game.selectCard((byte) 's', (byte) 1, -1);
        assertEquals(1, (int) card('b', 1).getHolder());
        assertEquals(1, (int) state.getInt("scope_utente"));
    }

    @Test
    public void aceTakesAllIsNoScopaButSbarazzinoIs() {
        state.putFlag("op_asso_piglia_tutto", true);
        clearTable();
        onBoard("4b 6c");
        inRow(1, 1, "1d");
        // Under op_asso_piglia_tutto the ace takes the whole board but adds no scopa.
        game.selectCard((byte) 'd', (byte) 1, -1);
        assertEquals(0, game.getPile().size());
        assertEquals(0, (int) state.getInt("scope_utente"));

        state.putFlag("op_asso_piglia_tutto", false);
        state.putFlag("op_sbarazzino", true);
        onBoard("4s 6s");
        inRow(1, 2, "1c");
        // Under op_sbarazzino, the ace that empties the board counts as one scopa.
        game.selectCard((byte) 'c', (byte) 1, -1);
        assertEquals(0, game.getPile().size());
        assertEquals(1, (int) state.getInt("scope_utente"));
    }

    // ---- accuso -------------------------------------------------------------------------------------------------

    @Test
    public void accusoIsScoredOnceWhenTheRowIsPlayed() {
        clearTable();
        inRow(1, 1, "3d 3b 3c");
        state.putInt("giocatore_di_turno", 1);
        // The first call returns true and records 7 points for three equal cards. The second
        // returns false and plays, adding those points to both the scope and the accusi counts.
        assertTrue(game.advanceTurn(false, true));
        assertEquals(7, state.getTurn().getAccusoPoints());
        assertFalse(game.advanceTurn(false, true));
        assertEquals(7, (int) state.getInt("scope_utente"));
        assertEquals(7, (int) state.getInt("accusi_utente"));

        inRow(1, 2, "2d 2b 5c");
        inRow(1, 3, "1d 2s 4c");
        inRow(1, 4, "4d 4b 5s");
        // scoreRow gives a row's accuso value without playing the row or touching the counts.
        assertEquals(3, game.topTable.scoreRow(2));
        assertEquals(2, game.topTable.scoreRow(3));
        assertEquals(0, game.topTable.scoreRow(4));
    }

    // ---- the computer -------------------------------------------------------------------------------------------

    @Test
    public void computerCapturesTheBestCardsAndOtherwiseKeepsTheBoardSafe() {
        clearTable();
        state.putInt("giocatore_di_turno", 0);
        onBoard("7d 5b");
        inRow(0, 1, "2s 7c 4b");
        // 7c takes 7d, and the computer plays it instead of 2s or 4b.
        assertTrue(game.advanceTurn(false, true));
        assertEquals(0, (int) card('c', 7).getHolder());
        assertEquals(0, (int) card('d', 7).getHolder());

        clearTable();
        state.putInt("giocatore_di_turno", 0);
        onBoard("9b");
        inRow(0, 2, "1s 10c");
        // No card can capture 9b, so the computer lays 10c on the board (holder 2) and keeps its
        // ace in play.
        game.advanceTurn(false, true);
        assertEquals(2, (int) card('c', 10).getHolder());
        assertTrue(card('s', 1).isInPlay());
    }

    @Test
    public void aWholeDealPlaysToItsEnd() {
        // 37 is past the deal's last card, so only an empty deck or the cap ends the loop.
        assertTrue(playUntil(37) < 200);
        assertTrue(state.isDeckEmpty());
        for (GameCard c : state.getCards())
            assertTrue(c.getHolder() == 0 || c.getHolder() == 1);
        game.calculateScore();
        // After the count, all 40 cards sit in the two players' piles.
        assertEquals(40, game.getPlayerCards().size() + game.getOpponentCards().size());
    }

    // ---- score --------------------------------------------------------------------------------------------------

    void deal(int player, String cards) {
        for (String c : cards.split(" ")) {
            GameCard card = card(c.charAt(c.length() - 1), Integer.parseInt(c.substring(0, c.length() - 1)));
            card.setHolder((byte) player);
            card.setInPlay(false);
        }
    }

    /**
     * Gives the human 21 cards, including denari 1 to 7, and the computer 19, including 10d. The
     * scopa counts are set to 2 and 1.
     */
    void hand(boolean rebello, boolean napola) {
        state.putFlag("op_rebello", rebello);
        state.putFlag("op_napola", napola);
        // Cleared before each count, as every recount in these tests does.
        state.putFlag("score_calcolato", false);
        deal(1, "1d 2d 3d 4d 5d 6d 7d 1c 2c 3c 4c 5c 6c 7c 8c 9c 3b 4b 5b 6b 7b");
        deal(0, "8d 9d 10d 10c 1b 2b 8b 9b 10b 1s 2s 3s 4s 5s 6s 7s 8s 9s 10s");
        state.putInt("scope_utente", 2);
        state.putInt("scope_avversario", 1);
        game.calculateScore();
    }

    @Test
    public void eachCountOfTheHand() {
        // With both options on, the human's 12 is cards 1, denari 1, seven beautiful 1, scope 2
        // and napola 7. The computer's 3 is ten beautiful 1, primiera 1 and scope 1.
        hand(true, true);
        assertTrue(state.getFlag("score_cards_user"));
        assertTrue(state.getFlag("score_denier_user"));
        assertTrue(state.getFlag("score_seven_beautiful_user"));
        assertTrue(state.getFlag("score_ten_beautiful_android"));
        assertTrue(state.getFlag("score_primiera_android")); // the human lacks spade
        assertEquals(2, (int) state.getInt("score_brooms_user"));
        assertEquals(1, (int) state.getInt("score_brooms_android"));
        assertEquals(7, (int) state.getInt("score_napola_user"));
        assertEquals(12, (int) state.getInt("score_ultimamano_user"));
        assertEquals(3, (int) state.getInt("score_ultimamano_android"));
        assertTrue(state.isGameOver());

        // Totals go back to 0 so that the second hand is judged on its own points.
        state.putInt("score_score_user", 0);
        state.putInt("score_score_android", 0);
        hand(false, false);
        // Without rebello and napola the same cards give 5 and 2, so the ten's point and the
        // napola's 7 come only from those options.
        assertEquals(5, (int) state.getInt("score_ultimamano_user"));
        assertEquals(2, (int) state.getInt("score_ultimamano_android"));
        assertFalse(state.isGameOver());
    }

    @Test
    public void aTieAtTheTargetPlaysOnAndCappottoTakesTheTarget() {
        state.putInt("score_score_user", 4);
        state.putInt("score_score_android", 7);
        hand(false, false);
        // 4 + 5 and 7 + 2 both reach 9.
        assertEquals(9, (int) state.getInt("score_score_user"));
        assertEquals(9, (int) state.getInt("score_score_android"));
        // Both players stand at the target of 9, so the match goes on.
        state.putInt("op_punteggio_fine_partita", 9);
        state.putFlag("score_calcolato", false);
        state.putInt("score_score_user", 4);
        state.putInt("score_score_android", 7);
        game.calculateScore();
        assertFalse(state.isGameOver());

        state.putFlag("score_calcolato", false);
        // 8d, 9d and 10d move to the human and 1c to the computer. The count then puts the human
        // at 9, the target, and the computer at 0, which ends the match.
        deal(1, "8d 9d 10d");
        deal(0, "1c");
        game.calculateScore();
        assertEquals(9, (int) state.getInt("score_score_user"));
        assertEquals(0, (int) state.getInt("score_score_android"));
        assertTrue(state.isGameOver());
    }

    // ---- restore ------------------------------------------------------------------------------------------------

    static String reversed(String json) throws Exception {
        // Rebuilds the object with its keys added in reverse order, so restore gets records in an
        // order other than the one they were written in.
        JSONObject in = new JSONObject(json);
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = in.keys(); it.hasNext(); )
            keys.add(0, it.next());
        JSONObject out = new JSONObject();
        for (String k : keys)
            out.put(k, in.get(k));
        return out.toString();
    }

    @Test
    public void aDealInProgressIsRestoredFromItsJson() throws Exception {
        playUntil(17);
        byte[] holders = new byte[40];
        for (int i = 0; i < 40; i++)
            holders[i] = state.getCards()[i].getHolder();
        // Both scopa counts are packed into one number: 3 and 2 give 203, which stays distinct
        // while the human's count is below 100.
        int scope = state.getInt("scope_utente") + 100 * state.getInt("scope_avversario");
        String top = reversed(state.toJsonTopRecords()), bottom = reversed(state.toJsonBottomRecords());
        String strings = state.toJsonStrings(), flags = state.toJsonFlags(), ints = state.toJsonInts();

        // New singletons, so everything checked after the restore comes from the JSON alone.
        game = fresh();
        state = game.getStateGame();
        game.restoreGameState(top, bottom, strings, flags, ints);
        assertEquals(17, (int) state.getInt("progressivo_carta"));
        for (int i = 0; i < 40; i++)
            assertEquals("card " + i, holders[i], state.getCards()[i].getHolder());
        assertEquals(scope, state.getInt("scope_utente") + 100 * state.getInt("scope_avversario"));
    }
}
