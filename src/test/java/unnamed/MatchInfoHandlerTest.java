/*
 * Runs GoogleGameManager's join step on a game's info node against the in-process
 * FirebaseDatabase, idling the main looper so its callbacks run. Each player is a new manager for
 * game g1. The info holds one name_display_flag entry per seated player, joined by
 * "_scopaconaccuso_", and the database is emptied after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.dt.scopaconaccuso.ui.CustomApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The join-room transaction that attachMatchListener runs on games/<id>/info, and the room's listeners on a manager with no screen. */
@RunWith(RobolectricTestRunner.class)
public class MatchInfoHandlerTest {
    private static final String GAME = "scopaConAccusoGames/g1";
    /**
     * One database instance serves every test, so the After method clears its root.
     */
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();

    @After
    public void emptyDatabase() {
        database.getReference("").removeValue();
        idle();
    }

    private static void idle() {
        // Runs queued main-looper work, which is where the database callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleGameManager player(String nick, String displayName) {
        GoogleGameManager manager = new GoogleGameManager();
        manager.displayNameUser = nick;
        manager.displayName = displayName;
        manager.idGameMultiplayerString = "g1";
        return manager;
    }

    private void randomGame(String info) {
        DatabaseReference game = database.getReference(GAME);
        game.child("info").setValue(info);
        // The room as a random match creates it: no one in info, a ready count of 0 and no
        // message.
        game.child("readyToPlay").setValue(0);
        game.child("message").setValue("none");
    }

    @Test
    public void twoPlayersJoinARandomGameAndSeeEachOther() {
        randomGame("none");
        GoogleGameManager mario = player("Mario", "mario77");
        mario.attachMatchListener(true);
        idle();
        // The first joiner replaces "none" with its own entry, flagged 1.
        assertEquals("Mario_mario77_1", database.get(GAME + "/info"));

        GoogleGameManager luigi = player("Luigi", "luigi88");
        luigi.attachMatchListener(true);
        idle();
        // The second joiner appends its entry after the separator and keeps the first.
        assertEquals("Mario_mario77_1_scopaconaccuso_Luigi_luigi88_1", database.get(GAME + "/info"));

        // Each side's info listener has seated both players, itself in role 1
        assertEquals("luigi88", mario.getParticipantMultiplayerPositionRoom(1).getDisplayName());
        assertEquals("mario77", mario.getParticipantForTablePosition((byte) 1).getDisplayName());
        assertEquals("luigi88", luigi.getParticipantForTablePosition((byte) 1).getDisplayName());
        // Once seated, the message reference and the ready listener are set. For this room, no
        // listener is attached for invited players.
        assertNotNull(luigi.messageRef);
        assertNotNull(luigi.readyListener);
        assertNull(luigi.invitedPlayersListener);
    }

    @Test
    public void aPlayerJoiningAgainTakesBackItsOwnEntry() {
        randomGame("Mario_mario77_0_scopaconaccuso_Luigi_luigi88_1");
        player("Mario", "mario77").attachMatchListener(false);
        idle();
        // Mario's existing entry flips its flag from 0 to 1 in place, rather than being appended a
        // second time.
        assertEquals("Mario_mario77_1_scopaconaccuso_Luigi_luigi88_1", database.get(GAME + "/info"));
    }

    @Test
    public void aRoomThatIsGoneIsRetriedWithoutListening() {
        GoogleGameManager mario = player("Mario", "mario77");
        mario.attachMatchListener(true);
        idle();
        assertNull(database.get(GAME));
        // With no room, the join counts one attempt, attaches no message listener and does not
        // create the room.
        assertEquals(1, mario.addInfoPlayerCounter);
        assertNull(mario.messageRef);
    }

    /** The other player leaves while no screen is current: the teardown still runs whole. */
    @Test
    public void theOtherPlayerLeavingTearsTheRoomDownWithNoScreen() {
        randomGame("none");
        GoogleGameManager mario = player("Mario", "mario77");
        mario.attachMatchListener(true);
        idle();
        player("Luigi", "luigi88").attachMatchListener(true);
        idle();
        CustomApplication application = (CustomApplication) RuntimeEnvironment.getApplication();
        // No screen is current when the room goes, yet the close-room timer stops and the
        // participant is cleared.
        application.setMainActivity(null);
        application.startCloseRoomForTimeoutTimer("test");
        database.getReference(GAME).removeValue();
        idle();
        assertFalse(application.isCloseRoomForTimeoutRunning());
        assertNull(mario.currentParticipant);
    }

    /** The retry of a table listener (CustomApplication's timer after onCancelled) attaches one that goes with the others. */
    @Test
    public void aTableListenerAttachedAgainGoesWithTheOthers() {
        GoogleGameManager mario = player("Mario", "mario77");
        mario.addSlotListener(1);
        idle();
        mario.removeListeners();
        // This write reaches the matchmaker after removeListeners, so an empty list shows the slot
        // listener went with the rest.
        database.getReference(GoogleGameManager.FIREBASE_REFERENCE_CLASSICA).setValue("1_scopaconaccuso_-Anna_scopaconaccuso_Anna");
        idle();
        assertTrue(mario.availableTables.isEmpty());
    }

    /** The room has two seats: a third name in the info is not seated. */
    @Test
    public void aThirdNameInTheInfoIsNotSeated() {
        GoogleGameManager mario = player("Mario", "mario77");
        mario.addParticipant(2, "Anna_anna99_1");
        // Position 2 would be a third seat, so anna99 is never seated.
        assertNull(mario.getParticipantMultiplayerForDisplayName("anna99"));
    }
}
