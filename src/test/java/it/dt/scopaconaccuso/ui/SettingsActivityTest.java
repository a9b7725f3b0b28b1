/*
 * Robolectric tests that drive SettingsActivity by tapping rows of its preference list. They check
 * that each change reaches the static settings fields, the stored preferences, the summaries, the
 * board and the running match. Each test starts signed out, with AsyncTask work running inline,
 * and the real executor is restored afterwards. The click and idle helpers push every tap through
 * the main looper, so work queued there has run before the assertions.
 */
package it.dt.scopaconaccuso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.BitmapManager;
import unnamed.CardGameManager;
import unnamed.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void signedOut() {
        // Because no account is set, the Google Play Games items start disabled unless a test sets
        // one itself.
        GoogleSignIn.setAccount(null);
        // The deck change runs its reload at once; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void realExecutor() {
        // Restores the normal executor, so the inline one set in signedOut does not carry over
        // into later tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * From the game's menu: Napola on and the Piacentine deck. The deck's cards are loaded again behind the progress
     * dialog; the first Back asks, and Si starts a new match that plays with napola.
     */
    @Test
    public void aRuleAndADeckChosenInTheSettingsReachTheGame() {
        // A running MainActivity gives the deck change a board to reach and the exit dialog a
        // match to restart; idle lets its start-up work finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menuImpostazioni);
        // Clicking the menu item only records the Intent, so the test builds SettingsActivity from
        // that Intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The match starts without napola, so the true reading at the end shows the setting
        // reached the new match.
        assertFalse(CardGameManager.getInstance().getStateGame().getFlag("op_napola"));

        click(settings, SettingsActivity.napolaPreference);
        assertTrue(SettingsActivity.napola);
        assertEquals("Attiva", SettingsActivity.napolaPreference.getSummary());

        // Held before the deck change to show afterwards that the bitmap array was reloaded, not
        // kept.
        Bitmap napoletanaAce = BitmapManager.cardBitmaps[0];
        click(settings, SettingsActivity.typeCardPreference);
        ((AlertDialog) SettingsActivity.typeCardPreference.getDialog()).getListView().performItemClick(null, 1, 0);
        // The reload ran inline, but its result comes back through the main looper, so idle is
        // needed before the fields and the progress dialog are checked.
        idle();
        assertEquals("Piacentine", SettingsActivity.typeCard);
        assertEquals("Piacentine", SettingsActivity.typeCardPreference.getSummary());
        assertFalse(settings.progressDialog.isShowing());
        Bitmap piacentinaAce = BitmapManager.cardBitmaps[0];
        assertNotSame(napoletanaAce, piacentinaAce);
        // The board follows the new deck in its deckType and in its first card view, whose
        // drawable must be the very bitmap just reloaded.
        assertEquals("Piacentine", main.board.deckType);
        assertSame(piacentinaAce, ((BitmapDrawable) main.board.diamondCards[0].getDrawable()).getBitmap());

        // A rule changed while a match exists, so Back shows the exit dialog instead of finishing.
        settings.onBackPressed();
        AlertDialog exitDialog = settings.exitDialog;
        assertTrue(exitDialog.isShowing());
        // Si asks MainActivity for a new match and finishes settings; idle lets that queued work
        // run before the match is read.
        exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        CardGameManager.StateGame match = CardGameManager.getInstance().getStateGame();
        assertTrue(match.getFlag("op_napola"));
        assertFalse(match.isGameOver());
    }

    /** Ace-takes-all and Rid exclude each other: turning one on turns the other off, stored and shown. */
    @Test
    public void aceTakesAllAndRidSwitchEachOtherOff() {
        // No MainActivity here: only the settings fields, stored preferences and summaries are
        // checked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, SettingsActivity.ridPreference);
        assertTrue(SettingsActivity.rid);

        click(settings, SettingsActivity.aceTakesAllPreference);
        assertTrue(SettingsActivity.aceTakesAll);
        assertFalse(SettingsActivity.rid);
        assertFalse(SettingsActivity.ridPreference.isChecked());
        // Read with a default of true, so a missing key fails the assertion just as a stored true
        // would.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("Rid", true));
        assertEquals("Disattivo", SettingsActivity.ridPreference.getSummary());

        // The reverse direction: turning Rid back on clears ace-takes-all.
        click(settings, SettingsActivity.ridPreference);
        assertTrue(SettingsActivity.rid);
        assertFalse(SettingsActivity.aceTakesAll);
        assertFalse(SettingsActivity.aceTakesAllPreference.isChecked());
        assertEquals("Disattivo", SettingsActivity.aceTakesAllPreference.getSummary());
    }

    /**
     * A rule changed while a match is under way: the first Back shows the exit dialog, No stays, the next Back leaves.
     * Before any match, a rule change leaves at once.
     */
    @Test
    public void theFirstBackAfterARuleChangeDuringAMatchAsks() {
        // Starting MainActivity puts a match under way, which is what makes Back ask.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, SettingsActivity.tenBeautifulPreference);

        settings.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        assertTrue(settings.exitDialog.isShowing());
        assertFalse(settings.isFinishing());
        // No only closes the dialog; settings must stay open.
        settings.exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(settings.exitDialog.isShowing());
        assertFalse(settings.isFinishing());
        // The second Back leaves without asking again.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // With the match state reset there is no match under way, so Back after a rule change
        // finishes at once and the dialog stays hidden.
        CardGameManager.getInstance().getStateGame().reset();
        SettingsActivity beforeAnyMatch = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(beforeAnyMatch, SettingsActivity.tenBeautifulPreference);
        beforeAnyMatch.onBackPressed();
        assertFalse(beforeAnyMatch.exitDialog.isShowing());
        assertTrue(beforeAnyMatch.isFinishing());
    }

    /**
     * The Google Play Games category's items are enabled only while signed in; its sign-out dialog, kept across a
     * rotation, signs out and disables them.
     */
    @Test
    public void theGooglePlayGamesCategoryFollowsTheSignIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Signed out by the setup step, so both items start disabled.
        assertFalse(SettingsActivity.stateSignGooglePreference.isEnabled());
        assertFalse(SettingsActivity.notificationPreference.isEnabled());
        assertEquals("Accesso non eseguito", SettingsActivity.stateSignGooglePreference.getSummary());

        GoogleSignIn.setAccount(new GoogleSignInAccount("100000000000000000001", "Giocatore", null));
        // A pause and resume make the screen read the sign-in state again, now with an account in
        // place.
        controller.pause().resume();
        assertTrue(SettingsActivity.stateSignGooglePreference.isEnabled());
        assertTrue(SettingsActivity.notificationPreference.isEnabled());
        assertEquals("Accesso eseguito", SettingsActivity.stateSignGooglePreference.getSummary());

        click(settings, SettingsActivity.stateSignGooglePreference);
        controller.recreate();  // a rotation keeps the open dialog
        idle();
        // Read again after recreation; the dialog is expected to still be showing.
        Dialog dialog = SettingsActivity.stateSignGooglePreference.getDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Si signs out: no last account remains, and the category's items are disabled again.
        assertNull(GoogleSignIn.getLastSignedInAccount(controller.get()));
        assertFalse(SettingsActivity.notificationPreference.isEnabled());
        assertEquals("Accesso non eseguito", SettingsActivity.stateSignGooglePreference.getSummary());
    }

    /** A tap on the preference's row of the settings list. */
    private static void click(SettingsActivity settings, Preference preference) {
        // The ListView counts header views in its positions, so the adapter index of the matching
        // preference is shifted by their number before the click.
        ListView list = settings.getListView();
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
            }
        }
        // Idles after the click so the preference change and its listeners have run before the
        // caller asserts.
        idle();
    }

    private static void idle() {
        // Runs the tasks that are already due on the main looper, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
