package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Online play through MainActivity against a second phone, which the test plays by writing into the database
 * what that phone's code writes.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    private static final String GAMES = GoogleGameManager.FIREBASE_REFERENCE_GAMES + "/";
    private static final String[] MATCHMAKERS = {GoogleGameManager.FIREBASE_REFERENCE_CLASSICA, GoogleGameManager.FIREBASE_REFERENCE_NR,
            GoogleGameManager.FIREBASE_REFERENCE_ASSO, GoogleGameManager.FIREBASE_REFERENCE_ASSO_NR,
            GoogleGameManager.FIREBASE_REFERENCE_SBARAZZINO, GoogleGameManager.FIREBASE_REFERENCE_SBARAZZINO_NR};

    private final GameConfig database = GameConfig.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int otherPhoneMessages = 0;

    /** The server's initial data (earlier tests empty the database). */
    @Before
    public void serverStarts() {
        for (String matchmaker : MATCHMAKERS)
            database.getReference(matchmaker).setValue(GoogleGameManager.NONE);
    }

    @After
    public void cleanUp() {
        GoogleGameManager manager = GoogleGameManager.getInstance();
        manager.cancelGame(true);
        manager.removeListeners();
        controller.pause().stop().destroy();
        GoogleSignIn.setAccount(null);
        FirebaseAuth.getInstance().signOut();
        database.getReference("").removeValue();
        idleFor(100);
        ((CustomApplication) activity.getApplication()).stopAllTimers(true);
        GoogleGameManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The sign-in screen answers with the account (request 9001). */
    private void signInAnswers() {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    private static CardGameManager.StateGame state() {
        return CardGameManager.getInstance().getStateGame();
    }

    /** "Partita casuale": sign-in, the six tables, the chosen variant; the app opens a table and waits. */
    private String openRandomTable() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.menuPartitaCasuale);
        signInAnswers();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        return ((String) database.get(MATCHMAKERS[0])).split("_scopaconaccuso_")[1];
    }

    /** What the other phone writes when its search joins the table: matchmaker, its seat, its player info. */
    private void otherPhoneJoins(String id) {
        database.getReference(MATCHMAKERS[0]).setValue(GoogleGameManager.NONE);
        database.getReference(GAMES + id + "/info").setValue(database.get(GAMES + id + "/info") + "_scopaconaccuso_Luigi_luigi88_1");
        database.getReference(GAMES + id + "/player2").setValue("Luigi_luigi88_1_31_5");
        database.getReference(GAMES + id + "/player2Bis").setValue("200000000000000000002");
        idle();
    }

    /** The other phone plays the first card of its row, as its MainActivity sends it. */
    private CardGameManager.GameCard otherPhonePlays(String id) {
        CardGameManager.CardTable table = CardGameManager.getInstance().getTable((byte) 0);
        int row = state().getTurnNumber() + (state().getCardsToDeal() == 0 ? 0 : 1);
        CardGameManager.GameCard card = null;
        for (CardGameManager.GameCard c : table.getRow((byte) row))
            card = card == null ? c : card;
        database.getReference(GAMES + id + "/message").setValue("1*" + otherPhoneMessages++ + "*Luigi*" + (state().getInt("progressivo_carta") + 1)
                + "=b*" + card.getValue() + ";" + card.getSuit() + ";0;" + (table.scoreRow(row) > 0));
        idle();
        return card;
    }

    /** The online deal is on the board. */
    private boolean dealt() {
        return GoogleGameManager.getInstance().hasPendingMove && !((CustomApplication) activity.getApplication()).isSmazzataMasterTimerRunning()
                && !activity.board.isBusy();
    }

    private boolean humanToPlay() {
        return !activity.board.isBusy() && state().getInt("giocatore_di_turno") == 1 && CardGameManager.getInstance().getTable((byte) 1).getRow((byte) 1) != null;
    }

    @Test
    public void aRandomMatchIsPlayedWithTheOtherPhoneMoveByMove() {
        String id = openRandomTable();
        assertEquals("1_scopaconaccuso_" + id + "_scopaconaccuso_Giocatore", database.get(MATCHMAKERS[0]));
        assertEquals("Giocatore_Giocatore_1", database.get(GAMES + id + "/info"));

        // Another phone opens an Assopigliatutto table: the open tables show one waiting there and at this one's
        database.getReference(MATCHMAKERS[2]).setValue("1_scopaconaccuso_other_scopaconaccuso_Anna");
        idle();
        assertEquals(Arrays.asList("1 1", "3 1"), activity.waitList);

        otherPhoneJoins(id);
        // Both phones seed their deal from the game's time; this one, first in the room, deals after its countdown
        waitFor(this::dealt, 15000);
        long seed = new Random((Long) database.get(GAMES + id + "/time")).nextLong();
        assertTrue(Long.parseLong(state().getString2("seed_carte_multiplayer")) - seed < 3);
        assertEquals(1, (int) state().getInt("giocatore_mazziere"));
        assertEquals("luigi88", GoogleGameManager.getInstance().getPlayerByTablePosition((byte) 0).getDisplayName());

        // The other phone leads; its card reaches this board
        CardGameManager.GameCard played = otherPhonePlays(id);
        waitFor(this::humanToPlay, 10000);
        assertEquals(1, (int) state().getInt("progressivo_carta"));
        assertNull(CardGameManager.getInstance().getTable((byte) 0).findCard(played.getSuit(), played.getValue()));

        // The human's card goes out as a message with its sequence number
        CardGameManager.GameCard mine = CardGameManager.getInstance().getTable((byte) 1).getRow((byte) 1)[0];
        activity.board.onClick(activity.board.getCardView(mine.getSuit(), mine.getValue()));
        idleFor(1000);
        String message = (String) database.get(GAMES + id + "/message");
        assertTrue(message, message.matches("0\\*0\\*Giocatore\\*2=b\\*" + mine.getValue() + ";" + mine.getSuit() + ";-?\\d;(true|false)"));
        assertEquals(2, (int) state().getInt("progressivo_carta"));
    }
}
