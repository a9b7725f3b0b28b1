package it.dt.scopaconaccuso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import it.dt.scopaconaccuso.ui.fragment.BoardGameFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.BoardScale;
import unnamed.CardGameManager;
import unnamed.CardGameManager.GameCard;
import unnamed.GoogleGameManager;
import unnamed.LeaderboardsClient;
import unnamed.LeaderboardScore;

/** A single-player match against the computer, played through the screen from MainActivity's start to its end. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerMatchTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    CardGameManager game;
    CardGameManager.StateGame state;

    @Before
    public void fastestGameToElevenWithAllScoringRules() throws Exception {
        // Frames come one frame delay apart, so that the animations advance with the clock.
        ShadowChoreographer.setPaused(true);
        SettingsActivity.speedGame = 100;
        SettingsActivity.scoreType = 11;
        SettingsActivity.napola = SettingsActivity.tenBeautiful = SettingsActivity.carteScoperteUltimoTurno = true;
        // The leaderboard stand-in keeps its scores for the process (a match that ends submits its own)
        Field scores = LeaderboardsClient.class.getDeclaredField("bestScores");
        scores.setAccessible(true);
        ((Map<?, ?>) scores.get(null)).clear();
    }

    @After
    public void signOut() {
        GoogleSignIn.setAccount(null);
        FirebaseAuth.getInstance().signOut();
        GoogleGameManager.instance = null;
        CustomApplication.mainActivity = null;
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = CardGameManager.getInstance();
        state = game.getStateGame();
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Where every card lies, with the counters of the match. */
    String snapshot() {
        StringBuilder text = new StringBuilder();
        for (GameCard card : state.getCards())
            text.append(card.getHolder()).append(card.isInPlay()).append(card.isScopa()).append(',');
        for (String key : new String[]{"progressivo_carta", "giocatore_di_turno", "giocatore_mazziere", "scope_utente", "scope_avversario",
                "accusi_utente", "accusi_avversario", "score_score_user", "score_score_android"})
            text.append(state.getInt(key)).append(',');
        return text.toString();
    }

    /** The human's clickable cards of the row in play (index 1..6 of it in row[0]); a card with several captures first. */
    List<View> tappable(BoardGameFragment board, int[] row) {
        List<View> cards = new ArrayList<>();
        for (int r = 0; r < 6 && !board.isBusy(); r++)
            for (BoardGameFragment.CardView view : board.opponentCards[r])
                if (view != null && view.isClickable()) {
                    row[0] = r + 1;
                    GameCard card = game.topTable.findCard(view.getSeed(), view.getSymbol());
                    cards.add(game.getPile().findCombinations(card).size() > 1 ? 0 : cards.size(), view);
                }
        return cards;
    }

    /** The computer's cards in play lie face up on the board only from their accuso, or in the last turn with that rule. */
    void computerCardsShownAsTheRulesSay() {
        for (byte r = 1; r <= 6; r++)
            for (GameCard card : game.bottomTable.getRow(r))
                if (card != null && card.isInPlay()) {
                    int slot = card.getPositionInGroup() - 1;
                    View view = activity.board.userCards[r - 1][slot];
                    boolean faceUp = view.getX() == BoardScale.getX(7, slot) && view.getY() == BoardScale.getY(7, slot);
                    assertEquals(state.getInt("progressivo_carta") >= 30 || card.isSelected() && r <= state.getTurnNumber(), faceUp);
                }
    }

    /** The saved match, as onPause keeps it, is dealt again from a fixed seed with the human dealing: the first hand is always the same. */
    void restartFromSeed(long seed) throws Exception {
        controller.pause().stop().destroy();
        SharedPreferences saved = activity.getSharedPreferences("partitaInCorsoKey", 0);
        saved.edit().putString("strings", new JSONObject(saved.getString("strings", "")).put("seed_carte", "" + seed).toString())
                .putString("ints", new JSONObject(saved.getString("ints", "")).put("giocatore_mazziere", 1).toString()).commit();
        start();
    }

    /** The match info (code 45) counts the cards not dealt yet (the human holds the given row) and the scope and accusi made. */
    void assertMatchInfo(int humanRow) {
        activity.board.getView().findViewById(R.id.infoPartitaIncorsoCustomButton).performClick();
        assertEquals(activity.getString(R.string.main_info_partita_messaggio, 36 - 6 * humanRow,
                state.getInt("scope_utente") - state.getInt("accusi_utente"), state.getInt("scope_avversario") - state.getInt("accusi_avversario"),
                state.getInt("accusi_utente"), state.getInt("accusi_avversario")), shadowOf(activity.infoDialog).getMessage().toString());
        activity.infoDialog.dismiss();
    }

    String text(String id) {
        return ((TextView) activity.summary.getView().findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))).getText().toString().trim();
    }

    Long leaderboardScore(int id) {
        Object score = LeaderboardsClient.getClient(activity, null).loadCurrentPlayerLeaderboardScore(activity.getString(id), 2, 0).getResult().get();
        return score == null ? null : ((LeaderboardScore) score).getRawScore();
    }

    /**
     * Signed in, the human taps a card of its row whenever the board waits for one (a card with several captures
     * first, and the last capture offered is chosen), continues after each hand until the match ends at 11 as won,
     * lost or cappotto, and starts a new one. On the way: the match info, and the activity created again mid-hand
     * and after the end; the result goes to the leaderboards once.
     */
    @Test
    public void aMatchIsPlayedThroughTheScreenToItsEndAndANewOneStarts() throws Exception {
        // Destroyed while it deals, the match comes back with a first hand holding a choice among captures and
        // accusi on both sides, the computer leading
        start();
        restartFromSeed(38);
        idle(100);
        assertMatchInfo(1);
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertTrue(state.getFlag("op_napola") && state.getFlag("op_rebello") && state.getFlag("op_carte_scoperte_ultimo_turno"));
        boolean recreated = false;
        int choices = 0;
        for (int step = 0; step < 6000; step++) {
            idle(100);
            BoardGameFragment board = activity.board;
            int[] row = {0};
            List<View> cards = tappable(board, row);
            if (board.cardListDialog != null && board.cardListDialog.dialog != null && board.cardListDialog.dialog.isShowing()) {
                List<List<GameCard>> options = state.getTurn().getCaptureOptions();
                List<GameCard> chosen = new ArrayList<>(options.get(options.size() - 1));
                ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(board.cardListDialog.dialog).getView()).getChildAt(0);
                rows.getChildAt(options.size() - 1).performClick();
                choices++;
                for (GameCard card : chosen)
                    assertEquals(1, card.getHolder());
            } else if (activity.summary != null && activity.summary.getView() != null) {
                // Each side's counts make the hand's points, added to the previous total (but a cappotto)
                assertEquals(View.VISIBLE, activity.summary.getView().findViewById(R.id.napolaLinearLayout).getVisibility());
                for (String side : new String[]{"User", "Android"}) {
                    int points = 0;
                    for (String count : new String[]{"carte", "denari", "settebello", "rebello", "primiera", "napola", "scope"})
                        points += Integer.parseInt(text(count + side + "TextView"));
                    assertEquals(points, Integer.parseInt(text("punteggioUltimaManoGiocata" + side + "TextView")));
                    if (state.getInt("score_napola_user") < 10 && state.getInt("score_napola_android") < 10)
                        assertEquals(Integer.parseInt(text("precedentePunteggio" + side + "TextView")) + points, Integer.parseInt(text("punteggio" + side + "TextView")));
                }
                assertEquals(state.getInt("score_score_user") + "-" + state.getInt("score_score_android"), text("punteggioUserTextView") + "-" + text("punteggioAndroidTextView"));
                // The cards left on the table after the last card (player 2's turn) went to the last to capture
                byte last = -1;
                for (GameCard card : state.getCards())
                    if (card.getTrickNumber() == state.getInt("progressivo_prese") - 1)
                        last = card.getHolder();
                for (GameCard card : state.getTurn().getCaptureOptions().get(0))
                    assertTrue(state.getTurn().getCurrentPlayer() != 2 || card.getHolder() == last);
                if (state.isGameOver())
                    break;
                activity.summary.getView().findViewById(R.id.continueGameMultiplayerScoreSummaryCustomButton).performClick();
            } else if (!cards.isEmpty()) {
                // The board shows what CardGameManager holds
                assertEquals(game.getPile().size(), board.tableCardSet.getCount());
                computerCardsShownAsTheRulesSay();
                assertMatchInfo(row[0]);
                if (!recreated && state.getInt("progressivo_carta") > 6) {
                    String before = snapshot();
                    controller.pause().stop().destroy();
                    start();
                    assertEquals(before, snapshot());
                    recreated = true;
                } else
                    cards.get(0).performClick();
            }
        }
        assertTrue(recreated && choices > 0);
        int user = state.getInt("score_score_user"), computer = state.getInt("score_score_android");
        assertTrue(Math.max(user, computer) >= 11 && user != computer);
        boolean cappotto = Math.min(user, computer) == 0 && Math.max(user, computer) == 11
                || state.getInt("score_napola_user") == 10 || state.getInt("score_napola_android") == 10;
        assertEquals(activity.getString(cappotto ? R.string.cappotto_summary_score : user > computer ? R.string.winner_summary_score
                : R.string.lose_summary_score), text("headerHalfTextView"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(user > computer, preferences.getBoolean("leader_match_winner_leaderboard", false));
        Long submitted = user == 0 ? null : (long) user;
        assertEquals(submitted, leaderboardScore(R.string.leaderboard_score));
        assertEquals(submitted, leaderboardScore(R.string.leaderboard_leader));

        // Created again, the ended match shows its summary and is not counted twice
        controller.pause().stop().destroy();
        start();
        idle(500);
        assertEquals("" + user, text("punteggioUserTextView"));
        assertEquals(submitted, leaderboardScore(R.string.leaderboard_score));

        activity.summary.getView().findViewById(R.id.continuaScoreSummaryCustomButton).performClick();
        assertFalse(state.isGameOver());
        assertEquals(0, state.getInt("score_score_user") + state.getInt("score_score_android"));
        assertFalse(state.getFlag("update_data_statistics_leaderboard_end_game"));
        for (int step = 0; step < 200 && tappable(activity.board, new int[1]).isEmpty(); step++)
            idle(100);
        assertFalse(tappable(activity.board, new int[1]).isEmpty());
    }
}
