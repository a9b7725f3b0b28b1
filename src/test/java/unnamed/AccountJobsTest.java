package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.SettingsActivity;
import it.dt.scopaconaccuso.ui.StateSignGoogleDialogPreference;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The account jobs as MainActivity starts them: sign-in and sign-out, profile, friends, leaderboards, saved games, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String TOPIC = "scopaConAccusoGiocatore";

    @After
    public void cleanUp() {
        GoogleSignIn.setAccount(null);
        FirebaseAuth.getInstance().signOut();
        GoogleGameManager.instance = null;
        AnalyticsTracker.getInstance().setEnabled(false);
        InterstitialManager.getInstance().setEnabled(false);
        SessionManager.getInstance().setEnabled(false);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC);
        GameConfig.getInstance().getReference("").removeValue();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The sign-in screen asked for (request 9001) returns; null data is a cancelled sign-in. */
    private static void answerSignIn(MainActivity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    private static MainActivity startSignedIn() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    private static String userName(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.nameUserTextView)).getText().toString().trim();
    }

    private static int photoVisibility(MainActivity activity) {
        return activity.findViewById(R.id.photoUserProfileViewBoardGame).getVisibility();
    }

    @Test
    public void signInFromTheMenuAndSignOutFromTheSettings() throws Exception {
        MainActivity activity = start();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        assertFalse(manager.isSignedIn2());
        assertEquals("", userName(activity));

        shadowOf(activity).clickMenuItem(R.id.menuAccedi);
        answerSignIn(activity, new Intent());
        assertTrue(manager.isSignedIn2());
        assertEquals("uid100000000000000000001", manager.firebaseUser.getUid());
        assertEquals("Giocatore", userName(activity));
        assertEquals(View.VISIBLE, photoVisibility(activity));
        assertEquals("100000000000000000001", manager.idGameMultiplayer);
        assertTrue(topics().contains(TOPIC));
        assertNotNull(GameConfig.getInstance().get("aUtentiOnline/Giocatore/time"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((StateSignGoogleDialogPreference) settings.findPreference("StateSignGoogle")).onDialogClosed(true);
        idle();
        assertFalse(manager.isSignedIn2());
        assertNull(manager.firebaseUser);
        assertEquals("", userName(activity));
        assertEquals(View.GONE, photoVisibility(activity));
        assertEquals("", manager.getDisplayName());
        assertFalse(topics().contains(TOPIC));
    }

    @Test
    public void silentSignInAtStartWithTheAccountOnTheDevice() {
        GoogleSignIn.setAccount(new GoogleSignInAccount("100000000000000000001", "Giocatore", Uri.parse("android.resource://x/1")));
        MainActivity activity = start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Giocatore", userName(activity));
        assertTrue(GoogleGameManager.getInstance().isSignedIn3());
    }
}
