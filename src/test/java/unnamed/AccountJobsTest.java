/*
 * Robolectric tests that drive MainActivity through its account flows: each builds the activity,
 * taps a menu item, preference or dialog button, answers the sign-in request, drains the main
 * looper and then checks the manager's fields, the views, the preferences and the in-process
 * database, messaging and snapshot singletons. Results arrive as tasks posted to the main looper,
 * so every action is followed by idle() before anything is asserted. All of this state is
 * process-wide and survives between tests. cleanUp therefore resets it after each test and idles
 * once more so that the callbacks from the reset also run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.SettingsActivity;
import it.dt.scopaconaccuso.ui.StateSignGoogleDialogPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs as MainActivity starts them: sign-in and sign-out, profile, friends, leaderboards, saved games, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Topic that sign-in subscribes to and sign-out leaves; cleanUp also unsubscribes from it so
     * the next test starts outside it.
     */
    private static final String TOPIC = "scopaConAccusoGiocatore";

    /**
     * Runs after every test: signs out of both services, drops the manager and activity
     * references, disables the three managers, blanks the saved games and empties the database.
     */
    @After
    public void cleanUp() {
        GoogleSignIn.setAccount(null);
        FirebaseAuth.getInstance().signOut();
        // Cleared so that no later test reaches this test's manager through the static field.
        GoogleGameManager.instance = null;
        CustomApplication.mainActivity = null;
        AnalyticsTracker.getInstance().setEnabled(false);
        InterstitialManager.getInstance().setEnabled(false);
        SessionManager.getInstance().setEnabled(false);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC);
        // Committing empty bytes under each of the three names that levelChallengersAndStatistics
        // saves means a later sign-in loads nothing from them.
        for (String name : new String[]{"livelloDiGioco", "sfidanti", "statistics"})
            new SnapshotsClient().commitAndClose(new Snapshot(name, new byte[0]), null);
        // Removing the root reference empties the whole database, including presence entries and
        // game rooms.
        FirebaseDatabase.getInstance().getReference("").removeValue();
        idle();
    }

    /**
     * Runs the tasks now due on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        // setup() runs create, start and resume; idle then runs the callbacks those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The sign-in screen asked for (request 9001) returns; null data is a cancelled sign-in. */
    private static void answerSignIn(MainActivity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Fails if the activity started something else first, so each test also proves the sign-in
        // was requested before anything else.
        assertEquals(9001, request.requestCode);
        // Any non-null data counts as success, so an empty Intent is enough; null is answered as a
        // cancellation.
        shadowOf(activity).receiveResult(request.intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    private static MainActivity startSignedIn() {
        MainActivity activity = start();
        // A plain menu sign-in, with no pending action waiting behind it.
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        return activity;
    }

    /** A private field of a stand-in or manager, read where the program keeps no reader of it. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        return (Set<String>) field(FirebaseMessaging.getInstance(), "topics");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String userName(MainActivity activity) {
        // Trimmed text of the name view; the tests expect it to be empty whenever nobody is signed
        // in.
        return ((TextView) activity.findViewById(R.id.nameUserTextView)).getText().toString().trim();
    }

    private static int photoVisibility(MainActivity activity) {
        return activity.findViewById(R.id.photoUserProfileViewBoardGame).getVisibility();
    }

    @Test
    public void signInFromTheMenuAndSignOutFromTheSettings() throws Exception {
        MainActivity activity = start();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        assertFalse(manager.isSignedIn());
        // Signed out, the board shows no name.
        assertEquals("", userName(activity));

        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        assertTrue(manager.isSignedIn());
        // Both ids come from the answered sign-in: the Firebase uid is the player id with a prefix
        // in front.
        assertEquals("uid100000000000000000001", manager.firebaseUser.getUid());
        assertEquals("Giocatore", userName(activity));
        assertEquals(View.VISIBLE, photoVisibility(activity));
        assertEquals("100000000000000000001", manager.currentPlayerId);
        // Sign-in both subscribes to the topic and writes a presence time under the display name.
        assertTrue(topics().contains(TOPIC));
        assertNotNull(FirebaseDatabase.getInstance().get("aUtentiOnline/Giocatore/time"));

        // Sign-out is reached the way the settings screen reaches it, through its preference
        // dialog closing with a positive answer.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((StateSignGoogleDialogPreference) settings.findPreference("StateSignGoogle")).onDialogClosed(true);
        idle();
        assertFalse(manager.isSignedIn());
        // Sign-out drops the Firebase user, the name, the photo and the topic subscription
        // together.
        assertNull(manager.firebaseUser);
        assertEquals("", userName(activity));
        assertEquals(View.GONE, photoVisibility(activity));
        assertEquals("", manager.getDisplayName());
        assertFalse(topics().contains(TOPIC));
    }

    @Test
    public void silentSignInAtStartWithTheAccountOnTheDevice() {
        // An account already on the device before the activity starts.
        GoogleSignIn.setAccount(new GoogleSignInAccount("100000000000000000001", "Giocatore", Uri.parse("android.resource://x/1")));
        MainActivity activity = start();
        // Nothing was started for a result, so start signed in silently without showing the
        // sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Giocatore", userName(activity));
        assertTrue(GoogleGameManager.getInstance().isSignedInFirebase());
    }

    @Test
    public void actionsThatNeedSignInSignInFirstThenResume() {
        MainActivity activity = start();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        // The profile needs sign-in: the click asks for it first, and after a successful answer
        // the profile popup at index 10 opens with the name on its first line.
        shadowOf(activity).clickMenuItem(R.id.menuProfilo);
        answerSignIn(activity, new Intent());
        assertTrue(message(activity.popups.get(10)).startsWith("Giocatore\n"));

        manager.signOut();
        // Signed out again and every dialog closed, so the next check reads only the dialog opened
        // after this sign-in.
        activity.dismissAllDialogs();
        shadowOf(activity).clickMenuItem(R.id.menuTavoliOnline);
        answerSignIn(activity, new Intent());
        assertEquals(activity.getString(R.string.main_tavoli_titolo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Detaches the manager's listeners before cleanUp empties the database.
        manager.removeListeners();
    }

    @Test
    public void anInviteOpenedSignedOutIsAskedAfterTheSignIn() {
        // The room the invite names has to exist for the invite to be offered.
        FirebaseDatabase.getInstance().getReference("scopaConAccusoGames/g1/info").setValue("Luigi_Luigi_1");
        Intent invite = new Intent().putExtra("idGame", "g1").putExtra("variantGame", "1").putExtra("displayNamePlayer", "Luigi");
        // Opened from an invite while signed out, the activity asks for sign-in first and offers
        // the invite only afterwards.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, invite).setup().get();
        idle();
        answerSignIn(activity, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(dialog).startsWith("Luigi ti invita"));
        // Declining the invite deletes the whole room node.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(FirebaseDatabase.getInstance().get("scopaConAccusoGames/g1"));
    }

    @Test
    public void aCancelledSignInShowsTheFailureAndAPlainSignInDropsThePendingAction() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuClassifiche);
        // Null data is a cancelled sign-in: popup 53 reports it and the player stays signed out.
        answerSignIn(activity, null);
        assertTrue(activity.isPopupShowing(53));
        assertFalse(GoogleGameManager.getInstance().isSignedIn());

        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        assertTrue(GoogleGameManager.getInstance().isSignedIn());
        // A later plain sign-in does not resume the dropped leaderboard action, so no further
        // activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void friendsAreLoadedForTheSignedInPlayerOnly() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuAmici);
        idle();
        // Signed out, the friends item shows no popup at index 0.
        assertFalse(activity.isPopupShowing(0));
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        shadowOf(activity).clickMenuItem(R.id.menuAmici);
        idle();
        // Once signed in, the same item fills popup 0 with the friends-loaded message.
        assertEquals(activity.getString(R.string.main_amici_caricati), message(activity.popups.get(0)));
    }

    /** The leaderboard stand-in keeps its scores for the process (a match that ends submits its own): it starts empty. */
    @Test
    public void theIncrementsOfFinishedMatchesGoToTheLeaderboards() throws Exception {
        MainActivity activity = start();
        ((Map<?, ?>) field(LeaderboardsClient.getClient(activity, null), "bestScores")).clear();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Increments waiting from finished matches: 10 for the score board and 4 for the leader
        // board.
        preferences.edit().putInt("last_increment_score_leaderboard", 10).putInt("leader_last_increment_score_leaderboard", 4).commit();
        // Ending a match while signed out cannot submit, so action 1 is left pending until a
        // sign-in.
        manager.cancelGame(true);
        idle();
        assertEquals(1, manager.actionPostSignIn);

        // Signed out the increments wait; the leaderboards asked for sign in, submit them, then open
        shadowOf(activity).clickMenuItem(R.id.menuClassifiche);
        answerSignIn(activity, new Intent());
        // After the sign-in the pending submission runs first and the leaderboard screen then
        // opens under request code 9004.
        assertEquals(9004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The submitted totals start from 0: 10 and 4; the increment is reset to 0 and the player
        // who submitted is stored.
        assertEquals(10, preferences.getLong("last_submit_score_leaderboard", 0));
        assertEquals(0, preferences.getInt("last_increment_score_leaderboard", -1));
        assertEquals("100000000000000000001", preferences.getString("id_player_last_submit_score_leaderboard", ""));
        assertEquals(4, preferences.getLong("leader_last_submit_score_leaderboard", 0));

        // A second round adds 5 and 3 to the stored totals, giving 10+5=15 and 4+3=7.
        preferences.edit().putInt("last_increment_score_leaderboard", 5).putInt("leader_last_increment_score_leaderboard", 3).commit();
        manager.resetAllState();
        manager.cancelGame(true);
        idle();
        assertEquals(15, preferences.getLong("last_submit_score_leaderboard", 0));
        assertEquals(7, preferences.getLong("leader_last_submit_score_leaderboard", 0));
        // The score read back from the leaderboard must match the stored total of 15.
        LeaderboardsClient.getClient(activity, null).loadCurrentPlayerLeaderboardScore(activity.getString(R.string.leaderboard_score), 2, 0)
                .addOnSuccessListener(data -> assertEquals(15, ((LeaderboardScore) data.get()).getRawScore()));
        // The success listener runs only when the looper is idled, so its assertion takes place
        // here.
        idle();
    }

    @Test
    public void levelChallengersAndStatisticsAreSavedAndLoadedAtTheNextSignIn() throws Exception {
        MainActivity activity = startSignedIn();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        // Nothing saved yet: no level, no challengers, no statistics
        assertFalse(AnalyticsTracker.getInstance().isLoadToSnapshot());
        assertTrue(SessionManager.getInstance().isSessionActive());
        // Right after the first sign-in nothing has been loaded: no level, an active session and
        // empty statistics.
        assertEquals("", field(InterstitialManager.getInstance(), "statistiche"));

        // Each call saves one snapshot: the level, the challengers and the statistics.
        manager.executeLivelloGameSaving("7".getBytes(), "Livello 7");
        manager.executeSfidantiGameSaving("Luigi;200;Luigi;\n".getBytes(), "Sfidanti");
        manager.executeStastisticheGameSaving("partite=3".getBytes(), "Statistiche");
        idle();
        manager.signOut();
        // Sign-out resets the level to 0, so the 7 seen after the next sign-in can only come from
        // the saved game.
        assertEquals(0, AnalyticsTracker.getInstance().getUserLevel());
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());

        assertEquals(7, AnalyticsTracker.getInstance().getUserLevel());
        // One challenger line was saved, which loads as a list of one.
        assertEquals(1, ((List<?>) field(SessionManager.getInstance(), "sfidanti")).size());
        assertEquals("partite=3", field(InterstitialManager.getInstance(), "statistiche"));
        shadowOf(activity).clickMenuItem(R.id.menuProfilo);
        assertTrue(message(activity.popups.get(10)).contains("7"));
        // On the board the level shows from the next layout of the cards
        activity.showBoard();
        // Laying out the board again is what puts the loaded level on it.
        idle();
        assertEquals("7", ((TextView) activity.findViewById(R.id.livelloUserBoardGameTextView)).getText().toString());
    }

    @Test
    public void theInviteAndItsWithdrawalArePostedToTheFriendsTopic() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the handler queues each request as its
        // Authorization header plus its body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes()));
            // The declared length of 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        // The app posts its notifications to the URL in this property, so they arrive at the local
        // server.
        System.setProperty("scopaconaccuso.notifications.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/send");
        // The service account is the deployment's, named by its setting: the app ships none
        System.setProperty("scopaconaccuso.serviceaccount", new File(getClass().getResource("/serviceaccount.json").toURI()).getPath());
        try {
            MainActivity activity = startSignedIn();
            // The service account is read from the path in the property; the app's assets contain
            // no such file.
            assertFalse(Arrays.asList(activity.getAssets().list("")).contains("serviceaccount.json"));
            GoogleGameManager manager = GoogleGameManager.getInstance();
            // A presence time one minute old, so this friend is listed as online.
            FirebaseDatabase.getInstance().getReference("aUtentiOnline/Luigi/time").setValue(System.currentTimeMillis() - 60000);
            shadowOf(activity).clickMenuItem(R.id.menuInvitaAmici);
            // Item 1 of the invite menu opens the friends list; item 0 of that list is chosen and
            // confirmed.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            idle();
            AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(friends).clickOnItem(0);
            friends.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Waits up to ten seconds, since the post may be sent off the main thread.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post.startsWith("Bearer "));
            // The JSON body starts at the first brace, after the token that precedes it in the
            // queued text.
            JSONObject message = new JSONObject(post.substring(post.indexOf('{'))).getJSONObject("message");
            assertEquals("scopaConAccusoLuigi", message.getString("topic"));
            assertEquals(manager.idGameMultiplayerString, message.getJSONObject("data").getString("idGame"));
            assertEquals("Giocatore", message.getJSONObject("data").getString("displayNamePlayer"));
            // The variant sent in the invite is "2".
            assertEquals("2", message.getJSONObject("data").getString("variantGame"));

            // Nobody came: the room is given up (CustomApplication's inactivity timer) and the invite withdrawn
            String room = manager.idGameMultiplayerString;
            // Stopping the game withdraws the invite with a second post to the same topic and
            // deletes the room.
            manager.stopGameInMultiplayer();
            idle();
            post = posts.poll(10, TimeUnit.SECONDS);
            message = new JSONObject(post.substring(post.indexOf('{'))).getJSONObject("message");
            assertEquals("scopaConAccusoLuigi", message.getString("topic"));
            assertEquals(room, message.getJSONObject("data").getString("idGame"));
            assertEquals("Giocatore", message.getJSONObject("data").getString("declineInvitePlayerToPlay"));
            assertNull(FirebaseDatabase.getInstance().get("scopaConAccusoGames/" + room));
            manager.removeListeners();
        } finally {
            // Cleared and stopped even when an assertion fails, so no later test posts to this
            // server.
            System.clearProperty("scopaconaccuso.notifications.url");
            System.clearProperty("scopaconaccuso.serviceaccount");
            server.stop(0);
        }
    }

    @Test
    public void presenceFollowsTheSettingAndNewVersionsAreAnnounced() {
        // Newer app and privacy-terms versions are stored before the activity starts.
        FirebaseDatabase.getInstance().getReference("versionApp").setValue(2);
        FirebaseDatabase.getInstance().getReference("versionPrivacyTerms").setValue("3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // Signed out, the version check shows no popup at index 0.
        assertFalse(activity.isPopupShowing(0));
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        // After sign-in, a pause followed by a resume runs the version and privacy checks.
        controller.pause().resume();
        idle();
        assertEquals(activity.getString(R.string.main_nuova_versione), message(activity.popups.get(0)));
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(privacy).contains("3"));
        // Accepting the terms stores their version "3" in the saved-match preferences.
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3", activity.getSharedPreferences("partitaInCorsoKey", 0).getString("versionPrivacyTerms", ""));

        assertNotNull(FirebaseDatabase.getInstance().get("aUtentiOnline/Giocatore"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference notification = (CheckBoxPreference) settings.findPreference("Notification");
        // Turning the setting off removes the player's presence entry; turning it back on writes
        // the entry again with the display name.
        notification.setChecked(false);
        assertNull(FirebaseDatabase.getInstance().get("aUtentiOnline/Giocatore"));
        notification.setChecked(true);
        assertEquals("Giocatore", FirebaseDatabase.getInstance().get("aUtentiOnline/Giocatore/displayName"));
    }
}
