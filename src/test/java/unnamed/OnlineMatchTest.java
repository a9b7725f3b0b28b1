package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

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

    private final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int otherPhoneMessages = 0;

    /** The server's initial data (earlier tests empty the database). Real view animations: a deal that ends the match
     *  (a cappotto) shows the blinking result, which Robolectric's stand-in animations would replay forever. */
    @Before
    public void serverStarts() {
        ShadowView.setUseRealViewAnimations(true);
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
        ShadowView.setUseRealViewAnimations(false);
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

    /** The first card in the row of the turn of player 0 (the other phone) or 1 (the human). */
    private static CardGameManager.GameCard firstCard(int player) {
        CardGameManager.GameCard card = null;
        for (CardGameManager.GameCard c : CardGameManager.getInstance().getTable((byte) player).getRow((byte) row()))
            card = card == null ? c : card;
        return card;
    }

    private static int row() {
        return state().getTurnNumber() + (state().getCardsToDeal() == 0 ? 0 : 1);
    }

    /** The other phone plays the first card of its row, as its MainActivity sends it. */
    private CardGameManager.GameCard otherPhonePlays(String id) {
        CardGameManager.GameCard card = firstCard(0);
        database.getReference(GAMES + id + "/message").setValue("1*" + otherPhoneMessages++ + "*Luigi*" + (state().getInt("progressivo_carta") + 1)
                + "=b*" + card.getValue() + ";" + card.getSuit() + ";0;" + (CardGameManager.getInstance().getTable((byte) 0).scoreRow(row()) > 0));
        idle();
        return card;
    }

    /** The online deal is on the board. */
    private boolean dealt() {
        return GoogleGameManager.getInstance().hasPendingMove && !((CustomApplication) activity.getApplication()).isSmazzataMasterTimerRunning()
                && !activity.board.isBusy();
    }

    /** The deal comes from the seed, or from one of the next when a deal had to be redone (three tens on the board). */
    private static void assertDealtFrom(long seed) {
        long dealt = Long.parseLong(state().getString("seed_carte_multiplayer"));
        assertTrue(dealt - seed >= 0 && dealt - seed < 3);
    }

    private boolean humanToPlay() {
        return dealt() && state().getInt("giocatore_di_turno") == 1;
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
        assertDealtFrom(new Random((Long) database.get(GAMES + id + "/time")).nextLong());
        assertEquals(1, (int) state().getInt("giocatore_mazziere"));
        assertEquals("luigi88", GoogleGameManager.getInstance().getParticipantForTablePosition((byte) 0).getDisplayName());

        // The other phone leads; its card reaches this board
        CardGameManager.GameCard played = otherPhonePlays(id);
        waitFor(this::humanToPlay, 10000);
        assertEquals(1, (int) state().getInt("progressivo_carta"));
        assertNull(CardGameManager.getInstance().getTable((byte) 0).findCard(played.getSuit(), played.getValue()));

        // The human's card goes out as a message with its sequence number
        CardGameManager.GameCard mine = firstCard(1);
        humanPlays();
        String message = (String) database.get(GAMES + id + "/message");
        assertTrue(message, message.matches("0\\*0\\*Giocatore\\*2=b\\*" + mine.getValue() + ";" + mine.getSuit() + ";-?\\d;(true|false)"));
        assertEquals(2, (int) state().getInt("progressivo_carta"));
    }

    @Test
    public void theOtherPhonesFirstCardWaitsForThisDeal() {
        String id = openRandomTable();
        // With this time the other phone, which deals at once, leads the 10 of denari
        database.getReference(GAMES + id + "/time").setValue(1234567L);
        otherPhoneJoins(id);
        database.getReference(GAMES + id + "/message").setValue("1*0*Luigi*1=b*10;100;0;false");
        idle();
        assertFalse(dealt());
        // This phone deals after its countdown and plays the card then; the match goes on
        waitFor(this::humanToPlay, 15000);
        assertDealtFrom(new Random(1234567L).nextLong());
        assertEquals(1, (int) state().getInt("progressivo_carta"));
        assertNull(CardGameManager.getInstance().getTable((byte) 0).findCard((byte) 100, (byte) 10));
        humanPlays();
        assertTrue(((String) database.get(GAMES + id + "/message")).startsWith("0*0*Giocatore*2=b*"));
    }

    @Test
    public void joiningAWaitingTableFillsIt() {
        // The other phone opened a Napola e Rebello table and sits in its room
        String id = "-Luigi";
        database.getReference(GAMES + id).setValue(Map.of("time", 1234567L, "typeMatch", "Napola e Rebello", "info", "Luigi_luigi88_1",
                "readyToPlay", 0, "message", "none", "player1", "Luigi_luigi88_1_31_5", "player1Bis", "200000000000000000002"));
        database.getReference(MATCHMAKERS[1]).setValue("1_scopaconaccuso_" + id + "_scopaconaccuso_luigi88");
        start(null);
        shadowOf(activity).clickMenuItem(R.id.menuPartitaCasuale);
        signInAnswers();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        // Two seated: the table is full, so the next search opens a new one
        assertEquals(GoogleGameManager.NONE, database.get(MATCHMAKERS[1]));
        assertEquals("Luigi_luigi88_1_scopaconaccuso_Giocatore_Giocatore_1", database.get(GAMES + id + "/info"));
        // Second in the room, this phone deals at once; the other phone is the dealer, so the human leads
        waitFor(this::humanToPlay, 10000);
        assertEquals("Giocatore_Giocatore_1_31_0", database.get(GAMES + id + "/player2"));
        assertEquals(0, (int) state().getInt("giocatore_mazziere"));
        assertTrue(state().getFlag("op_napola"));
        assertEquals(Long.toString(new Random(1234567L).nextLong()), state().getString("seed_carte_multiplayer"));
    }

    /** A random match under way: this phone opened the table, the other phone joined, the deal is on the board. */
    private String matchUnderWay() {
        String id = openRandomTable();
        // A fixed time, so that the deals both phones draw from it are the same at every run
        database.getReference(GAMES + id + "/time").setValue(1234567L);
        otherPhoneJoins(id);
        waitFor(this::dealt, 15000);
        return id;
    }

    /** The human taps the first card of the row and, when it can take in several ways, the first capture. */
    private void humanPlays() {
        CardGameManager.GameCard card = firstCard(1);
        activity.board.onClick(activity.board.getCardView(card.getSuit(), card.getValue()));
        idleFor(1000);
        PreseListDialog captures = activity.board.cardListDialog;
        if (captures != null && captures.dialog != null)
            ((ViewGroup) ((ViewGroup) shadowOf(captures.dialog).getView()).getChildAt(0)).getChildAt(0).performClick();
        idle();
    }

    /** Each side plays the first card of its row in turn until the summary shows. */
    private void playTheDeal(String id) {
        for (int card = state().getInt("progressivo_carta"); card < 36; card++) {
            int played = card;
            waitFor(() -> dealt() && state().getInt("progressivo_carta") == played, 10000);
            if (state().getInt("giocatore_di_turno") == 0)
                otherPhonePlays(id);
            else
                humanPlays();
            idle();
        }
        waitFor(() -> activity.summary != null, 10000);
    }

    @Test
    public void afterADealBothPhonesGetReadyForTheNext() {
        String id = matchUnderWay();
        playTheDeal(id);
        assertEquals(1, (int) state().getInt("contatore_smazzate_multiplayer"));
        // At the 34th card the room's ready count went back to 0; the summary waits for both phones
        assertEquals(0L, database.get(GAMES + id + "/readyToPlay"));
        activity.onButtonClick(39);
        idleFor(61000);
        assertEquals(1L, database.get(GAMES + id + "/readyToPlay"));
        // The other phone is ready too: the deal passes to it and this phone deals at once
        database.getReference(GAMES + id + "/readyToPlay").setValue(2);
        waitFor(this::humanToPlay, 10000);
        assertNull(activity.summary);
        assertEquals(0, (int) state().getInt("giocatore_mazziere"));
        assertEquals(0, (int) state().getInt("progressivo_carta"));
        // with the second seed of the game's time
        Random seeds = new Random((Long) database.get(GAMES + id + "/time"));
        seeds.nextLong();
        assertDealtFrom(seeds.nextLong());
    }

    @Test
    public void leavingForANewMatchRemovesTheRoom() {
        String id = matchUnderWay();
        shadowOf(activity).clickMenuItem(R.id.menuNuovaPartita);
        idle();
        assertNull(database.get(GAMES + id));
        assertFalse(CardGameManager.getInstance().isMultiplayer());
    }

    @Test
    public void theOtherPhoneLeavingEndsTheMatch() {
        String id = matchUnderWay();
        // Last one online, the other phone's abandon removes the room
        database.getReference(GAMES + id).removeValue();
        idle();
        assertTrue(ShadowToast.showedToast("Luigi ha lasciato la partita."));
        assertFalse(CardGameManager.getInstance().isMultiplayer());
    }

    /** On a 5.4" screen the final summary keeps its end-of-match row while the next-deal countdown ticks. */
    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    public void anOnlineMatchEndsOnItsFinalSummary() {
        String id = matchUnderWay();
        state().putInt("score_score_user", 21);
        playTheDeal(id);
        idleFor(2000);
        View summary = activity.summary.getView();
        assertTrue(summary.findViewById(R.id.headerHalfTextView).isShown());
        assertEquals(activity.getString(R.string.winner_summary_score), ((TextView) summary.findViewById(R.id.headerHalfTextView)).getText().toString());
        // against the other phone's player, not the computer
        assertEquals("Luigi ", ((TextView) summary.findViewById(R.id.nameOpponentTextViewSummaryScore)).getText().toString());
        assertFalse(summary.findViewById(R.id.continueGameMultiplayerScoreSummaryCustomButton).isShown());
        assertTrue(summary.findViewById(R.id.shareScoreSummaryCustomButton).isShown());
        assertTrue(summary.findViewById(R.id.chiudiScoreSummaryCustomButton).isShown());
        summary.findViewById(R.id.shareScoreSummaryCustomButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Chiudi leaves the room for a new match against the computer
        summary.findViewById(R.id.chiudiScoreSummaryCustomButton).performClick();
        idle();
        assertNull(database.get(GAMES + id));
        assertFalse(CardGameManager.getInstance().isMultiplayer());
        assertNull(activity.summary);
        assertFalse(state().isGameOver());
    }

    @Test
    public void theOtherPhoneLeavingAtTheMatchEndLeavesThisPhonesNextGameAlone() {
        String id = matchUnderWay();
        // The human has reached the target: this deal ends the match
        state().putInt("score_score_user", 21);
        playTheDeal(id);
        assertTrue(state().isGameOver());
        // The other phone leaves from its summary first; this one goes back to its own game, which its summary's countdown leaves alone
        database.getReference(GAMES + id).removeValue();
        idle();
        assertFalse(CardGameManager.getInstance().isMultiplayer());
        String deal = state().getString("seed_carte");
        idleFor(61000);
        assertEquals(deal, state().getString("seed_carte"));
    }

    @Test
    public void aMessageOutOfSequenceEndsTheMatch() {
        String id = matchUnderWay();
        otherPhoneMessages = 1;
        otherPhonePlays(id);
        assertNull(database.get(GAMES + id));
        assertFalse(CardGameManager.getInstance().isMultiplayer());
    }

    @Test
    public void aFriendIsInvitedAndTheRoomStartsWhenHeSits() throws Exception {
        List<String> notifications = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            notifications.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        System.setProperty("scopaconaccuso.notifications.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            start(null);
            shadowOf(activity).clickMenuItem(R.id.menuAccedi);
            signInAnswers();
            String id = inviteLuigi();
            assertEquals("Giocatore_Giocatore_1", database.get(GAMES + id + "/info"));
            assertEquals(2L, database.get(GAMES + id + "/invitedPlayers"));
            assertEquals("Asso con Napola e Rebello", database.get(GAMES + id + "/typeMatch"));
            for (int i = 0; i < 100 && notifications.isEmpty(); i++)
                Thread.sleep(50);
            JSONObject invite = new JSONObject(notifications.get(0)).getJSONObject("message");
            assertEquals("scopaConAccusoluigi88", invite.getString("topic"));
            assertEquals(id, invite.getJSONObject("data").getString("idGame"));
            assertEquals("4", invite.getJSONObject("data").getString("variantGame"));

            // Luigi declines: his phone removes the two-player room, and the human is told
            database.getReference(GAMES + id).removeValue();
            idle();
            assertTrue(activity.isPopupShowing(7));

            // Invited again, Luigi accepts: his phone sits in the room and the match starts
            id = inviteLuigi();
            database.getReference(GAMES + id + "/info").setValue("Giocatore_Giocatore_1_scopaconaccuso_Luigi_luigi88_1");
            database.getReference(GAMES + id + "/player2").setValue("Luigi_luigi88_1_31_5");
            idle();
            waitFor(this::dealt, 15000);
            assertTrue(state().getFlag("op_asso_piglia_tutto"));
            assertEquals(1, (int) state().getInt("giocatore_mazziere"));
        } finally {
            System.clearProperty("scopaconaccuso.notifications.url");
            server.stop(0);
        }
    }

    /** Luigi was online in the last hour; the human picks a variant, then him. */
    private String inviteLuigi() {
        database.getReference(GoogleGameManager.FIREBASE_REFERENCE_ONLINE_USERS + "/luigi88")
                .setValue(Map.of("displayName", "Luigi", "time", System.currentTimeMillis()));
        shadowOf(activity).clickMenuItem(R.id.menuInvitaAmici);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(friends).clickOnItem(0);
        friends.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return GoogleGameManager.getInstance().idGameMultiplayerString;
    }

    /** Luigi's room as his createRoom writes it, and his invite, which opens the app; the invite asks for sign-in. */
    private String inviteArrives(String info) {
        String id = "-LuigiRoom";
        database.getReference(GAMES + id).setValue(Map.of("time", 7654321L, "typeMatch", "Sbarazzino", "info", info, "readyToPlay", 0,
                "invitedPlayers", 2, "message", "none", "player1", "Luigi_luigi88_1_31_5", "player1Bis", "200000000000000000002"));
        start(new Intent(Intent.ACTION_MAIN).putExtra("idGame", id).putExtra("variantGame", "5").putExtra("displayNamePlayer", "luigi88"));
        signInAnswers();
        return id;
    }

    @Test
    public void anInviteIsDeclinedOrAccepted() {
        // Declined: the two-player room goes
        String id = inviteArrives("Luigi_luigi88_1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(database.get(GAMES + id));

        // Invited again and accepted: this phone sits, and Luigi, who created the room, deals
        database.getReference(GAMES + "-Again").setValue(Map.of("time", 7654321L, "typeMatch", "Sbarazzino", "info", "Luigi_luigi88_1",
                "readyToPlay", 0, "invitedPlayers", 2, "message", "none", "player1", "Luigi_luigi88_1_31_5"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("idGame", "-Again").putExtra("variantGame", "5").putExtra("displayNamePlayer", "luigi88"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Luigi_luigi88_1_scopaconaccuso_Giocatore_Giocatore_1", database.get(GAMES + "-Again/info"));
        waitFor(this::humanToPlay, 10000);
        assertTrue(state().getFlag("op_sbarazzino"));
        assertEquals(Long.toString(new Random(7654321L).nextLong()), state().getString("seed_carte_multiplayer"));
    }

    @Test
    public void aFullRoomIsNotEntered() {
        String id = inviteArrives("Luigi_luigi88_1_scopaconaccuso_Mario_mario77_1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isPopupShowing(0), 30000);
        assertEquals("Luigi_luigi88_1_scopaconaccuso_Mario_mario77_1", database.get(GAMES + id + "/info"));
    }

    @Test
    public void theTurnTimerPlaysForTheHumanTwelveTimesInARowAtMost() {
        String id = matchUnderWay();
        for (int pick = 0; pick < 12; pick++) {
            otherPhonePlays(id);
            waitFor(this::humanToPlay, 10000);
            // No tap: after ten seconds the first card of the row is played, and sent
            String sent = "0*" + pick + "*Giocatore*" + (state().getInt("progressivo_carta") + 1) + "=b*" + firstCard(1).getValue() + ";" + firstCard(1).getSuit() + ";";
            waitFor(() -> ((String) database.get(GAMES + id + "/message")).startsWith(sent), 12000);
        }
        otherPhonePlays(id);
        waitFor(() -> database.get(GAMES + id) == null, 25000);
        assertFalse(CardGameManager.getInstance().isMultiplayer());
    }

    @Test
    public void aMatchStandingStillForTwoMinutesEnds() {
        String id = matchUnderWay();
        playTheDeal(id);
        // The summary's countdown says this phone is ready; the other phone never does
        idleFor(61000);
        assertEquals(1L, database.get(GAMES + id + "/readyToPlay"));
        waitFor(() -> database.get(GAMES + id) == null, 60000);
        assertFalse(CardGameManager.getInstance().isMultiplayer());
    }
}
