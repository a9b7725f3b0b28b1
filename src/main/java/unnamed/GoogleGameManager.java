/*
 * Runs the online side of a two-seat card game from one shared instance: Google and Firebase
 * sign-in, Play Games leaderboards and saved snapshots, FCM invite notices, and a Firebase
 * Realtime Database session. Random matchmaking is a transaction on the chosen variant's
 * matchmaker string, which is a counter, a game key and a display name joined by a fixed
 * separator; friend rooms are pushed game nodes announced by topic messages. Once a game node is
 * current, value listeners on its info, invitedPlayers, readyToPlay, message and player slots feed
 * updateParticipants, assignRoles and managerSeedRoom, which leads to a deal seeded from the
 * node's stored time. Moves travel as one string in the message node: sendMessagePlayer writes it,
 * and getPositionFromMessage checks it before managerProperty applies it. Leaving goes through
 * deleteMe and cancelGame, and failed steps go either to checkAbort or to counters that re-arm an
 * application timer until the tenth try.
 */
package unnamed;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.SettingsActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Manages the online game session: database references, the listeners on the
// available-table nodes of each game variant, sending messages and restarting a game.
// Google Play Games and Firebase session handling: participant bookkeeping, listener
// wiring on the match database, friend loading and the sign-in flow.
/**
 * CLASSE GESTIONE GIOCO ONLINE
 */
public class GoogleGameManager {
    /**
     * Root node of the games. Each game is a pushed child that createRoom or findMatchOnline fills
     * with time, typeMatch, info, readyToPlay and message. Friend rooms also get invitedPlayers,
     * and setMyInfoPlayerValue writes the player1, player2, player1Bis and player2Bis slots.
     * checkAbort reads the children of this node to learn whether a game key still exists.
     */
    public static final String FIREBASE_REFERENCE_GAMES = "scopaConAccusoGames";
    /**
     * Presence node keyed by display name. updateUserOnline writes displayName and time under the
     * key, removeUserOnline deletes it, and queryUserOnlineInvited orders by the time child to
     * find users seen in the last hour.
     */
    public static final String FIREBASE_REFERENCE_ONLINE_USERS = "aUtentiOnline";

    /**
     * One matchmaker slot per variant, numbered 1 to 6 in this order across getMatchmakerRef,
     * addSlotListener, checkAvailableTables and setGameMode. A slot holds NONE or a counter, a
     * game key and a display name joined by the separator that findMatchOnline writes and
     * deleteMMatchMaker parses.
     */
    public static final String FIREBASE_REFERENCE_CLASSICA = "scopaP1ClassicaMMatchMaker";
    public static final String FIREBASE_REFERENCE_NR = "scopaP2NRMMatchMaker";
    public static final String FIREBASE_REFERENCE_ASSO = "scopaP3AssoMMatchmaker";
    public static final String FIREBASE_REFERENCE_ASSO_NR = "scopaP4AssoNRMMatchmaker";

    public static final String FIREBASE_REFERENCE_SBARAZZINO = "scopaP5SbarazzinoMMatchmaker";
    public static final String FIREBASE_REFERENCE_SBARAZZINO_NR = "scopaP6SbarazzinoNRMMatchmaker";
    /**
     * checkVersionApp reads this node once as an Integer and hands it to the activity. The privacy
     * node below is read as a String instead, so each node has to keep its type.
     */
    public static final String FIREBASE_REFERENCE_NODE_VERSION_APP = "versionApp";

    public static final String FIREBASE_REFERENCE_NODE_VERSION_PRIVACY_TERMS = "versionPrivacyTerms";

    /**
     * Preference keys for the last leaderboard submission. clearPlayerData zeroes them,
     * submitScore writes the same keys as literals, and updateLeaderboard reads them as literals
     * to pick a base score, so renaming a key here alone splits the writers from the readers.
     */
    public static final String PREF_CLASSIFICA = "CONT_PUNTI_CLASSIFICA";
    public static final String PREF_LAST_INCREMENT = "last_increment_score_leaderboard";
    public static final String PREF_LAST_SUBMIT = "last_submit_score_leaderboard";
    public static final String PREF_LAST_ID_PLAYER = "id_player_last_submit_score_leaderboard";
    /**
     * OAuth scope requested by fetchAccessToken for the FCM v1 send endpoint that sendNotification
     * posts to.
     */
    public static final String[] SCOPES = new String[]{"https://www.googleapis.com/auth/firebase.messaging"};

    /**
     * Marks an empty slot or node. findMatchOnline opens a new game when the matchmaker value
     * equals it, closeRoomForTimeout writes it back into the slot, checkAvailableTables drops the
     * variant's table entry on it, and createRoom seeds the message node with it.
     */
    public static final String NONE = "none";

    /**
     * Request code of the interactive sign-in started by signIn. onActivityResult acts only on
     * this code, and finishSignInActivity closes the activity started with it.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Lazily created by getInstance, which always returns this one object, so every session field
     * below is shared by all of its callers.
     */
    public static GoogleGameManager instance;

    /**
     * The matchmaker slot used by the last findMatchOnline. closeRoomForTimeout and
     * deleteMMatchMaker edit the slot and do nothing while this is null, which is the case for
     * rooms made by createRoom. resetAllState nulls it.
     */
    public DatabaseReference matchmakerRef;
    /**
     * Set by createRoom, findFriendMatchOnline and attachMatchListener. cancelGame detaches the
     * listeners from its children, and updateParticipants and findMatchOnline may delete the node
     * it points to.
     */
    public DatabaseReference matchGameReference;                     // Riferimento alla sfida in corso
    /**
     * The game's message child, created by createRoom. sendMessagePlayer and the message listeners
     * act only while it is non-null, and cancelGame nulls it after detaching messageListener.
     */
    public DatabaseReference messageRef;
    /**
     * Seeded in addTimeListener from the game's stored time. Any device that reads the same time
     * value draws the same first nextLong in managerRcWaitingRoom, which uses it as the card seed.
     * managerRcWaitingRoom leaves with deleteMe(true) while this is null, and resetAllState nulls
     * it.
     */
    public Random random;

    // message, info, game node, invitedPlayers and readyToPlay listeners of the current game
    public ValueEventListener messageListener;
    public ValueEventListener infoListener;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyListener;
    /**
     * Listeners on the variant matchmaker slots. The addScopa*TableListener methods or
     * addSlotListener set them, and removeListeners detaches them. Each add overwrites its field,
     * so only the last attached instance of a variant can be removed.
     */
    public ValueEventListener classicaTableListener;
    public ValueEventListener nrTableListener;
    public ValueEventListener assoTableListener;
    public ValueEventListener assoNrTableListener;
    public ValueEventListener sbarazzinoTableListener;
    public ValueEventListener sbarazzinoNrTableListener;
    /**
     * Cached activity. getActivity returns it while it is not being destroyed and otherwise falls
     * back to the application's main activity. initialize, cancelGame and the variant-string
     * getters assign it.
     */
    public MainActivity activity;
    // player1, player2, player1Bis and player2Bis listeners
    public ValueEventListener player1Listener;
    public ValueEventListener player2Listener;
    public ValueEventListener player1BisListener;
    public ValueEventListener player2BisListener;

    /**
     * Play Games icon of the signed-in player, filled asynchronously by setInfoUser. While it is
     * null, getUriPhotoUser starts another request.
     */
    public Uri photoUri;
    // Client used to sign in with Google APIs
    public GoogleSignInClient signInHelper = null;
    /**
     * The account last handed to onConnected. The rest of the class calls
     * GoogleSignIn.getLastSignedInAccount instead of reading this field.
     */
    public GoogleSignInAccount account = null;
    /**
     * Last message text dispatched by onMessageSnapshot; an identical value arriving later is
     * skipped as already handled. managerProperty copies it to opponentCardMessage when a card
     * move arrives.
     */
    public String lastReceivedMessage = null;
    public String gameId = null;
    /**
     * A message held back by messageReceiverManager while the game is over or the master deal
     * timer runs. hasOpponentCardMessage replays it, and resetGameState and cancelGame reset it to
     * null.
     */
    public String opponentCardMessage = null;
    public byte[] payload = null;
    public int gameStage = 0;
    // Number of online players
    public byte otherPlayersOnline = 2;
    /**
     * Play Games player id from setInfoUser. It is written to the player1Bis or player2Bis slot
     * and stored with each leaderboard submission, and updateLeaderboard compares it to decide
     * whether a saved score belongs to this player.
     */
    public String pOutDice = "";
    public String currentPlayerId = "";
    /**
     * Player name shaped by formatUserName, or "..." when the profile has none. It is the first
     * part of getRoomPrefix and so of getRoom.
     */
    public String displayNameUser = "";
    /**
     * Opponent name that getNameOpponentPlayer shows. assignRoles sets it through setPendingName,
     * and the name field of an incoming message header can replace it.
     */
    public String infoGameMultiplayer = "";
    /**
     * Identity used across the session. It matches seats in players, ends the FCM topic name, keys
     * the presence node and is the last part of matchmaker values. setInfoUser fills it from Play
     * Games, and signInFirebase and getDisplayName fill it from Firebase.
     */
    public String displayName = "";
    /**
     * The action to resume after sign-in; -1 means none. clearActionPostSignIn returns actions 0, 2 and 5 to -1.
     */
    public int actionPostSignIn = -1;
    /**
     * Message waiting for a sign-in (actionPostSignIn 4). checkMultiplayerAction resends it once
     * the Firebase sign-in completes, and a committed send clears it.
     */
    public String lastMessage = "";
    public int currentTurn = 1;
    /**
     * Variant 1 to 6, kept in range by setGameMode. It picks the matchmaker slot, the typeMatch
     * label and the variant string.
     */
    public int gameMode = 1;
    /**
     * One slot per seat. Lookups skip null slots, so a seat may be empty.
     * Two seats. Every loop walks players.length, and deleteParticipant's online count comes from
     * these slots.
     * There are two slots, one per player, filled by addParticipant.
     */
    public Participant[] players = new Participant[2];
    /**
     * The local seat. addParticipant sets it when a token's display name equals getDisplayName,
     * and several methods look it up lazily at table position 1. resetAllState clears it, and so
     * does a non-direct cancelGame.
     */
    public Participant currentParticipant = null;
    /**
     * resetGame passes this back into cancelGame. deleteMe stores the explicit-abandon flag here
     * before the teardown starts, and updateParticipants and cancelGame also write it.
     */
    public boolean cancelDirect = false;
    public boolean isGameStarted = false;
    public boolean mRoomsSet = false;
    public boolean isPlayerTurnActive = false;
    public boolean createTableRequestActive = false;
    public boolean active = false;
    /**
     * Once-guard of managerRcWaitingRoom, set when that method first runs and cleared by
     * resetGameState. getNotificationsEnabled returns it, and the readyToPlay listener needs it
     * true before it starts a new deal.
     */
    public boolean hasPendingMove;
    // IDs of the players invited to the match
    public HashSet invitedIds = new HashSet<>();
    public boolean multiplayerActive = false;
    public boolean joinGameActive = false;
    public boolean isBusy2 = false;
    public boolean abortPending = false;
    public boolean processing = false;
    public final int maxPlayers = 10;
    public final String defaultValue = "none";
    public FirebaseUser firebaseUser;

    public FirebaseDatabase firebaseDatabase;

    public DatabaseReference gamesReference;
    public DatabaseReference onlineUsersRef;
    public DatabaseReference classicaMatchmakerRef;
    public DatabaseReference nrMatchmakerRef;
    public DatabaseReference assoMatchmakerRef;
    public DatabaseReference assoNrMatchmakerRef;
    public DatabaseReference sbarazzinoMatchmakerRef;
    public DatabaseReference sbarazzinoNrMatchmakerRef;
    public DatabaseReference appVersionRef;
    public DatabaseReference privacyTermsRef;
    public DatabaseReference participantsRef;
    public DatabaseReference mPlayerRef;

    public boolean friendMatchStarted;
    public boolean removeGame;
    public int playerCards;
    public int opponentCards;
    public int playerCoins;
    public int opponentCoins;
    public int playerSettebello;
    public int opponentSettebello;
    public int playerPrimiera;
    public int opponentPrimiera;
    public int playerScope;
    public int opponentScope;
    public int playerNapola;
    public int opponentNapola;
    public int playerAccusi;
    public int opponentAccusi;
    public int playerRoundPoints;
    public int opponentRoundPoints;
    public int playerTotalPoints;
    public int opponentTotalPoints;
    public boolean rolesAssigned;
    public boolean readySent;
    public boolean loadInviteAfterSignIn;
    public boolean mHasBeenMessageBeforeStartMatch;
    public int mCounterOldRoomConfigMessages;
    /**
     * deleteGame sets this just before calling declineInvitePlayerToPlay. Each decline notice
     * carries the joined invitee names only while it is true.
     */
    public boolean mSaveGameBoolean;
    public int statoInstanziazioneMainActivity = 0;
    public boolean mWaitingRoomFinishedFromCode = false;
    public boolean mIsGameOverOnline = false;
    public int variantGame;
    public boolean findMatchCCBoolean;
    /**
     * Each counts consecutive failures of one retry loop. The matching abort method re-arms an
     * application timer until the count reaches 10 and then sets it back to 0. Several are also
     * reset to 0 when their step commits or reads successfully.
     */
    public int abortTransactionCount;
    public int deleteMeInfoCount;
    public int deleteParticipantCount;
    public int abortMessageListenerCount;
    public int addInfoPlayerCounter;
    public int counterAbortAddReadyToPlay;
    public int abortReadTimeRoomCounter;
    public int mCounterDeleteMatchMaker;
    public int mCounterAbortCloseRoomForTimeout;
    public int mCounterAbortDeclineInvitePlayer;
    public int counterScopaInvioMessaggioGiocatore;
    public int counterScopaNONRClassicaTavoloDisponibile;
    public int counterScopaNRTavoloDisponibile;
    public int counterScopaNONRScopaAssoTavoloDisponibile;
    public int abortScopaAssoCounter;
    public int abortSbarazzinoTavoloCounter;
    public int abortSbarazzinoNRCounter;
    public int ackCount;
    public int roundCounter = 0;
    public int turnCounter = 0;
    public int moveCounter = 0;
    public int retryCounter = 0;
    public int playerPoints = 0;
    public int opponentPoints = 0;
    public int playerGamesWon = 0;
    public int opponentGamesWon = 0;
    public int playerSweeps = 0;
    public int opponentSweeps = 0;
    public int handCounter = 0;
    public int dealCounter = 0;
    public int messageCounter = 0;
    public int syncCounter = 0;
    /**
     * The counter this device claimed in the matchmaker. A value of 1 means findMatchOnline
     * created the game node itself, so a rerun of its transaction removes that node before
     * choosing again.
     */
    public int participantCount;
    /**
     * Mirror of the game's invitedPlayers value, read by the invitedPlayers listener and
     * updateParticipants. A value of -1 marks that the listener has been detached.
     */
    public int invitedPlayersCount;
    /**
     * Key of the current game node; "" means no game. deleteMeInInfo, deleteParticipantInInfo and
     * deleteMMatchMaker treat "" as nothing to edit.
     */
    public String idGameMultiplayerString;
    public boolean hasPendingUpdate;
    public int currentVariant = 0;
    /**
     * Once-guard of managerSeedRoom, cleared by resetGameState.
     */
    public boolean isCancelled;
    public boolean isHost = false;
    public boolean gameStarted;
    /**
     * True only after the subscription in subscribeToTopic succeeded. clearPlayerData resets it so
     * the next display name can subscribe.
     */
    public boolean topicSubscribed;
    public boolean isSignedIn = false;
    /**
     * Chooses managerSeedRoom's path. false loads an ad and starts the read-time timer; true reads
     * the room time at once through addTimeListener. resetAllState sets it to false.
     */
    public boolean isBusy;
    public boolean friendsLoaded = false;
    /**
     * Game key of a pending friend match or of an invite to decline. findFriendMatchOnline(String,
     * int) stores it, the one-argument overload consumes it, and declineInvitePlayer falls back to
     * it; "" means none.
     */
    public String matchmakerKey;
    /**
     * Variant of the pending friend match, -1 when none. findFriendMatchOnline(String) runs only
     * when this differs from -1.
     */
    public int pendingCount;
    /**
     * Last game key declined. declineFriendMatchOnline ignores a second decline of the same key,
     * compared without regard to case.
     */
    public String lastDeclinedMatchmaker;
    /**
     * Presence key written by updateUserOnline. While it is non-empty, updateUserOnline does
     * nothing; removeUserOnline clears it.
     */
    public String idUserOnline;
    public boolean isOnline = false;
    /**
     * Invitee lines from createRoom, each a display name or "prefix - name".
     * declineInvitePlayerToPlay and managerRcWaitingRoom send decline notices to them, and
     * resetAllState empties the list.
     */
    public List<String> displayNamePlayersInvited;
    // Entries are "<variant> <table name>"
    public List availableTables;
    // The opponent's move is awaited
    public boolean turnPending;

    public final String fcmUrl = "https://fcm.googleapis.com/v1/projects/your-project-id/messages:send";
    public final String roomId = "key=YOUR_SERVER_KEY";
    public final String contentType = "application/json";
    public final String inviteTopic = "NOTIFICATION TAG";

    /**
     * Resolves every node reference once. FirebaseDatabase.getInstance uses the default Firebase
     * app, so that app must already be initialized when getInstance() first builds this object.
     */
    public GoogleGameManager() {
        // Initial values of the fields declared without one above
        firebaseDatabase = FirebaseDatabase.getInstance();
        gamesReference = firebaseDatabase.getReference(FIREBASE_REFERENCE_GAMES);
        onlineUsersRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_ONLINE_USERS);
        classicaMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_CLASSICA);
        nrMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_NR);
        assoMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_ASSO);
        assoNrMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_ASSO_NR);
        sbarazzinoMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_SBARAZZINO);
        sbarazzinoNrMatchmakerRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_SBARAZZINO_NR);
        appVersionRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_NODE_VERSION_APP);
        privacyTermsRef = firebaseDatabase.getReference(FIREBASE_REFERENCE_NODE_VERSION_PRIVACY_TERMS);
        // Starts true. restartGame overwrites it, and declineFriendMatchOnline and
        // findFriendMatchOnline set it false. updateParticipants reads it when deciding whether to
        // end a game.
        friendMatchStarted = true;
        idGameMultiplayerString = "";
        matchmakerKey = "";
        // -1 means no pending friend match; findFriendMatchOnline(String) checks this before it
        // uses matchmakerKey.
        pendingCount = -1;
        displayNamePlayersInvited = new ArrayList<>();
        availableTables = new ArrayList<>();
    }

    /**
     * Synchronized so that two threads cannot each build a manager. Nothing here ever clears the
     * instance.
     */
    public static synchronized GoogleGameManager getInstance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }
        return instance;
    }

    /**
     * The credential refresh runs on the caller's thread, so the caller waits for a network round
     * trip. Any IOException, including one for a missing file, reaches the caller.
     * sendNotification calls this from getHeaders and, when it throws, sends the request without
     * an Authorization header.
     */
    public static String fetchAccessToken() throws IOException {
        AppLog.log("GoogleGameManager getAccessToken 1");
        // The service account is not shipped with the app: its file is the one the setting
        // scopaconaccuso.serviceaccount names, and without it no token is made.
        GoogleCredentials googleCredentials;
        // try-with-resources closes the stream whether or not parsing succeeds, and createScoped
        // limits the token to SCOPES.
        try (InputStream inputStreamServiceAccount = new FileInputStream(System.getProperty("scopaconaccuso.serviceaccount", ""))) {
            googleCredentials = GoogleCredentials.fromStream(inputStreamServiceAccount).createScoped(Arrays.asList(SCOPES));
        }
        AppLog.log("GoogleGameManager getAccessToken 2 googleCredentials != null? " + (googleCredentials != null));
        // refresh() fetches a new token on every call; nothing here keeps it, so each notification
        // triggers its own refresh.
        googleCredentials.refresh();
        AppLog.log("GoogleGameManager getAccessToken 3");
        return googleCredentials.getAccessToken().getTokenValue();
    }

    /**
     * Watches the variant 4 slot. Each change goes to checkAvailableTables with 4, and a cancelled
     * listener goes to that variant's abort counter. Calling this again without removeListeners in
     * between attaches a second listener while the field keeps only the new one.
     */
    public final void addScopaAssoNRTableListener() {
        AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (assoNrMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener != null");
            ValueEventListener listener = assoNrTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaAssoNRTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 4);
                }
            };
            assoNrMatchmakerRef.addValueEventListener(listener);
        }
    }

    public void clearOpponentCardMessage() {
        this.opponentCardMessage = null;
    }

    /**
     * Same pattern as the variant 4 listener, for variant 3 and its own abort counter.
     */
    public final void addScopaAssoTableListener() {
        AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (assoMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener != null");
            ValueEventListener listener = assoTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaNONRScopaAssoTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 3);
                }
            };
            assoMatchmakerRef.addValueEventListener(listener);
        }
    }

    /**
     * Resolves the local seat lazily at table position 1. scoreType 0 returns its room position
     * and 1 the counter of its last sent message. Any other type, or no local seat, gives -1.
     */
    public int getPlayerScore(int scoreType) {
        if (currentParticipant == null) {
            currentParticipant = getParticipantForTablePosition((byte) 1);
        }

        if (currentParticipant != null) {
            if (scoreType == 0) {
                return currentParticipant.getPositionRoom();
            } else if (scoreType == 1) {
                return currentParticipant.getIdUltimoMessaggioInviato();
            }
        }

        return -1;
    }

    public void clearCurrentRoomId() {
        this.gameId = null;
    }

    /**
     * Same pattern as the variant 4 listener, for variant 1; removeListeners detaches
     * classicaTableListener from classicaMatchmakerRef.
     */
    public final void addScopaClassicaTableListener() {
        AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (classicaMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener != null");
            ValueEventListener listener = classicaTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaNONRClassicaTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 1);
                }
            };
            classicaMatchmakerRef.addValueEventListener(listener);
        }
    }

    /**
     * The string written to the player1 or player2 slot and parsed by addParticipantInfo with
     * split("_"). Example: name N, display name D and level 7 give "N_D_1_31_7", so field 3 reads
     * as version 31 and field 4 as level 7. An underscore inside the name or display name shifts
     * these fields.
     */
    public final String getRoom() {
        return getRoomPrefix() + "_31_" + AnalyticsTracker.getInstance().getUserLevel();
    }

    /**
     * Sets every listener field to null without detaching it from the database, so a listener
     * still attached stays live; cancelGame is the step that detaches them. removeGame goes back
     * to false, which reopens cancelGame and deleteMe for the next session.
     */
    public void resetAllState() {
        removeGame = false;
        gameStarted = false;

        idGameMultiplayerString = "";
        currentVariant = 0;
        participantCount = 0;
        invitedPlayersCount = 0;
        hasPendingUpdate = false;
        random = null;

        players[0] = null;
        players[1] = null;
        currentParticipant = null;

        displayNamePlayersInvited.clear();
        isBusy = false;

        // resetGameState also clears isCancelled and hasPendingMove, which reopens managerSeedRoom
        // and managerRcWaitingRoom for the next game.
        resetGameState();

        matchmakerRef = null;
        matchGameReference = null;
        messageRef = null;

        messageListener = null;
        infoListener = null;
        gameListener = null;
        invitedPlayersListener = null;
        readyListener = null;
        player1Listener = null;
        player2Listener = null;

        player1BisListener = null;
        player2BisListener = null;

        CardGameManager.getInstance().getStateGame().reset();
    }

    /**
     * Same pattern as the variant 4 listener, for variant 2.
     */
    public final void addScopaNRTableListener() {
        AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (nrMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener != null");
            ValueEventListener listener = nrTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaNRTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 2);
                }
            };
            nrMatchmakerRef.addValueEventListener(listener);
        }
    }

    /**
     * Builds "<name>_<display name>_1". Either getter may start setInfoUser and return blank text
     * until its callback completes. createRoom stores this value as the game's info.
     */
    public final String getRoomPrefix() {
        return getNameUserPlayer() + "_" + getDisplayName() + "_1";
    }

    /**
     * Clears the profile values so that setInfoUser fetches them again, and zeroes the leaderboard
     * bookkeeping so updateLeaderboard finds no saved score for the next player. commit() writes
     * synchronously. last_id_leaderboard and the leader_ keys are not touched here.
     */
    public final void clearPlayerData() {
        currentPlayerId = "";
        displayNameUser = "";
        displayName = "";
        photoUri = null;
        infoGameMultiplayer = "";
        topicSubscribed = false;

        SharedPreferences.Editor settings =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
                        .edit();

        settings.putInt(PREF_CLASSIFICA, 0)
                .putInt(PREF_LAST_INCREMENT, 0)
                .putLong(PREF_LAST_SUBMIT, 0)
                .putString(PREF_LAST_ID_PLAYER, "")
                .commit();
    }

    /**
     * Same pattern as the variant 4 listener, for variant 6.
     */
    public final void addScopaSbarazzinoNRTableListener() {
        AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (sbarazzinoNrMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener != null");
            ValueEventListener listener = sbarazzinoNrTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                            + databaseError);
                    abortSbarazzinoNRTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                            + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 6);
                }
            };
            sbarazzinoNrMatchmakerRef.addValueEventListener(listener);
        }
    }

    /**
     * Each call returns a new listener for the game's info string. It hands each non-null value to
     * updateParticipants unless removeGame is set. Errors are printed and dropped, and a cancelled
     * listener is ignored, so nothing retries.
     */
    public final ValueEventListener createInfoListener() {
        AppLog.log("GoogleGameManager getInfoValueEventListener creazione");

        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    AppLog.log("GoogleGameManager getInfoValueEventListener onDataChange dataSnapshot: " + dataSnapshot);

                    if (removeGame) {
                        return;
                    }

                    if (dataSnapshot != null) {
                        String infoString = dataSnapshot.getValue(String.class);
                        updateParticipants(infoString);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * resetAllState runs first, so a restart never carries seats, listeners or scores over. A true
     * flag goes to matchmaking through findMatchOnline; false calls createRoom, which does nothing
     * when pendingInviteId is blank.
     */
    public void restartGame(boolean friendMatch, String pendingInviteId) {
        resetAllState();

        friendMatchStarted = friendMatch;
        if (friendMatch) {
            findMatchOnline();
        } else {
            createRoom(pendingInviteId);
        }
    }

    /**
     * Same pattern as the variant 4 listener, for variant 5.
     */
    public final void addScopaSbarazzinoTableListener() {
        AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (sbarazzinoMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener != null");
            ValueEventListener listener = sbarazzinoTableListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                            + databaseError);
                    abortSbarazzinoTavoloDisponibileListener();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                            + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 5);
                }
            };
            sbarazzinoMatchmakerRef.addValueEventListener(listener);
        }
    }

    /**
     * When signed in, the failure re-arms the send timer with the message. When signed out, the
     * message is parked in lastMessage with action 4; after a silent sign-in, signInFirebase
     * reaches checkMultiplayerAction, which resends it. Once removeGame is set, the message is
     * dropped.
     */
    public final void sendMessageFailure(String message) {
        if (!removeGame) {
            if (isSignedIn()) {
                abortScopaNONRInvioMessaggioGiocatoreListener(message);
            } else {
                AppLog.log("BoardGameFragment sendMessageFailure isSignedIn false");
                lastMessage = message;
                actionPostSignIn = 4;

                signInSilently();
            }
        }
    }

    /**
     * Starts from an empty table list and attaches all six slot listeners. Call removeListeners
     * first if they are already attached, because each add overwrites its field.
     */
    public void reattachAllListeners() {
        if (availableTables != null)
            availableTables.clear();
        else
            availableTables = new ArrayList();

        addScopaClassicaTableListener();
        addScopaNRTableListener();
        addScopaAssoTableListener();
        addScopaAssoNRTableListener();
        addScopaSbarazzinoTableListener();
        addScopaSbarazzinoNRTableListener();
    }

    /**
     * Each call builds a new listener. cancelGame detaches only the instance stored in
     * invitedPlayersListener, so the returned object must be kept there to be removable.
     */
    public final ValueEventListener getInvitedPlayersValueEventListener() {
        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {}

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (removeGame) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        Object value = dataSnapshot.getValue(Integer.class);
                        int index = 0;
                        // A missing value with both seats filled is ignored, so deleting the count
                        // after the players have joined does not close the waiting room.
                        if (value == null) {
                            int counter = 0;
                            for (int i = 0; i < players.length; i++) {
                                if (players[i] != null) {
                                    counter++;
                                }
                            }
                            if (counter > 1) {
                                return;
                            }
                        }
                        // A missing value counts as 0.
                        invitedPlayersCount = dataSnapshot.getValue(Integer.class) == null ? 0
                                        : dataSnapshot.getValue(Integer.class).intValue();
                        AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + invitedPlayersCount);
                        // createRoom stores the invitees plus one, so one or fewer means only the
                        // host is counted. A decline that decrements the count or removes the node
                        // lands here, which closes an unstarted room's dialog with popup 7 and
                        // clears the game id.
                        if (invitedPlayersCount <= 1) {
                            if (!gameStarted
                                    && getActivity().isGameDialogShowing()) {
                                getActivity().closeGameDialog();
                                getActivity().showPopup(7);
                            }
                            idGameMultiplayerString = "";
                            gameStarted = false;
                        } else {
                            int counterOnline = 0;
                            for (; index < players.length; index++) {
                                if (players[index] != null) {
                                    counterOnline++;
                                }
                            }
                            AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                            // Example: createRoom with one invitee stores 2. Once
                            // updateParticipants has filled both seats, 2 <= 2 starts
                            // managerSeedRoom, whose isCancelled guard stops a second run.
                            if (invitedPlayersCount <= counterOnline) {
                                GoogleGameManager.this.managerSeedRoom();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Stops the send-abort timer first. The move is written only while messageRef exists, the game
     * has started and the card manager is in multiplayer; otherwise the message is dropped without
     * a retry.
     */
    public void sendMessagePlayer(String message) {
        if (getActivity() != null && getActivity().getApplication() != null) {
            ((CustomApplication) getActivity().getApplication()).stopAbortSendMessageTimer();
        }
        if (message != null && !message.equals("") && !removeGame) {
            AppLog.debug("GoogleGameManager sendMessagePlayer message: " + message);
            AppLog.debug("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastReceivedMessage);
            AppLog.debug("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (messageRef != null));
            AppLog.debug("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStarted);
            AppLog.debug("GoogleGameManager sendMessagePlayer isMultiplayer: " + CardGameManager.getInstance().isMultiplayer());
            try {
                if (messageRef != null && !removeGame && gameStarted && CardGameManager.getInstance().isMultiplayer()) {
                    messageRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData data) {
                            AppLog.debug("GoogleGameManager sendMessagePlayer mutableData: " + data);
                            if (removeGame) {
                                return Transaction.abort();
                            }
                            // The node must already hold a string, as createRoom or
                            // findMatchOnline seeded it. A removed node aborts the write instead
                            // of being recreated.
                            if (data != null && data.getValue(String.class) != null) {
                                data.setValue(message);
                                return Transaction.success(data);
                            }
                            if (ConnectionChecker.isConnected()) {
                                sendMessageFailure(message);
                            }
                            return Transaction.abort();
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            AppLog.debug("GoogleGameManager sendMessagePlayer onComplete commit: " + committed);
                            AppLog.debug("GoogleGameManager sendMessagePlayer onComplete message: " + message);
                            // On commit the message becomes the local seat's lastMessage, so
                            // onMessageSnapshot skips it when the listener echoes it back, and the
                            // send counter returns to 0.
                            if (committed) {
                                lastMessage = "";
                                counterScopaInvioMessaggioGiocatore = 0;
                                if (currentParticipant == null) {
                                    currentParticipant = getParticipantForTablePosition((byte) 1);
                                }
                                if (currentParticipant != null) {
                                    currentParticipant.setLastMessage(message);
                                }
                            } else {
                                if (!removeGame)
                                    sendMessageFailure(message);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("ScopaConAccuso", "Exception GoogleGameManager sendMessagePlayer message: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Zeroes the score tally and clears the per-game message state. Clearing isCancelled and
     * hasPendingMove reopens the once-guards of managerSeedRoom and managerRcWaitingRoom.
     */
    public void resetGameState() {
        playerCards = 0;
        opponentCards = 0;
        playerCoins = 0;
        opponentCoins = 0;
        playerSettebello = 0;
        opponentSettebello = 0;
        playerPrimiera = 0;
        opponentPrimiera = 0;
        playerScope = 0;
        opponentScope = 0;
        playerNapola = 0;
        opponentNapola = 0;
        playerAccusi = 0;
        opponentAccusi = 0;
        playerRoundPoints = 0;
        opponentRoundPoints = 0;
        playerTotalPoints = 0;
        opponentTotalPoints = 0;
        hasPendingMove = false;
        isCancelled = false;
        CardGameManager.getInstance().resetMasterPosition();
        CardGameManager.getInstance().setRematch(false);
        lastReceivedMessage = null;
        clearOpponentCardMessage();
        payload = null;
        gameStage = 0;
        lastMessage = "";
    }

    /**
     * The opponent is the seat at table position 0. The result is -1 when no seat holds that
     * position or when addParticipantInfo has not set a level yet, since seats start at -1.
     */
    public int getOpponentLevel() {
        Participant participantMultiplayer = getParticipantForTablePosition((byte) 0);
        AppLog.debug("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello() participantMultiplayer != null: "
                + (participantMultiplayer != null));
        if (participantMultiplayer != null) {
            AppLog.debug("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello(): " + participantMultiplayer.getLevel());
            return participantMultiplayer.getLevel();
        }
        AppLog.debug("GoogleGameManager getLivelloOpponentPlayer -1");
        return -1;
    }

    /**
     * Posts the FCM v1 message JSON built by createNotification or deleteNotification. Volley's
     * JsonObjectRequest sends POST when given a body. Responses and errors are only logged, so a
     * failed notice is never retried.
     */
    public final void sendNotification(JSONObject notification, String caller) {
        try {
            AppLog.debug("GoogleGameManager sendNotification notification: " + notification);
            AppLog.debug("GoogleGameManager sendNotification chiamante: " + caller);
            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/v1/projects/your-project-id/messages:send", notification,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppLog.debug("GoogleGameManager sendNotification onResponse: " + response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.debug("GoogleGameManager sendNotification onErrorResponse: " + error.toString());
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse == null) {
                        return;
                    }
                    String.valueOf(networkResponse.statusCode);
                    String body = "";
                    try {
                        body = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                    AppLog.debug("GoogleGameManager sendNotification onErrorResponse body: " + body);
                }
            }) {
                @Override
                public Map getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    try {
                        // A token failure is logged and the request goes out without
                        // Authorization.
                        headers.put("Authorization", "Bearer " + GoogleGameManager.fetchAccessToken());
                    } catch (IOException e) {
                        AppLog.debug("GoogleGameManager sendNotification getHeaders Exception message: " + e.getMessage());
                        e.printStackTrace();
                    }
                    headers.put("Content-Type", "application/json");
                    // Only the header names are logged, the bearer token stays out of the log
                    AppLog.debug("GoogleGameManager sendNotification getHeaders params: " + headers.keySet());
                    return headers;
                }
            };
            AppLog.debug("GoogleGameManager sendNotification getActivity() != null? " + (getActivity() != null));
            // Without an activity the request is built but never queued.
            if (getActivity() != null && RequestQueue.get(getActivity()) != null) {
                RequestQueue.get(getActivity()).add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local seat is the one whose display name equals getDisplayName. With at least two seats
     * filled, roles go out starting from that seat and wrap around. Example: with the local seat
     * at index 1, index 1 gets role 1, the index wraps to 0, and that seat gets role 0. With no
     * local seat, or only one player, the session is left through deleteMe(true).
     */
    public final void assignRoles() {
        AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray.length: " + players.length);
        int idUserParticipant = -1;
        int playersCount = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + i);
                if (players[i].getDisplayName().equals(getDisplayName())) {
                    idUserParticipant = i;
                }
                playersCount++;
            }
        }
        AppLog.debug("GoogleGameManager assignRoleParticipant idUserParticipant: " + idUserParticipant);
        AppLog.debug("GoogleGameManager assignRoleParticipant players: " + playersCount);
        if (idUserParticipant >= 0 && idUserParticipant < players.length && playersCount > 1) {
            rolesAssigned = true;
            int index = idUserParticipant;
            Participant userParticipant = players[index];
            int requiredPlayers = getRequiredPlayers();
            AppLog.debug("GoogleGameManager assignRoleParticipant players: " + requiredPlayers);
            // Roles are handed out starting from the user's own slot and wrapping around
            int role = 2;
            for (int i = 0; i < requiredPlayers; i++) {
                Participant participant = players[index];
                if (participant != null) {
                    if (requiredPlayers == 2) {
                        if (i == 0) {
                            role = 1;
                        } else if (i == 1) {
                            role = 0;
                        }
                    }
                    participant.setPositionGameTable(role);
                    // The opponent's name, when present, becomes infoGameMultiplayer, which
                    // getNameOpponentPlayer shows.
                    if (players[index].getPositionGameTable() == 0 && players[index].getName() != null
                            && !players[index].getName().equals("")) {
                        setPendingName(players[index].getName());
                    }
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + index);
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray idParticipant: "
                            + players[index].getDisplayName());
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray positionGameTable: "
                            + PlayerPosition.getPositionName((byte) players[index].getPositionGameTable()));
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray image: "
                            + players[index].getPhotoUri());
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: "
                            + players[index].isOnline());
                }
                // Wrapping compares with requiredPlayers, so players needs at least
                // getRequiredPlayers() slots for index to stay in range.
                if (++index == requiredPlayers) {
                    index = 0;
                }
            }
        } else {
            rolesAssigned = false;
            deleteMe(true);
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                AppLog.debug("GoogleGameManager checkRoleParticipant participantMultiplayerArray index: " + i + " id: "
                        + players[i].getDisplayName() + " room: " + players[i].getPositionRoom() + " role: "
                        + PlayerPosition.getPositionName((byte) players[i].getPositionGameTable()));
            }
        }
    }

    /**
     * Modes 1 to 5 map to their own slots. Mode 6 and any other value fall through to the variant
     * 6 slot, though setGameMode keeps gameMode within 1 to 6.
     */
    public DatabaseReference getMatchmakerRef() {
        int mode = getGameMode();

        if (mode == 1) {
            return classicaMatchmakerRef;
        } else if (mode == 2) {
            return nrMatchmakerRef;
        } else if (mode == 3) {
            return assoMatchmakerRef;
        } else if (mode == 4) {
            return assoNrMatchmakerRef;
        } else if (mode == 5) {
            return sbarazzinoMatchmakerRef;
        }
        return sbarazzinoNrMatchmakerRef;
    }

    /**
     * Each profile value that is still blank (currentPlayerId, displayNameUser, displayName,
     * photoUri) starts its own getCurrentPlayer request, so one call can start up to four. Only
     * success listeners are attached. A failed request leaves its value blank, and the next call
     * asks again. The callbacks run later, outside this lock, in any order.
     */
    public synchronized void setInfoUser(String sorgente) {
        try {
            if (getActivity() == null) {
                return;
            }
            AppLog.debug("GoogleGameManager setInfoUser sorgente: " + sorgente);
            String playerId = currentPlayerId;
            if (playerId == null || playerId.trim().equals("")) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    PlayersClient gamesClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.getPlayerId() != null) {
                                    currentPlayerId = player.getPlayerId();
                                    // loadLivelloSnapshot is skipped while isLoadToSnapshot() is
                                    // true, but the name is still stored.
                                    if (!AnalyticsTracker.getInstance().isLoadToSnapshot()) {
                                        loadLivelloSnapshot();
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser idWhoMasterSlave: "
                                            + currentPlayerId);
                                    AppLog.debug("GoogleGameManager setInfoUser isLoadToSnapshotBool: "
                                            + AnalyticsTracker.getInstance().isLoadToSnapshot());
                                }
                            }
                        });
                    }
                }
            }
            AppLog.debug("GoogleGameManager setInfoUser 1 idWhoMasterSlave: " + currentPlayerId);
            AppLog.debug("GoogleGameManager setInfoUser 2 idWhoMasterSlave: " + currentPlayerId);
            String nameUser = displayNameUser;
            if (nameUser == null || nameUser.trim().equals("")) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    AppLog.debug("GoogleGameManager setInfoUser nameUserPlayer googleSignInAccount isExpired? "
                            + googleSignInAccount.isExpired());
                    PlayersClient gamesClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                // The value passed to setDisplayNameUser is set to "..." first. A
                                // null player or a blank getName() therefore leaves "..." in place
                                // rather than an empty name.
                                displayNameUser = "...";
                                if (player != null) {
                                    if (player.getName() != null && !player.getName().trim().equals("")) {
                                        displayNameUser = formatUserName(player.getName().trim());
                                    }
                                    if (getActivity() != null) {
                                        getActivity()
                                                .setVisibilityNameUser(displayNameUser);
                                        getActivity().refreshUserProfileDialog();
                                        getActivity().updateBanners();
                                    }
                                }
                            }
                        });
                    }
                }
            }
            String displayNameUserPlayer = displayName;
            if (displayNameUserPlayer == null || displayNameUserPlayer.trim().equals("")) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    AppLog.debug("GoogleGameManager setInfoUser displayNameUserPlayer googleSignInAccount isExpired? "
                            + googleSignInAccount.isExpired());
                    PlayersClient gamesClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.getDisplayName() != null && !player.getDisplayName().trim().equals("")) {
                                    displayName = player.getDisplayName().trim();
                                    // The presence write and the topic subscription wait for this
                                    // callback, because both are keyed on the display name.
                                    if (SettingsActivity.isNotificationEnabled()) {
                                        GoogleGameManager.this.updateUserOnline("setInfoUser");
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser displayNameUserPlayer? "
                                            + displayName);
                                    subscribeToTopic();
                                    if (getActivity() != null) {
                                        getActivity().refreshUserProfileDialog();
                                        getActivity().updateBanners();
                                    }
                                }
                            }
                        });
                    }
                }
            }
            // A null photo starts a request; once the icon is known, later calls skip it.
            if (photoUri == null) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    PlayersClient gamesClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.getIconImageUri() != null) {
                                    photoUri = player.getIconImageUri();
                                    if (getActivity() != null) {
                                        getActivity()
                                                .setVisibilityPhotoUser(photoUri);
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser uriPhotoUserPlayer: "
                                            + photoUri);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager setInfoUser");
            e.printStackTrace();
        }
    }

    /**
     * Synchronized. The removeGame check makes the teardown run once per session, until
     * resetAllState clears the flag. direct true means the local player chose to leave: presence
     * may be refreshed, and the main menu and the player-left notices are skipped.
     */
    public synchronized void cancelGame(boolean direct) {
        try {
            AppLog.debug("GoogleGameManager cancelGame direct: " + direct);
            AppLog.debug("GoogleGameManager cancelGame removeGameBoolean: " + removeGame);
            if (removeGame) {
                return;
            }
            // Set before anything is detached, so listener callbacks and abort methods that fire
            // during the teardown see removeGame and return.
            removeGame = true;
            if (getActivity() != null && !getActivity().isFinishing() && SettingsActivity.isNotificationEnabled() && direct) {
                updateUserOnline("cancelGame");
            }
            // Count the other participants that are still online
            otherPlayersOnline = 0;
            // Counts only seats marked online whose display name differs from the local one. The
            // result is kept in otherPlayersOnline, which deleteMeInInfo later reads to decide
            // whether the whole node goes.
            for (byte i = 0; players != null && i < players.length; i++) {
                Participant participant = players[i];
                if (participant != null && participant.isOnline() && !players[i].getDisplayName().equals(getDisplayName())) {
                    otherPlayersOnline++;
                }
            }
            this.activity = getActivity();
            AppLog.debug("GoogleGameManager cancelGame mainActivity != null: " + (this.activity != null));
            MainActivity mainActivity = this.activity;
            if (mainActivity != null) {
                mainActivity.hidePopup(37);
            }
            AppLog.debug("GoogleGameManager cancelGame messageGameReference != null: " + (messageRef != null));
            AppLog.debug("GoogleGameManager cancelGame messageValueEventListener != null: " + (messageListener != null));
            // Each removal needs the exact instance that was attached. messageRef is nulled
            // afterwards so sendMessagePlayer and reattachMessageListener stop.
            if (messageRef != null && messageListener != null) {
                messageRef.removeEventListener(messageListener);
                messageRef = null;
            }
            AppLog.debug("GoogleGameManager cancelGame matchGameReference != null: " + (matchGameReference != null));
            if (matchGameReference != null) {
                AppLog.debug("GoogleGameManager cancelGame infoValueEventListener != null: " + (infoListener != null));
                if (infoListener != null) {
                    matchGameReference.child("info").removeEventListener(infoListener);
                    infoListener = null;
                }
                AppLog.debug("GoogleGameManager cancelGame gameValueEventListener != null: " + (gameListener != null));
                if (gameListener != null) {
                    matchGameReference.removeEventListener(gameListener);
                    gameListener = null;
                }
                if (invitedPlayersListener != null) {
                    // -1 marks the invitedPlayers listener as gone, the same marker the other
                    // detach paths use.
                    invitedPlayersCount = -1;
                    matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayersListener);
                    invitedPlayersListener = null;
                }
                if (readyListener != null) {
                    matchGameReference.child("readyToPlay").removeEventListener(readyListener);
                    readyListener = null;
                }
                if (player1Listener != null) {
                    matchGameReference.child("player1").removeEventListener(player1Listener);
                    player1Listener = null;
                }
                if (player2Listener != null) {
                    matchGameReference.child("player2").removeEventListener(player2Listener);
                    player2Listener = null;
                }
                if (player1BisListener != null) {
                    matchGameReference.child("player1Bis").removeEventListener(player1BisListener);
                    player1BisListener = null;
                }
                if (player2BisListener != null) {
                    matchGameReference.child("player2Bis").removeEventListener(player2BisListener);
                    player2BisListener = null;
                }
            }
            if (gameStarted && direct && otherPlayersOnline > 1) {
                for (int i = 0; players != null && i < players.length; i++) {
                    Participant participant = players[i];
                    if (participant != null && participant.getPositionGameTable() == 1) {
                        String playerKey = "";
                        if (i == 0) {
                            playerKey = "player1";
                        } else if (i == 1) {
                            playerKey = "player2";
                        }
                        playerKey.equals("");
                        String playerBisKey = "";
                        if (i == 0) {
                            playerBisKey = "player1Bis";
                        } else if (i == 1) {
                            playerBisKey = "player2Bis";
                        }
                        playerBisKey.equals("");
                    }
                }
            }
            resetGameState();
            CardGameManager.getInstance().getStateGame().reset();
            cancelDirect = direct;
            if (CustomApplication.getInstance() != null) {
                // direct is forwarded to stopAllTimers, and onMatchFinished runs only when the
                // card state reports game over.
                CustomApplication.getInstance().stopAllTimers(direct);
                if (CardGameManager.getInstance().getStateGame().isGameOver()) {
                    CustomApplication.getInstance().onMatchFinished();
                }
            }
            if (getActivity() != null) {
                getActivity().resetGameView();
                getActivity().clearTable();
                getActivity().onGameCancelled(direct);
            }
            AppLog.debug("GoogleGameManager cancelGame isPartitaFinita: " + CardGameManager.getInstance().getStateGame().isGameOver());
            if (!direct && getActivity() != null) {
                getActivity().showMainMenu();
            }
            lastReceivedMessage = null;
            clearOpponentCardMessage();
            payload = null;
            gameStage = 0;
            // On a non-direct cancel the local seat is forgotten, and on the UI thread the
            // activity is told about each seat still marked online, by its name or, failing that,
            // its display name.
            if (!direct) {
                currentParticipant = null;
                for (byte i = 0; i < players.length; i++) {
                    Participant participant = players[i];
                    if (participant != null && participant.isOnline()) {
                        Participant onlineParticipant = players[i];
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().notifyPlayerLeft(
                                            onlineParticipant.getName() != null && !onlineParticipant.getName().trim().equals("")
                                                    ? onlineParticipant.getName().trim()
                                                    : onlineParticipant.getDisplayName(),
                                            onlineParticipant.getPositionGameTable());
                                }
                            });
                        }
                    }
                }
            }
            CardGameManager.getInstance().resetMasterPosition();
            CardGameManager.getInstance().setRematch(false);
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "GoogleGameManager cancelGame Exception", e);
        }
    }

    /**
     * Before the card state flag "inizio_partita_multiplayer" is set, the opponent is the Android
     * team name from resources, or "Android" when there is no main activity. Afterwards it is
     * infoGameMultiplayer. Both pass through formatUserName.
     */
    public String getNameOpponentPlayer() {
        return formatUserName(!CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer").booleanValue()
                ? CustomApplication.getMainActivity() != null
                        ? CustomApplication.getMainActivity().getResources().getString(it.dt.scopaconaccuso.ui.R.string.android_team_name)
                        : "Android"
                : infoGameMultiplayer);
    }

    /**
     * Writes the local seat's data into the slot pair of its room position: position 1 uses
     * player2 and player2Bis, any other position player1 and player1Bis. getRoom goes to the plain
     * slot for addParticipantInfo, and the player id to the Bis slot for
     * addInfoBisParticipantMultiplayer. Nothing is written until some seat holds table position 1.
     */
    public void setMyInfoPlayerValue() {
        if (!removeGame && matchGameReference != null) {
            AppLog.log("GoogleGameManager setMyInfoPlayerValue != null");
            Participant myInfo = getParticipantForTablePosition((byte) 1);
            if (myInfo != null) {
                int positionRoom = myInfo.getPositionRoom();
                String playerKey = positionRoom != 0 && positionRoom == 1 ? "player2" : "player1";
                matchGameReference.child(playerKey).setValue(getRoom());
                int positionRoomBis = myInfo.getPositionRoom();
                String playerBisKey = positionRoomBis != 0 && positionRoomBis == 1 ? "player2Bis" : "player1Bis";
                matchGameReference.child(playerBisKey).setValue(getCurrentPlayerId());
            }
        }
    }

    //----------------------------------
    public void finishLeaderboardActivity() {
        try {
            // 9004 is the request code that showLeaderboard uses.
            getActivity().finishActivity(9004);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getNameUserPlayer() {
        try {
            String name = displayNameUser;
            // A blank name triggers setInfoUser. The method returns whatever displayNameUser holds once
            // that call returns, which may still be empty.
            if (name == null || name.trim().equals("")) {
                setInfoUser("getNameUserPlayer");
            }
            return displayNameUser;
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getNameUserPlayer");
            return "";
        }
    }

    /**
     * Read through getNameOpponentPlayer once the multiplayer start flag is set.
     */
    public void setPendingName(String infoGameMultiplayer) {
        this.infoGameMultiplayer = infoGameMultiplayer;
    }

    //----------------------------------
    public void finishSignInActivity() {
        try {
            // Closes the sign-in activity that signIn started under the same request code.
            getActivity().finishActivity(RC_SIGN_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------
    public int getRequiredPlayers() {
        // Seat count of a match. assignRoles walks this many slots and players has two, so raising
        // it needs a larger players array.
        return 2;
    }

    //----------------------------------
    public void setMultiplayerActive(boolean active) {
        this.multiplayerActive = active;
    }

    /**
     * Runs a one-time query under gamesReference and chooses between resetting the step and aborting
     * it, based on whether participantId is present.
     */
    public final void checkAbort(String participantId, int step, int abortType) {
        try {
            AppLog.log("GoogleGameManager checkAbort abortType: " + abortType);
            // Without the games reference or a key there is nothing to check, so the step's
            // counter is reset and no read happens.
            if (gamesReference == null || participantId == null || participantId.equals("")) {
                resetStep(abortType);
                return;
            }
            AppLog.log("GoogleGameManager checkAbort Si abortType: " + abortType);
            gamesReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager checkAbort dataSnapshot: " + dataSnapshot);
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        // Callers pass a game key, so this tests whether the game node still
                        // exists. If it does, the failed step is retried through runAbortStep; if
                        // not, it is cleaned up below. The read downloads every child of the games
                        // root.
                        if (data.getKey().equals(participantId)) {
                            runAbortStep(step, abortType);
                            return;
                        }
                    }
                    // Types 1 and 3 restart the friend match search. Type 4 clears the played-card
                    // count and room key. Every type then reaches resetStep, always after those
                    // steps.
                    if (abortType != 3 && abortType != 1) {
                        if (abortType == 4) {
                            mCounterAbortDeclineInvitePlayer = 0;
                            matchmakerKey = "";
                        }
                    } else {
                        GoogleGameManager.this.findFriendMatchOnline("switchTypeAbort");
                    }
                    resetStep(abortType);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager checkAbort onCancelled: " + databaseError.getMessage());
                    // A cancelled read is treated like a game that still exists and is retried.
                    runAbortStep(step, abortType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first seat with that table position, or null. Position 1 is the local seat once
     * addParticipant or assignRoles has run, and 0 is the opponent.
     */
    public Participant getParticipantForTablePosition(byte position) {
        int index = 0;
        while (true) {
            Participant[] participants = players;
            if (index >= participants.length) {
                return null;
            }
            Participant participant = participants[index];
            if (participant != null && participant.getPositionGameTable() == position) {
                break;
            }
            index++;
        }
        return players[index];
    }

    /**
     * Finds the seat whose display name equals participantId and, if it is online, marks it
     * offline with signature "0". A seat already offline, or no match, ends with nothing done.
     * Losing the local seat leaves the game through deleteMe(false); losing an opponent that is on
     * turn, while the turn timer runs, ends that turn.
     */
    public final void setParticipantOffline(String participantId) {
        try {
            if (participantId != null && !participantId.equals("")) {
                int index = 0;
                Participant offlineParticipant;
                while (true) {
                    Participant[] participants = players;
                    if (participants != null && index < participants.length) {
                        if (participants[index] == null) {
                            index++;
                            continue;
                        }
                        AppLog.log("GoogleGameManager setParticipantOffline positionRoom: " + players[index].getPositionRoom()
                                + " isOnline? " + players[index].isOnline() + " seed: " + players[index].getSignature());
                        if (!players[index].getDisplayName().equals(participantId)) {
                            index++;
                            continue;
                        }
                        AppLog.log("GoogleGameManager setParticipantOffline positionPlayer: "
                                + PlayerPosition.getPositionName((byte) players[index].getPositionGameTable()));
                        // Only a participant still marked online is switched offline
                        if (players[index].isOnline()) {
                            players[index].setOnline(false);
                            players[index].setSignature("0");
                            offlineParticipant = players[index];
                            AppLog.log("GoogleGameManager setParticipantOffline positionRoom: " + players[index].getPositionRoom());
                            // Only other seats get the offline notice; the local seat is handled
                            // by deleteMe below.
                            if (getActivity() != null && players[index].getPositionGameTable() != 1) {
                                int position = index;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity()
                                                .showParticipantOffline(players[position].getName() != null
                                                        && !players[position].getName().trim().equals("")
                                                        ? players[position].getName().trim()
                                                        : players[position].getDisplayName(),
                                                        players[position].getPositionGameTable());
                                    }
                                });
                            }
                            break;
                        }
                    }
                    offlineParticipant = null;
                    break;
                }
                AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer == null: " + (offlineParticipant == null));
                if (offlineParticipant == null) {
                    return;
                }
                AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer getPositionGameTable: "
                        + PlayerPosition.getPositionName((byte) offlineParticipant.getPositionGameTable()));
                if (offlineParticipant.getPositionGameTable() == 1) {
                    deleteMe(false);
                    return;
                }
                AppLog.log("GoogleGameManager setParticipantOffline stato del gioco: "
                        + CardGameManager.getInstance().getStateGame().getInt("stato_del_gioco_per_giocatore"));
                // States 1 and 2 of "stato_del_gioco_per_giocatore" skip the turn check. In any
                // other state, the offline seat's turn is ended only if it is the seat on turn and
                // the turn timer is running.
                if (CardGameManager.getInstance().getStateGame().getInt("stato_del_gioco_per_giocatore").intValue() != 1
                        && CardGameManager.getInstance().getStateGame().getInt("stato_del_gioco_per_giocatore").intValue() != 2) {
                    AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + true);
                    AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getPositionGameTable(): "
                            + offlineParticipant.getPositionGameTable());
                    AppLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: "
                            + CardGameManager.getInstance().getStateGame().getInt("giocatore_di_turno"));
                    AppLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: "
                            + ((CustomApplication) getActivity().getApplication()).isPlayerTurnTimerRunning());
                    if (offlineParticipant.getPositionGameTable() == CardGameManager.getInstance().getStateGame().getInt("giocatore_di_turno").intValue()
                            && ((CustomApplication) getActivity().getApplication()).isPlayerTurnTimerRunning() && getActivity() != null) {
                        getActivity().endTurnTimerForPlayer(offlineParticipant.getPositionGameTable(), false, "GoogleGameManager setParticipantOffline");
                        return;
                    }
                }
                return;
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager setParticipantOffline(String)");
        }
    }

    public final void checkLeaderboardAction() {
        try {
            // actionPostSignIn holds the action to resume after sign-in: 0 updates and shows the
            // leaderboards, 1 only updates them. Resetting it to -1 makes the action run once.
            if (actionPostSignIn == 0) {
                updateLeaderboard();
                showLeaderboard();

                actionPostSignIn = -1;
            } else if (actionPostSignIn == 1) {
                updateLeaderboard();

                actionPostSignIn = -1;
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionLeaderboardGooglePlayGame");
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive match on display name; null for a blank name or when no seat matches.
     */
    public Participant getParticipantMultiplayerForDisplayName(String name) {
        try {
            if (name != null && !name.equals("") && players != null) {
                int index = 0;
                while (true) {
                    Participant[] participants = players;
                    if (index >= participants.length) {
                        return null;
                    }
                    Participant participant = participants[index];
                    if (participant != null && participant.getDisplayName().equals(name)) {
                        break;
                    }
                    index++;
                    index = (byte) index;
                }
                return players[index];
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getParticipantMultiplayerForDisplayName()");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Online seats get a null signature and connected false; offline seats get signature "0" and
     * connected true. The readyToPlay node goes back to 0, so addReadyToPlayListener's increments
     * count again from zero, and readySent is cleared.
     */
    public void resetReadyToPlay() {
        int index = 0;
        while (true) {
            Participant[] participants = players;
            if (index >= participants.length) {
                break;
            }
            Participant participant = participants[index];
            if (participant != null) {
                if (participant.isOnline()) {
                    players[index].setSignature(null);
                    players[index].setConnected(false);
                } else {
                    players[index].setSignature("0");
                    players[index].setConnected(true);
                }
            }
            index++;
        }
        DatabaseReference reference = matchGameReference;
        if (reference != null && reference.child("readyToPlay") != null) {
            matchGameReference.child("readyToPlay").setValue(0);
        }
        getInstance().resetReadySent();
    }

    /**
     * Runs from signInFirebase after the Firebase sign-in, which checkMultiplayer requires. Each
     * action resets to -1 after one run. Example: a send that failed while signed out left action
     * 4, so sendMessagePlayer(lastMessage) runs here.
     */
    public final void checkMultiplayerAction() {
        try {
            AppLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_CREA_TAVOLO_MULTIPLAYER? " + (actionPostSignIn == 2));
            AppLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_TAVOLI_DISPONIBILI_MULTIPLAYER? " + (actionPostSignIn == 3));

            if (actionPostSignIn == 2) {
                checkMultiplayer(true);
                actionPostSignIn = -1;

            } else if (actionPostSignIn == 3) {
                checkMultiplayer(false);
                actionPostSignIn = -1;

            } else if (actionPostSignIn == 4) {
                sendMessagePlayer(lastMessage);
                actionPostSignIn = -1;
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionMultiplayerGooglePlayGame");
            e.printStackTrace();
        }
    }

    /**
     * Room position equals the slot index given by addParticipant, so this usually finds
     * players[positionRoom]. Values below 0 or not below players.length return null, as does
     * getPositionFromMessage's -1.
     */
    public Participant getParticipantMultiplayerPositionRoom(int positionRoom) {
        if (positionRoom >= 0) {
            try {
                Participant[] participants = players;
                if (participants != null && positionRoom < participants.length) {
                    int index = 0;
                    while (true) {
                        Participant[] current = players;
                        if (index >= current.length) {
                            return null;
                        }
                        Participant participant = current[index];
                        if (participant != null && participant.getPositionRoom() == positionRoom) {
                            break;
                        }
                        index++;
                        index = (byte) index;
                    }
                    return players[index];
                }
            } catch (Exception e) {
                Log.e("ScopaConAccuso", "Exception GoogleGameManager getParticipantMultiplayerPositonRoom()");
            }
        }
        return null;
    }

    public void resetReadySent() {
        readySent = false;
    }

    /**
     * Action 5, set by showUserProfile before sign-in, opens the profile popup once.
     */
    public final void checkProfileAction() {
        try {
            if (actionPostSignIn == 5) {
                actionPostSignIn = -1;

                if (getActivity() != null) {
                    getActivity().showPopup(10);
                }

            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionpProfiloUtenteGooglePlayGame");
            e.printStackTrace();
        }

    }

    /**
     * Returns the table position of the seat whose room position equals the card state's
     * "posizione_master", or 2 when no seat matches.
     */
    public int getPositionMasterInMultiplayer() {
        int index = 0;
        while (true) {
            Participant[] participants = players;
            if (index >= participants.length) {
                return 2;
            }
            if (participants[index] != null) {
                AppLog.log("GoogleGameManager getPositionMasterInMultiplayer positionRoom: " + players[index].getPositionRoom()
                        + " isOnline? " + players[index].isOnline() + " position table: "
                        + PlayerPosition.getPositionName((byte) players[index].getPositionGameTable()));
                if (players[index].getPositionRoom() == CardGameManager.getInstance().getStateGame().getInt("posizione_master").intValue()) {
                    return players[index].getPositionGameTable();
                }
            }
            index++;
        }
    }

    /**
     * Values outside 1 to 6 are ignored and the old mode stays.
     */
    public void setGameMode(int gameMode) {
        if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            this.gameMode = gameMode;
        }
    }

    /**
     * Loads the single top score and adds a bonus that grows with the gap to it. Example: top
     * 1000, score 200, bonus 10 gives a gap share of (1000 - 200) / 8 = 100, which exceeds 10 and
     * keeps 200 + 100 below 1000, so 300 is submitted; with doubleBonus the divisor is 4 and 400
     * is submitted. Without a positive top score, score + bonus goes out. When signed out it only
     * sets action 1.
     */
    public final void checkBonusPlayerLeader(int leaderboardResId, int bonus, long score, boolean doubleBonus) {
        try {
            if (!isSignedIn()) {
                actionPostSignIn = 1;
                return;
            }
            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadTopScores(getActivity().getString(leaderboardResId), 2, 0, 1)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener() {
                        public void handleScores(AnnotatedData data) {
                            try {
                                if (data != null) {
                                    Iterator iterator = ((LeaderboardsClient.LeaderboardScores) data.get()).getScores().iterator();
                                    long bonusToAdd = bonus;
                                    boolean submitted = false;
                                    while (!submitted && iterator.hasNext()) {
                                        LeaderboardScore leaderScore = (LeaderboardScore) iterator.next();
                                        if (leaderScore != null && leaderScore.getRawScore() > 0L) {
                                            long topScore = leaderScore.getRawScore();
                                            long currentScore = score;
                                            // Bonus grows to a share of the gap to the top score
                                            long gap = (topScore - currentScore) / (doubleBonus ? 4 : 8);
                                            // The bonus is replaced only when the share is
                                            // positive, larger than bonus, and still leaves the
                                            // result below the top score; otherwise bonus is added
                                            // as given.
                                            if (gap > 0L && bonus < gap && currentScore + gap < topScore) {
                                                bonusToAdd = gap;
                                            }
                                            submitScoreLeader(leaderboardResId, currentScore + bonusToAdd);
                                            submitted = true;
                                        }
                                    }
                                    if (!submitted) {
                                        submitScoreLeader(leaderboardResId, score + bonus);
                                    }
                                } else {
                                    submitScoreLeader(leaderboardResId, score + bonus);
                                }
                            } catch (Exception e) {
                                submitScoreLeader(leaderboardResId, bonus);
                                Log.e("ScopaConAccuso", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            handleScores((AnnotatedData) result);
                        }
                    });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkBonusPlayerLeader");
        }
    }

    //------------------------
    public final ValueEventListener getReadyToPlayValueEventListener() {
        // On a positive count, a running close-room timer means the room is being closed instead.
        // Nothing happens while the deal counter is 0. Once the count reaches the number of seats
        // online and getNotificationsEnabled is true, the local dealer starts the master deal
        // timer and the other side calls giocaMultiplayer. deleteMe(false) is reached only when
        // the activity or the application is missing.
        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (removeGame) {
                        return;
                    }

                    if (dataSnapshot != null && dataSnapshot.getValue(Integer.class) != null) {
                        int value = dataSnapshot.getValue(Integer.class);
                        AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange value: " + value);
                        if (value > 0) {
                            if (getActivity() != null
                                    && getActivity().getApplication() != null
                                    && ((CustomApplication) getActivity().getApplication()).isCloseRoomForTimeoutRunning()) {
                                GoogleGameManager.this.closeRoomForTimeout();
                                return;
                            }

                            AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange CONTATORE_SMAZZATE_MULTIPLAYER: "
                                    + CardGameManager.getInstance().getStateGame().getInt("contatore_smazzate_multiplayer"));
                            if (CardGameManager.getInstance().getStateGame().getInt("contatore_smazzate_multiplayer").intValue() == 0) {
                                return;
                            }

                            int counterOnline = 0;
                            for (int i = 0; i < players.length; i++) {
                                if (players[i] != null
                                        && players[i].isOnline()) {
                                    counterOnline++;
                                }
                            }

                            AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange counterOnline: " + counterOnline);
                            // Example: with two seats online, each device's addReadyToPlayListener
                            // adds one, and the callback that sees 2 goes on to start the deal.
                            if (value >= counterOnline) {
                                if (!GoogleGameManager.getInstance().getNotificationsEnabled()) {
                                    return;
                                }

                                byte dealerPosition = PlayerPosition.toTablePosition(
                                        CardGameManager.getInstance().getStateGame().getInt("giocatore_mazziere").byteValue());
                                boolean giocatoreDiTurnoBool = true;
                                if (dealerPosition != 1) {
                                    giocatoreDiTurnoBool = false;
                                }
                                AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange isPartitaFinita: "
                                        + CardGameManager.getInstance().getStateGame().isGameOver());
                                AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange giocatoreDiTurnoBool: "
                                        + giocatoreDiTurnoBool);

                                if (giocatoreDiTurnoBool) {
                                    if (getActivity() != null
                                            && getActivity().getApplication() != null) {
                                        ((CustomApplication) getActivity().getApplication()).startSmazzataForMasterTimer();
                                        return;
                                    }
                                } else if (getActivity() != null) {
                                    getActivity().giocaMultiplayer();
                                    return;
                                }
                                AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange deleteMe");
                                GoogleGameManager.this.deleteMe(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * signInFirebase reads the flag after the Firebase sign-in and then loads the pending invite
     * once.
     */
    public void signInForInvite(boolean loadInvite) {
        this.loadInviteAfterSignIn = loadInvite;
        signIn(false);
    }

    /**
     * Stops the receive-abort timer on every callback. A string already handled, or equal to the
     * local seat's last sent message, is logged and skipped. A new one is stored in
     * lastReceivedMessage before messageReceiverManager runs. Exceptions are swallowed without a
     * log.
     */
    public final void onMessageSnapshot(DataSnapshot dataSnapshot) {
        try {
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).stopAbortMessageReceiverTimer();
            }
            if (!removeGame && CardGameManager.getInstance().isMultiplayer()) {
                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                    abortMessageListenerCount = 0;
                    String message = dataSnapshot.getValue(String.class);
                    if (currentParticipant == null) {
                        currentParticipant = getParticipantForTablePosition((byte) 1);
                    }
                    String lastReceived = lastReceivedMessage;
                    // Skip a message already handled or sent by this player
                    if (lastReceived == null || !lastReceived.equals(message)) {
                        Participant me = currentParticipant;
                        if (me == null || me.getLastMessage() == null || !message.equals(currentParticipant.getLastMessage())) {
                            lastReceivedMessage = message;
                            AppLog.log("GoogleGameManager addMessageListener ultimoMessaggioRicevuto: " + lastReceivedMessage);
                            messageReceiverManager(message);
                            return;
                        }
                    }
                    AppLog.log("GoogleGameManager addMessageListener sms gi\u00e0 ricevuto: " + message);
                    return;
                }
                // A missing or non-string value goes to abortMessageReceiver instead of being
                // dispatched.
                abortMessageReceiver();
                return;
            }
            AppLog.log("GoogleGameManager addMessageListener 2: " + CardGameManager.getInstance().isMultiplayer());
            AppLog.log("GoogleGameManager addMessageListener 4: RETURN");
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current value at once; a null result may be filled later by the request that
     * setInfoUser starts.
     */
    public Uri getUriPhotoUser() {
        AppLog.log("GoogleGameManager getUriPhotoUser uriPhotoUserPlayer: " + photoUri);
        if (photoUri == null) {
            setInfoUser("getUriPhotoUser");
        }
        return photoUri;
    }

    /**
     * When signed in, it opens all leaderboards under request code 9004 and hides popups 54 and
     * 55; a failure shows popup 55. When signed out, it sets action 0 and starts the sign-in,
     * after which checkLeaderboardAction, called from onConnected, updates and shows them.
     */
    public void showLeaderboard() {
        if (isSignedIn()) {
            actionPostSignIn = -1;
            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener() {
                        public void openLeaderboards(Intent intent) {
                            AppLog.log("GoogleGameManager showLeaderboard onSuccess");
                            if (getActivity() != null) {
                                getActivity().hidePopup(54);
                                getActivity().hidePopup(55);
                            }
                            getActivity().startActivityForResult(intent, 9004);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            openLeaderboards((Intent) result);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppLog.log("GoogleGameManager showLeaderboard onFailure");
                            if (getActivity() != null) {
                                getActivity().showPopup(55);
                            }
                        }
                    });
        } else {
            actionPostSignIn = 0;
            signIn(false);
        }
    }

    public void checkMultiplayer(boolean create) {
        AppLog.log("GoogleGameManager checkMultiplayer userFirebase != null? " + (this.firebaseUser != null));
        if (isSignedInFirebase()) {
            if (getActivity() != null) {
                getActivity().showTablesDialog(create);
            }
        } else {
            // The sign-in check here is isSignedInFirebase, not isSignedIn. Codes 2 and 3 reach
            // checkMultiplayerAction after sign-in.
            actionPostSignIn = create ? 2 : 3;
            this.signIn(false);
        }

    }

    public int getGameMode() {
        return gameMode;
    }

    /**
     * When signed in to Google, it shows popup 10. Otherwise it sets action 5 so that
     * checkProfileAction shows the popup after sign-in.
     */
    public void showUserProfile() {
        try {
            if (isSignedIn()) {
                if (getActivity() != null) {
                    getActivity().showPopup(10);
                }
            } else {
                AppLog.log("GoogleGameManager showProfiloUtente isSignedIn(): false");
                actionPostSignIn = 5;
                signIn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // First word of the name, capitalized, at most 15 characters
    public final String formatUserName(String name) {
        try {
            if (name != null && !name.trim().equals("")) {
                // Example: "aBC dEF" becomes "Abc": the first space-separated word, with its first
                // letter upper case and the rest lower case. A 19-letter single word is cut to its
                // first 15 characters. Null or blank input comes back unchanged.
                String[] words = name.split(" ");
                if (words != null && words.length > 0) {
                    name = words[0];
                }
                name = name.trim();
                if (name.length() > 0) {
                    name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                }
                if (name.length() > 15) {
                    int indexOf = name.indexOf(" ");
                    String shortName;
                    if (indexOf > 0) {
                        shortName = name.substring(0, indexOf);
                    } else {
                        shortName = name;
                    }
                    if (shortName.length() > 15) {
                        return shortName.substring(0, 15);
                    }
                    return shortName;
                }
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getNameUser");
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Maps gameMode to its localized variant name; returns "" without an activity or for an
     * unknown mode.
     */
    public String getVariantModeMultiplayerGameString() {
        try {
            // A null activity field is filled from getActivity and kept for later calls.
            if (activity == null && (activity = getActivity()) == null) {
                return "";
            }
            String string;
            switch (gameMode) {
                case 1:
                    string = activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.scopa_classica_mode_multiplayer);
                    break;
                case 2:
                    return activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.scopa_napola_rebello_mode_multiplayer);
                case 3:
                    return activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.assopigliatutto_mode_multiplayer);
                case 4:
                    return activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.assopigliatutto_napola_rebello_mode_multiplayer);
                case 5:
                    return activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.sbarazzino_mode_multiplayer);
                case 6:
                    return activity.getResources()
                            .getString(it.dt.scopaconaccuso.ui.R.string.sbarazzino_napola_rebello_mode_multiplayer);
                default:
                    return "";
            }
            return string;
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getVariantModeMultiplayerGameString");
            return "";
        }
    }

    /**
     * Creates the client first if it is missing. The listener is bound to the activity, and the
     * Tasks API drops activity-bound listeners when that activity stops. A failed silent sign-in
     * goes through onDisconnected.
     */
    public void signInSilently() {

        AppLog.log("GoogleGameManager signInSilently mGoogleSignInClient == null: " + (signInHelper == null));
        if (signInHelper == null) {
            initialize(getActivity());
        }
        AppLog.log("GoogleGameManager signInSilently()");

        signInHelper.silentSignIn()
                .addOnCompleteListener(
                        getActivity(),
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    AppLog.log("GoogleGameManager signInSilently(): success");
                                    onConnected(task.getResult());
                                } else {
                                    AppLog.log("GoogleGameManager signInSilently(): failure " + task.getException());
                                    onDisconnected();
                                }
                            }
                        });
    }

    /**
     * Counts consecutive turns in which the card was picked automatically for the local player at
     * table position 1, kept in that participant's consecutiveSkippedTurns. A manual pick resets it to 0. The 13th
     * automatic pick in a row makes it exceed 12 and calls deleteMe(false). Offline or missing
     * players are ignored.
     */
    public synchronized void checkSkipTurnConsecutive(boolean cartaSelezionataAutomaticamente) {
        AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo cartaSelezionataAutomaticamente: " + cartaSelezionataAutomaticamente);

        Participant player = getParticipantForTablePosition((byte) 1);
        if (player != null) {
            if (player.isOnline()) {
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo prima: " + player.getConsecutiveSkippedTurns());
                player.setConsecutiveSkippedTurns(cartaSelezionataAutomaticamente ? player.getConsecutiveSkippedTurns() + 1 : 0);
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo dopo: " + player.getConsecutiveSkippedTurns());
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo MAX_SALTO_TURNO_DI_GIOCO_CONSECUTIVI_IN_MULTIPLAYER: " + 12);
                if (player.getConsecutiveSkippedTurns() > 12) {
                    deleteMe(false);
                }
            }
        }
    }

    /**
     * Same mapping as getVariantModeMultiplayerGameString, for the given variant instead of
     * gameMode.
     */
    public String getVariantModeMultiplayerString(int gameVariant) {
        try {
            if (activity == null) {
                activity = getActivity();
                if (activity == null) {
                    return "";
                }
            }
            switch (gameVariant) {
                case 1:
                    return activity.getResources().getString(R.string.scopa_classica_mode_multiplayer);
                case 2:
                    return activity.getResources().getString(R.string.scopa_napola_rebello_mode_multiplayer);
                case 3:
                    return activity.getResources().getString(R.string.assopigliatutto_mode_multiplayer);
                case 4:
                    return activity.getResources().getString(R.string.assopigliatutto_napola_rebello_mode_multiplayer);
                case 5:
                    return activity.getResources().getString(R.string.sbarazzino_mode_multiplayer);
                case 6:
                    return activity.getResources().getString(R.string.sbarazzino_napola_rebello_mode_multiplayer);
                default:
                    return "";
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getVariantModeMultiplayerGameString");
        }
        return "";
    }

    /**
     * Local player data and the Firebase session are cleared, and the three managers disabled,
     * before the Google sign-out is requested. onDisconnected runs whether or not that sign-out
     * succeeds. The profile view is updated without waiting for it.
     */
    public void signOut() {
        AppLog.log("signOut()");

        // resetFcm must run before clearPlayerData, because it builds the topic name from
        // getDisplayName and clearPlayerData blanks that name.
        resetFcm();
        clearPlayerData();
        FirebaseAuth.getInstance().signOut();
        firebaseUser = null;

        AnalyticsTracker.getInstance().setEnabled(false);
        InterstitialManager.getInstance().setEnabled(false);
        SessionManager.getInstance().setEnabled(false);

        // signInHelper must already exist, as created by initialize.
        signInHelper.signOut()
                .addOnCompleteListener(
                        getActivity(),
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppLog.log("GoogleGameManager signOut(): success");
                                }
                                onDisconnected();
                            }
                        });
        if (getActivity() != null) {
            getActivity().setUserProfile(false,"GoogleGameManager signOut");
        }
    }

    /**
     * Synchronized on the manager, so calls from the six slot listeners edit availableTables one
     * at a time. It stops the variant's abort timer, sends a missing value to that variant's abort
     * counter, and otherwise resets the counter and updates the list.
     */
    public final synchronized void checkAvailableTables(DataSnapshot dataSnapshot, Integer variantWaitList) {
        try {
            AppLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);
            if(getActivity() != null && getActivity().getApplication() != null) {
                switch (variantWaitList) {
                    case 1:
                        ((CustomApplication) getActivity().getApplication()).stopAbortScopaClassicaTableTimer();
                        break;
                    case 2:
                        ((CustomApplication) getActivity().getApplication()).stopAbortScopaNRTableTimer();
                        break;
                    case 3:
                        ((CustomApplication) getActivity().getApplication()).stopAbortScopaAssoTableTimer();
                        break;
                    case 4:
                        ((CustomApplication) getActivity().getApplication()).stopAbortScopaAssoNRTableTimer();
                        break;
                    case 5:
                        ((CustomApplication) getActivity().getApplication()).stopAbortSbarazzinoTableTimer();
                        break;
                    case 6:
                        ((CustomApplication) getActivity().getApplication()).stopAbortSbarazzinoNRTableTimer();
                        break;
                }
            }
            if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                switch (variantWaitList) {
                    case 1:
                        abortScopaNONRClassicaTavoloDisponibileListener();
                        break;
                    case 2:
                        abortScopaNRTavoloDisponibileListener();
                        break;
                    case 3:
                        abortScopaNONRScopaAssoTavoloDisponibileListener();
                        break;
                    case 4:
                        abortScopaAssoNRTavoloDisponibileListener();
                        break;
                    case 5:
                        abortSbarazzinoTavoloDisponibileListener();
                        break;
                    case 6:
                        abortSbarazzinoNRTavoloDisponibileListener();
                        break;
                }
                return;
            }

            switch (variantWaitList) {
                case 1:
                    counterScopaNONRClassicaTavoloDisponibile = 0;
                    break;
                case 2:
                    counterScopaNRTavoloDisponibile = 0;
                    break;
                case 3:
                    counterScopaNONRScopaAssoTavoloDisponibile = 0;
                    break;
                case 4:
                    abortScopaAssoCounter = 0;
                    break;
                case 5:
                    abortSbarazzinoTavoloCounter = 0;
                    break;
                case 6:
                    abortSbarazzinoNRCounter = 0;
                    break;
            }

            String[] appo = null;
            AppLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + dataSnapshot.getValue(String.class).equals(NONE));
            // NONE removes this variant's entry, and the activity is notified only when an entry
            // was found.
            if (dataSnapshot.getValue(String.class).equals(NONE)) {
                AppLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (availableTables != null));
                if(availableTables != null) {
                    for(int i = 0; i < availableTables.size(); i++) {
                        String tableString = (String) availableTables.get(i);
                        if (tableString != null && !tableString.equals("")) {
                            if (tableString.startsWith(variantWaitList + "")) {
                                availableTables.remove(tableString);
                                if(getActivity() != null) {
                                    getActivity().notifyWaitList(availableTables);
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                if(availableTables == null) {
                    return;
                }
                // Any other value replaces the variant's entry with the variant number and the
                // first part of the slot value, which findMatchOnline writes as the player
                // counter. Example: variant 3 holding "1<sep>K<sep>D" gives "3 1". Matching with
                // startsWith on the variant digit is exact because the variants run from 1 to 6.
                appo = dataSnapshot.getValue(String.class).split("_scopaconaccuso_");
                for(int i = 0; i < availableTables.size(); i++) {
                    String tableString = (String) availableTables.get(i);
                    if (tableString != null && !tableString.equals("")) {
                        if (tableString.startsWith(variantWaitList + "")) {
                            availableTables.remove(tableString);
                            break;
                        }
                    }
                }
                availableTables.add(variantWaitList + " " + (appo != null && !appo[0].equals("") ? appo[0] : ""));
                if(getActivity() != null) {
                    getActivity().notifyWaitList(availableTables);
                }
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkTavoliDisponibili");
        }
    }

    /**
     * Adds one to the local seat's message counter and returns the new value. A new seat starts at
     * -1, so the first call returns 0, which is what getPositionFromMessage expects from a sender
     * whose stored counter is -1.
     */
    public int incrementAndGetTurnCount() {
        if (currentParticipant == null) {
            currentParticipant = getParticipantForTablePosition((byte) 1);
        }
        if (currentParticipant != null) {
            currentParticipant.setIdUltimoMessaggioInviato(currentParticipant.getIdUltimoMessaggioInviato() + 1);
        }
        return currentParticipant != null ? currentParticipant.getIdUltimoMessaggioInviato() : -1;
    }

    /**
     * showProgress resets actionPostSignIn to -1. The result comes back to the activity's
     * onActivityResult under RC_SIGN_IN. signInHelper must already have been created by
     * initialize.
     */
    public void signIn(boolean showProgress) {
        if(showProgress) {
            actionPostSignIn = -1;
        }
        getActivity().startActivityForResult(signInHelper.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Needs both the Google and the Firebase sign-in. It reads versionApp once and hands the
     * Integer to the activity.
     */
    public void checkVersionApp() {
        if(appVersionRef == null || !isSignedIn() || !isSignedInFirebase()) {
            return;
        }

        appVersionRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null) {
                            AppLog.log("GoogleGameManager checkVersionApp onDataChange dataSnapshot null or value null");
                            return;
                        }
                        AppLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(Integer.class));
                        if (getActivity() != null) {
                            getActivity().checkVersionApp(dataSnapshot.getValue(Integer.class), false);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        AppLog.log("GoogleGameManager checkVersionApp onCancelled");
                    }
                });
    }

    /**
     * requestIdToken is needed because signInFirebase builds its credential from
     * account.getIdToken(). The options start from the games sign-in defaults and add the game
     * scope. An exception leaves signInHelper as it was.
     */
    public void initialize(MainActivity activity){
        if(activity == null) {
            return;
        }
        try {
            this.activity = activity;
            lastMessage = "";
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestIdToken(this.activity.getString(R.string.scopaconaccuso_web_client_id))
                    .requestScopes(GameConstants.SIGN_IN_SCOPE)
                    .build();
            signInHelper = GoogleSignIn.getClient(activity, signInOptions);
        }catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager inizialize");
            e.printStackTrace();
        }
    }

    /**
     * Leaves through deleteGame(false), and only while the card manager is in multiplayer.
     */
    public void stopGameInMultiplayer() {
        AppLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + CardGameManager.getInstance().isMultiplayer());
        AppLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"));
        if(CardGameManager.getInstance().isMultiplayer()) {
            getInstance().deleteGame(false);
        }
    }

    /**
     * Works like checkVersionApp, but the node is read as a String.
     */
    public void checkVersionPrivacyTerms() {
        try {
            AppLog.log("GoogleGameManager checkVersionPrivacyTerms");
            if(privacyTermsRef == null || !isSignedIn()  || !isSignedInFirebase()) {
                return;
            }
            AppLog.log("GoogleGameManager checkVersionPrivacyTerms ok");
            privacyTermsRef.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                                    AppLog.log("GoogleGameManager checkVersionPrivacyTerms onDataChange dataSnapshot null or value null");
                                    return;
                                }
                                AppLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));
                                if (getActivity() != null) {
                                    getActivity().checkVersionPrivacyTerms(dataSnapshot.getValue(String.class), false);
                                }
                            }catch (Exception e) {e.printStackTrace();}
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            AppLog.log("GoogleGameManager checkVersionPrivacyTerms onCancelled");
                        }
                    });
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Seeds a new player's score as value plus half the first score returned. Example: first score
     * 1001 and value 50 give 50 + 500 = 550, using integer division. An empty buffer leaves the
     * score at 0, so only value is submitted. A null result submits nothing. An exception submits
     * value unchanged through the fallback. When not signed in, actionPostSignIn is set to 1 and
     * nothing is loaded.
     */
    public final void initScoreNewPlayer(int idLeaderboard, int value) {
        try {
            if (!isSignedIn()) {
                actionPostSignIn = 1;
                return;
            }
            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadTopScores(getActivity().getString(idLeaderboard), 2, 0, 1)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AnnotatedData>() {
                @Override
                public void onSuccess(AnnotatedData data) {
                    long score = 0;
                    try {
                        if (data != null) {
                            if (data.get() != null) {
                                if (((LeaderboardsClient.LeaderboardScores) data.get()).getScores() != null && ((LeaderboardsClient.LeaderboardScores) data.get()).getScores().getCount() > 0) {
                                    if (((LeaderboardsClient.LeaderboardScores) data.get()).getScores().get(0) != null) {
                                        score = ((LeaderboardsClient.LeaderboardScores) data.get()).getScores().get(0).getRawScore();
                                    }
                                }
                                long result = value + (score / 2L);
                                submitScore(idLeaderboard, result);
                            }
                        }
                    } catch (Exception e) {
                        submitScore(idLeaderboard, value);
                        Log.e("ScopaConAccuso", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager inizializeScoreNewPlayer");
        }
    }

    /**
     * When signed out it only sets action 1. Otherwise it submits without waiting and records the
     * score, leaderboard id and player id, so the next updateLeaderboard can start from this
     * score; the keys equal the PREF_ constants.
     */
    public final void submitScore(int idLeaderboard, long score) {
        try {
            if(!isSignedIn()) {
                actionPostSignIn = 1;
                return;
            }
            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idLeaderboard), score);
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit().
                    putInt("CONT_PUNTI_CLASSIFICA", 0).
                    putInt("last_increment_score_leaderboard", 0).
                    putLong("last_submit_score_leaderboard", score).
                    putInt("last_id_leaderboard", idLeaderboard).
                    putString( "id_player_last_submit_score_leaderboard", currentPlayerId).
                    commit();
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager submitScore");
        }
    }

    /**
     * Stops both close-room timers, then seeds the room through managerSeedRoom, whose guard lets
     * it run only once. Then the matchmaker slot is read and, if it still names this game, set
     * back to NONE so no later searcher joins it.
     */
    public void closeRoomForTimeout() {
        if(getActivity() != null && getActivity().getApplication() != null) {
            ((CustomApplication)getActivity().getApplication()).stopCloseRoomForTimeoutTimer("closeRoomForTimeout");
        }
        if(getActivity() != null && getActivity().getApplication() != null) {
            ((CustomApplication)getActivity().getApplication()).stopAbortCloseRoomTimer();
        }
        managerSeedRoom();
        if (matchmakerRef == null) {
            return;
        }
        matchmakerRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                            AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout();
                            return;
                        }
                        AppLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                        matchmakerRef.runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // A missing slot aborts and re-arms the close-room retry.
                                if (mutableData == null || mutableData.getValue(String.class) == null) {
                                    AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                    abortCloseRoomForTimeout();
                                    return Transaction.abort();
                                }
                                AppLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + mutableData.getValue(String.class));
                                // The matchmaker slot is set to NONE only while it still contains
                                // this player's key. A slot that names someone else is left as it
                                // is and Transaction.abort() is returned.
                                if (mutableData.getValue(String.class).contains(idGameMultiplayerString)) {
                                    mutableData.setValue(NONE);
                                    return Transaction.success(mutableData);
                                }
                                return Transaction.abort();
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                                AppLog.log("GoogleGameManager closeRoomForTimeout onComplete commit: " + commit);
                                if (commit) {
                                    mCounterAbortCloseRoomForTimeout = 0;
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                        abortCloseRoomForTimeout();
                    }
                });
    }

    /**
     * Opens a friend room. It pushes a new game key; writes time, typeMatch, info, readyToPlay 0
     * and the invite count; seeds message with NONE; and attaches the message, player, info,
     * readyToPlay, invitedPlayers and game listeners. The card manager switches to multiplayer
     * last. A blank invite text does nothing.
     */
    public void createRoom(String invitedPlayersText) {
        if (invitedPlayersText != null && !invitedPlayersText.trim().equals("")) {
            DatabaseReference database = matchGameReference = gamesReference.push();

            database.child("time").setValue(System.currentTimeMillis());
            database.child("typeMatch").setValue(
                    getGameMode() == 1 ? "Scopa" :
                            getGameMode() == 2 ? "Napola e Rebello" :
                                    getGameMode() == 3 ? "Assopigliatutto" :
                                            getGameMode() == 4 ? "Asso con Napola e Rebello" :
                                                    getGameMode() == 5 ? "Sbarazzino" :
                                                            "Sbarazzino con Napola e Rebello"
            );
            database.child("info").setValue(getRoomPrefix());
            database.child("readyToPlay").setValue(0);
            // The pushed key is both the current game id and matchmakerKey, so declineInvitePlayer
            // can find it.
            matchmakerKey = idGameMultiplayerString = database.getKey();

            displayNamePlayersInvited.clear();
            // One invited player per line, optionally as "<prefix> - <name>"
            String[] splittedNamesPlayersInvited = invitedPlayersText.trim().split("\n");
            for (String namePlayer : splittedNamesPlayersInvited) {
                displayNamePlayersInvited.add(namePlayer.trim());
                // Each invitee gets a notification on its own topic. A line containing " - " uses
                // the part after that separator; example: "P - N2" notifies N2.
                createNotification(namePlayer.trim().contains(" - ") ? namePlayer.trim().split(" - ")[1] : namePlayer.trim());
            }

            // Invitees plus the host. Example: two lines give 3, and the invitedPlayers listener
            // starts seeding once that many seats are filled.
            database.child("invitedPlayers").setValue(displayNamePlayersInvited.size() + 1);

            messageRef = database.child("message");
            // NONE has no "=" header, so when the listener first reports it,
            // getPositionFromMessage returns -1 and messageReceiverManager drops it.
            messageRef.setValue(NONE);
            addMessageListener();

            setMyInfoPlayerValue();

            addPlayersListener();

            infoListener = createInfoListener();
            database.child("info").addValueEventListener(infoListener);

            readyListener = getReadyToPlayValueEventListener();
            database.child("readyToPlay").addValueEventListener(readyListener);

            invitedPlayersListener = getInvitedPlayersValueEventListener();
            database.child("invitedPlayers").addValueEventListener(invitedPlayersListener);

            addGameListener();

            CardGameManager.getInstance().setMultiplayer(true);
        }
    }

    /**
     * Same steps as submitScore but under separate "leader_" keys, so the two records never
     * overwrite each other.
     */
    public final void submitScoreLeader(int idLeaderboard, long score) {
        try {
            if(!isSignedIn()) {
                actionPostSignIn = 1;
                return;
            }
            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idLeaderboard), score);
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit().
                    putInt("CONT_PUNTI_CLASSIFICA_LEADER", 0).
                    putInt("leader_last_increment_score_leaderboard", 0).
                    putLong("leader_last_submit_score_leaderboard", score).
                    putInt("leader_last_id_leaderboard", idLeaderboard).
                    putString("leader_id_player_last_submit_score_leaderboard", currentPlayerId).
                    commit();
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager submitScoreLeader");
        }
    }

    /**
     * The returned listener does nothing with the failure.
     */
    public final OnFailureListener createFailureListener(final String string) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {}
        };
    }

    /**
     * signInFirebase sets firebaseUser and signOut clears it.
     */
    public boolean isSignedInFirebase() {
        return firebaseUser != null;
    }

    /**
     * Maps an abort type to its retry. Example: a deleteMeInInfo failure calls checkAbort(id, -1,
     * 1); while the game exists, this calls abortDeleteMeInInfo(true), since -1 is below 0. Type 3
     * leaves the game at once.
     */
    public final void runAbortStep(int opponentTurnCount, int selectedAction) {
        switch (selectedAction){
            case 0: abortDeleteMatchMaker(); break;
            case 1: abortDeleteMeInInfo(opponentTurnCount < 0); break;
            case 2: abortDeleteParticipantInInfo(opponentTurnCount); break;
            case 3: deleteMe(true); break;
            case 4: abortDeclineInvitePlayer(); break;
        }
    }

    /**
     * The tenth failure resets the counter, closes an open opponent profile and, for an invite
     * rather than a random match, declines it. Earlier failures re-arm the add-info timer.
     */
    public final void abortAddInfoPlayer(boolean randomMatch) {
        AppLog.log("GoogleGameManager abortAddInfoPlayer randomMatchBool: " + randomMatch);
        if (removeGame) {
            return;
        }
        addInfoPlayerCounter++;
        if(addInfoPlayerCounter == 10) {
            addInfoPlayerCounter = 0;
            if(getActivity() != null && getActivity().isOpponentProfileShowing()) {
                getActivity().dismissAllDialogs();
            }
            if(getActivity() != null && !randomMatch) {
                getActivity().declineInviteToRoomForError();
            }
        } else {
            if(getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAddInfoPlayersTimer(randomMatch);
            }
        }
    }

    /**
     * Builds the FCM v1 invite for one invitee. The topic is the fixed prefix plus that display
     * name, the same form subscribeToTopic uses, and the data carries the game key, both names,
     * the variant and a version field. matchGameReference must already point at the new room. A
     * JSON error is logged and the partial object is still sent.
     */
    public final void createNotification(String displayNamePlayer){
        String TOPIC = "scopaConAccuso" + displayNamePlayer;
        JSONObject rootObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject androidObject = new JSONObject();
        try {
            AppLog.log("GoogleGameManager createNotification TOPIC: " + TOPIC);
            AppLog.log("GoogleGameManager createNotification NOTIFICATION_VARIANT_GAME: " + getGameMode());
            dataObject.put("idGame",matchGameReference.getKey());
            dataObject.put("namePlayer",getNameUserPlayer());
            dataObject.put("displayNamePlayer",getDisplayName());
            dataObject.put("variantGame", "" + getGameMode());
            dataObject.put("minVersioneAppConsentitaPerGiocareInMultiplayer", "-1");

            androidObject.put("priority","high");
            androidObject.put("ttl","1800s");

            messageObject.put("topic",TOPIC);
            messageObject.put("data",dataObject);
            messageObject.put("android",androidObject);

            rootObject.put("message",messageObject);
        } catch (JSONException e) {
            Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
        }

        sendNotification(rootObject,"GoogleGameManager createNotification");
    }

    public boolean getNotificationsEnabled() {
        return hasPendingMove;
    }

    /**
     * Returns true when opponentCardMessage, after being passed to messageReceiverManager, is non-null and
     * non-empty.
     */
    public synchronized boolean hasOpponentCardMessage() {
        if (opponentCardMessage != null) {
            AppLog.log("GoogleGameManager ultimoMessaggioCartaGiocataAvversarioRicevuto: " + new String(opponentCardMessage));
        }
        // While the game is over or the master deal timer runs, messageReceiverManager stores the
        // trimmed message back, so this returns true and the move stays pending.
        messageReceiverManager(opponentCardMessage);
        String message = opponentCardMessage;
        return message != null && message.length() != 0;
    }

    /**
     * Unlike most abort counters, this one ignores removeGame. The tenth failure resets the
     * counter and stops; earlier ones re-arm the timer.
     */
    public final void abortReadyToPlay() {
        AppLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGame);
        AppLog.log("GoogleGameManager abortReadyToPlay counterAbortAddReadyToPlay: " + counterAbortAddReadyToPlay);
        if (++counterAbortAddReadyToPlay == 10) {
            counterAbortAddReadyToPlay = 0;
        } else {
            CustomApplication.startAbortReadyToPlayTimer();
        }
    }

    /**
     * matchmaker is a game key, and a repeat of the last declined key is ignored. The
     * invitedPlayers listener is detached from that game's node. If the key is the current,
     * unstarted game, the player leaves with deleteMe(true) and sees popup 7; otherwise
     * declineInvitePlayer handles the decline.
     */
    public void declineFriendMatchOnline(String matchmaker, String source) {
        AppLog.log("GoogleGameManager declineFriendMatchOnline sorgente: " + source);
        AppLog.log("GoogleGameManager declineFriendMatchOnline matchmaker: " + matchmaker);
        if (matchmaker != null && !matchmaker.equals("")) {
            String lastDeclined = lastDeclinedMatchmaker;
            // Ignore a repeated decline of the same match
            if (lastDeclined == null || !lastDeclined.equalsIgnoreCase(matchmaker)) {
                lastDeclinedMatchmaker = matchmaker;
                if (invitedPlayersListener != null) {
                    DatabaseReference games = gamesReference;
                    if (games != null && games.child(matchmaker) != null) {
                        invitedPlayersCount = -1;
                        gamesReference.child(matchmaker).child("invitedPlayers").removeEventListener(invitedPlayersListener);
                        invitedPlayersListener = null;
                    }
                }
                friendMatchStarted = false;
                matchmakerKey = matchmaker;
                AppLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: *" + idGameMultiplayerString + "*");
                String currentGame = idGameMultiplayerString;
                if (currentGame != null && currentGame.equals(matchmaker)) {
                    if (!gameStarted) {
                        deleteMe(true);
                        if (getActivity() != null) {
                            getActivity().showPopup(7);
                        }
                    }
                } else {
                    declineInvitePlayer("GoogleGameManager declineFriendMatchOnline");
                }
            }
        }
    }

    /**
     * The header before the first "=" is split on "*" and needs at least four fields: the sender's
     * room position, its message counter and its name; the fourth is not read. Example:
     * "0*5*N*x=b*3;1;0;true", with the seat at room 0 storing counter 4, is accepted and returns
     * 0. A missing header also returns -1.
     */
    public final synchronized int getPositionFromMessage(String message) {
        boolean fine = false;
        int roomStatusOpponentParam = -1;
        try {
            int indexDelimitatoreInfo = message.indexOf("=");
            AppLog.log( "GoogleGameManager 12 isNewMessage indexDelimitatoreInfo: "+indexDelimitatoreInfo);

            String[] split = null;
            if (indexDelimitatoreInfo >= 0) {
                String info = message.substring(0, indexDelimitatoreInfo);
                AppLog.log( "GoogleGameManager 12 isNewMessage info: "+info);
                if (info != null && !info.equals("")) {
                    split = info.split(Pattern.quote("*"));
                }
            }

            if (split == null || split.length < 4) {
                // intestazione assente o incompleta: esito positivo ma nessuna posizione valida
                fine = true;
                roomStatusOpponentParam = -1;
            } else {
                Participant participantMultiplayerParam = null;
                boolean messaggioValido = true;
                int i = 0;
                while (messaggioValido && i < split.length) {
                    String headerField = split[i];
                    try {
                        if (i == 0) {
                            if (headerField != null && !headerField.equals("")) {
                                roomStatusOpponentParam = Integer.parseInt(headerField);
                                participantMultiplayerParam = getParticipantMultiplayerPositionRoom(roomStatusOpponentParam);
                                // The sender must be a seated opponent, not table position 1, and
                                // still online.
                                messaggioValido = participantMultiplayerParam != null && participantMultiplayerParam.getPositionGameTable() != 1 && participantMultiplayerParam.isOnline();

                                AppLog.log( "GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                            }
                        } else if(i == 1) {
                            if(participantMultiplayerParam != null && participantMultiplayerParam.isOnline()) {
                                if (headerField != null && !headerField.equals("")) {
                                    int counterMessage = Integer.parseInt(headerField);
                                    // The counter must be exactly one ahead. A counter that is not
                                    // ahead is a repeat and is rejected; a gap larger than one
                                    // makes the player leave with deleteMe(false).
                                    if (participantMultiplayerParam.getIdUltimoMessaggioInviato() < counterMessage) {
                                        if ((counterMessage - participantMultiplayerParam.getIdUltimoMessaggioInviato()) == 1) {
                                            participantMultiplayerParam.setIdUltimoMessaggioInviato(counterMessage);
                                            participantMultiplayerParam.setLastMessage(message);
                                            messaggioValido = true;
                                        } else {
                                            messaggioValido = false;
                                            AppLog.log( "GoogleGameManager isNewMessage error participantMultiplayerParam posizione: "+ PlayerPosition.getPositionName((byte) participantMultiplayerParam.getPositionGameTable()));
                                            AppLog.log( "GoogleGameManager isNewMessage error participantMultiplayerParam.getIdUltimoMessaggioInviato(): "+participantMultiplayerParam.getIdUltimoMessaggioInviato());
                                            AppLog.log( "GoogleGameManager isNewMessage error counterMessage: "+counterMessage);
                                            AppLog.log( "GoogleGameManager isNewMessage error ultimo messaggio inviato: " + participantMultiplayerParam.getLastMessage());

                                            deleteMe(false);

                                        }
                                    } else {
                                        messaggioValido = false;
                                    }
                                }
                            }
                            else {
                                messaggioValido = false;

                            }
                        } else if (i == 2) {
                            if (participantMultiplayerParam != null) {
                                // A name field other than "" or "0" renames the opponent, unless
                                // both stored names already equal it, ignoring case.
                                if (headerField != null && !headerField.equals("") && !headerField.equals("0") && !(participantMultiplayerParam.getName().equalsIgnoreCase(headerField) && infoGameMultiplayer.equalsIgnoreCase(headerField))) {
                                    infoGameMultiplayer = formatUserName(headerField);
                                    participantMultiplayerParam.setName(headerField);
                                    if(getActivity() != null) {
                                        getActivity().setVisibilityNameOpponent(infoGameMultiplayer);
                                    }
                                }
                            } else {
                                messaggioValido = false;

                            }

                        }
                    } catch (Exception ex) {
                        // A parse error in any field returns -1.
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager isNewMessage interno");
                        return -1;
                    }
                    i++;
                }
                fine = messaggioValido;
            }

        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager isNewMessage esterno");
        }
        AppLog.log( "GoogleGameManager 12 isNewMessage fine positionRoom: "+roomStatusOpponentParam);
        AppLog.log( "GoogleGameManager 12 isNewMessage fine esito: "+fine);

        if (fine) {
            return roomStatusOpponentParam;
        }
        return -1;
    }


    /**
     * Sends the last match's increments to the score leaderboard and the leader leaderboard. A
     * locally saved score is used as the base only if it was saved for the current
     * currentPlayerId and for the same leaderboard id; otherwise the base is 0.
     */
    public void updateLeaderboard() {
        try {
            long scoreStored = 0;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            String idPlayer = sharedPref.getString("id_player_last_submit_score_leaderboard", "");
            // An empty saved id never matches, even when currentPlayerId is also empty.
            if (!idPlayer.equals("") && idPlayer.equals(currentPlayerId)) {
                scoreStored = sharedPref.getLong("last_submit_score_leaderboard", 0);
            }
            long lastScorePlayer = 0;

            int idLeaderboardSubmit = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("last_id_leaderboard", -1);
            if (idLeaderboardSubmit != LeaderboardIds.getInstance().getScoreLeaderboardId()) {
                lastScorePlayer = 0;
            } else {
                lastScorePlayer = scoreStored;
            }
            int addScoreLastMatch = sharedPref.getInt("last_increment_score_leaderboard", 0);
            // updateLeaderboard(int, int, long) returns at once when the saved increment is 0.
            // Example: a saved score of 900 under the same player id but another saved leaderboard
            // id still gives a base of 0.
            updateLeaderboard(LeaderboardIds.getInstance().getScoreLeaderboardId(), addScoreLastMatch, lastScorePlayer);

            scoreStored = 0;
            String idPlayerLeaderboardLeader = sharedPref.getString("leader_id_player_last_submit_score_leaderboard", "");
            if (!idPlayerLeaderboardLeader.equals("") && idPlayerLeaderboardLeader.equals(currentPlayerId)) {
                scoreStored = sharedPref.getLong("leader_last_submit_score_leaderboard", 0);
            }

            idLeaderboardSubmit = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("leader_last_id_leaderboard", -1);
            if(idLeaderboardSubmit!=LeaderboardIds.getInstance().getLeaderLeaderboardId()) {
                lastScorePlayer = 0;
            }
            else {
                lastScorePlayer = scoreStored;
            }
            addScoreLastMatch = sharedPref.getInt("leader_last_increment_score_leaderboard", 0);
            // The saved win flag selects the larger bonus share in checkBonusPlayerLeader.
            boolean isWinnerVariableNotification = sharedPref.getBoolean("leader_match_winner_leaderboard", false);
            updateLeaderboardLeader(LeaderboardIds.getInstance().getLeaderLeaderboardId(), addScoreLastMatch, lastScorePlayer, isWinnerVariableNotification);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateLeaderboard()");

        }

    }

    /**
     * Retry loop for the close-room timer. Each call restarts the timer until the 10th call, then
     * resets the counter to 0 and stops. Nothing happens while removeGame is set.
     */
    public final void abortCloseRoomForTimeout() {
        AppLog.log( "GoogleGameManager abortCloseRoomForTimeout counterAbortCloseRoomForTimeout: " + mCounterAbortCloseRoomForTimeout);
        AppLog.log( "GoogleGameManager abortCloseRoomForTimeout removeGameBoolean: " + removeGame);
        if (!removeGame) {
            mCounterAbortCloseRoomForTimeout++;
            int maxCounterlocal = 10;
            if (mCounterAbortCloseRoomForTimeout == maxCounterlocal) {
                mCounterAbortCloseRoomForTimeout = 0;
            } else {
                if (getActivity() != null && getActivity().getApplication() != null) {
                    ((CustomApplication) getActivity().getApplication()).startAbortCloseRoomTimer();
                }
            }
        }
    }

    /**
     * Picks the game id to decline in this order: the game id while the game has not started, then
     * the next matchmaker, then the session's game. It returns quietly when no id is found or
     * gamesReference is null.
     */
    public void declineInvitePlayer(String sorgente) {
        try {
        AppLog.log( "GoogleGameManager declineInvitePlayer sorgente: " + sorgente);
        AppLog.log( "GoogleGameManager declineInvitePlayer nextMatchmaker: " + matchmakerKey);
        AppLog.log( "GoogleGameManager declineInvitePlayer gameStartBoolean: " + gameStarted);
        AppLog.log( "GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + idGameMultiplayerString);
        String gameIdToDeclineInvite = null;
       if(!gameStarted && !idGameMultiplayerString.equals("")) {
            gameIdToDeclineInvite = idGameMultiplayerString;
       }
       else if(matchmakerKey!= null && !matchmakerKey.equals("")) {
            gameIdToDeclineInvite = matchmakerKey;
       }
       else {
            gameIdToDeclineInvite =GameSession.getInstance().getIdGame();
       }
        AppLog.log( "GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInvite: " + gameIdToDeclineInvite);
        if (gameIdToDeclineInvite == null || gameIdToDeclineInvite.equals("")) {

          return;
        }
        AppLog.log( "GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInviteFinal: " + gameIdToDeclineInvite);

         if (gamesReference == null) {

            return;
        }
            // With two seats the whole game node is removed and the session game cleared; no
            // transaction is needed.
            if (getRequiredPlayers() == 2) {
            AppLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (gamesReference != null));
            if(gamesReference!= null && gamesReference.child(gameIdToDeclineInvite)!= null) {
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeValue");
                        gamesReference.child(gameIdToDeclineInvite).removeValue();
            }
            if(GameSession.getInstance().getIdGame() != null && GameSession.getInstance().getIdGame().equalsIgnoreCase(gameIdToDeclineInvite) ) {
                GameSession.getInstance().clear();
            }
            lastDeclinedMatchmaker = gameIdToDeclineInvite;
            mCounterAbortDeclineInvitePlayer = 0;
            matchmakerKey="";
            return ;

                } else {

            final String inviatoGiocoIdFinal =gameIdToDeclineInvite;
            AppLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference mGamesReference == null: " + (gamesReference == null));
            // decrementa in transazione il numero di giocatori invitati
            gamesReference.child(gameIdToDeclineInvite).child("invitedPlayers").runTransaction(new Transaction.Handler() {
                @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {

                AppLog.log( " transaction mutableData: " + mutableData);
                CustomApplication.stopAbortDeclineInviteTimer();
                    if(mutableData != null && mutableData.getValue(Integer.class) != null) {
                    }
                    else {
                        return Transaction.abort();
                    }
                    Integer invitedPlayers = mutableData.getValue(Integer.class);
                    // Example: 3 becomes 2. When the committed value is 1, only the host remains
                    // and the node is removed below.
                    int invitedPlayersIntero = invitedPlayers.intValue() - 1;
                    mutableData.setValue(invitedPlayersIntero);
                    return Transaction.success(mutableData);
                }
            @Override
                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete commit: " + commit);
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete dataSnapshot: " + dataSnapshot);
                    if (commit) {

                            if(GameSession.getInstance().getIdGame() != null && GameSession.getInstance().getIdGame().equalsIgnoreCase(inviatoGiocoIdFinal) ) {
                                GameSession.getInstance().clear();
                            }

                        if(dataSnapshot != null && dataSnapshot.getValue(Integer.class) != null) {
                            int values = dataSnapshot.getValue(Integer.class).intValue();
                            if (values == 1) {
                                AppLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue");
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame() == null? " + (GameSession.getInstance().getIdGame() == null));
                                if(GameSession.getInstance().getIdGame() != null ) {
                                    AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                                }
                               // The game listener is added again only when no session game is
                               // set, and this happens before removeValue() is called on the game node.
                               if (getActivity() != null && (GameSession.getInstance().getIdGame() == null || GameSession.getInstance().getIdGame().equals(""))) {
                                    getActivity().addGameListener();
                                }
                                gamesReference.child(inviatoGiocoIdFinal).removeValue();
                            }

                        }
                            // Every committed path ends by setting lastDeclinedMatchmaker to the game id,
                            // zeroing the decline counter and clearing the next matchmaker.
                            lastDeclinedMatchmaker = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            matchmakerKey = "";

                        } else {
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + removeGame);
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + multiplayerActive);
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + mCounterAbortDeclineInvitePlayer);
                        if (getRequiredPlayers() == 2) {

                            AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (gamesReference!= null));
                            if(gamesReference!= null && gamesReference.child(inviatoGiocoIdFinal)!= null) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                gamesReference.child(inviatoGiocoIdFinal).removeValue();
                            }
                            if(GameSession.getInstance().getIdGame() != null ) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                            }
                            lastDeclinedMatchmaker = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            matchmakerKey = "";

                        } else if (!removeGame && multiplayerActive || dataSnapshot == null || dataSnapshot.getValue() != null || mCounterAbortDeclineInvitePlayer != 10) {

                            // The test above evaluates as (!removeGame && multiplayerActive) ||
                            // dataSnapshot == null || value non-null || counter not 10. The retry
                            // through checkAbort(id, 2, 4) is skipped only when all four parts are
                            // false.
                            checkAbort(inviatoGiocoIdFinal, 2,4 );

                        } else {

                            if(GameSession.getInstance().getIdGame() != null ) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                            }
                            lastDeclinedMatchmaker = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            matchmakerKey = "";

                        }

                    }
                    
                }
            });

            return ;



                }
        } catch (Exception ex) {

            Log.e("ScopaConAccuso", "Exception GoogleGameManager declineInvitePlayer");
            ex.printStackTrace();
        }
    }

    public boolean isRandomMatchMultiplayer() {
        return this.multiplayerActive;
    }

    /**
     * Adds addScore to the best known score. A zero or negative increment does nothing. When not
     * signed in, it sets actionPostSignIn to 1 and returns; otherwise it sets it to -1 before
     * the request.
     */
    public final void updateLeaderboard(final int idLeaderboard,final int addScore,final  long lastScorePlayer) {
        if (addScore <= 0) return;

        try {
            if (!isSignedIn()) {

                actionPostSignIn = 1;
                return;
            }

            actionPostSignIn = -1;

             LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString( idLeaderboard), 2, 0).addOnSuccessListener(getActivity(), (new OnSuccessListener<AnnotatedData>() {
                    @Override
                    public void onSuccess(AnnotatedData leaderboardData) {
                        if (leaderboardData != null) {


                            // An online score of 0 counts as a new player, and initScoreNewPlayer
                            // seeds it from the top score. Otherwise the higher of the online and
                            // saved scores is the base. Example: online 500, saved 650 and
                            // increment 20 submit 670.
                            if (leaderboardData.get() != null && ((LeaderboardScore) leaderboardData.get()).getRawScore() != 0) {

                                long googleScore = ((LeaderboardScore) leaderboardData.get()).getRawScore();
                                if (googleScore <= lastScorePlayer) {
                                    googleScore = lastScorePlayer;
                                }
                                submitScore(idLeaderboard,  googleScore + addScore);


                            } else {
                                initScoreNewPlayer(idLeaderboard,  addScore);
                            }
                        } else {
                            submitScore(idLeaderboard,  lastScorePlayer + addScore);
                        }
                    }
                })).addOnFailureListener(getActivity(), (new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        submitScore(idLeaderboard,  lastScorePlayer + addScore);

                    }
                }));


        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateLeaderboard");
        }

    }

    /**
     * Unlike the other abort counters, this one is not stopped by removeGame. On the 10th
     * call it resets and closes any open opponent-profile dialogs; otherwise it restarts the
     * timer.
     */
    public final void abortDeclineInvitePlayer() {

        AppLog.log( "GoogleGameManager abortDeclineInvitePlayer removeGameBoolean: " + removeGame);
        AppLog.log( "GoogleGameManager abortDeclineInvitePlayer counterAbortDeclineInvitePlayer: " + mCounterAbortDeclineInvitePlayer);
        mCounterAbortDeclineInvitePlayer++;
        int maxCounterlocal = 10;
        if (mCounterAbortDeclineInvitePlayer == maxCounterlocal) {
            mCounterAbortDeclineInvitePlayer = 0;
            if (getActivity() != null) {
                if (getActivity().isOpponentProfileShowing()) {
                    getActivity().dismissAllDialogs();
                }
            }
        }
        else {

            CustomApplication.startAbortDeclineInviteTimer();
        }

    }

    /**
     * Runs only before the game starts and only with invitees listed. Each invitee gets a decline
     * notice for the current game. When mSaveGameBoolean is set, each notice also carries all
     * invitee names joined by "_"; example: "P - N1" and "N2" give "N1_N2".
     */
    public void declineInvitePlayerToPlay() {
        AppLog.log( "GoogleGameManager declineInvitePlayerToPlay displayNamePlayersInvited: " + displayNamePlayersInvited);
        if(!gameStarted && displayNamePlayersInvited != null && displayNamePlayersInvited.size() !=0 ) {
            String killAppdeclineOtherPlayerString = "";

           if(mSaveGameBoolean) {
               for (String displayNameStringBuilder : displayNamePlayersInvited) {
                   if (!killAppdeclineOtherPlayerString.equals("")) {
                       killAppdeclineOtherPlayerString += "_";
                   }
                   if(displayNameStringBuilder.trim().contains(" - ")) {
                       killAppdeclineOtherPlayerString +=displayNameStringBuilder.trim().split(" - ")[1];
                   }
                   else {
                       killAppdeclineOtherPlayerString +=displayNameStringBuilder.trim();
                   }

                   AppLog.log("GoogleGameManager declineInvitePlayerToPlay killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);
               }
           }

            for (String displayNameStringBuilder : displayNamePlayersInvited) {
                String playerNameInvitato = "";
                if(displayNameStringBuilder.trim().contains(" - ")) {
                    playerNameInvitato =displayNameStringBuilder.trim().split(" - ")[1];
                }
                else {
                    playerNameInvitato =displayNameStringBuilder.trim();
                }
                AppLog.log( "GoogleGameManager declineInvitePlayerToPlay displayNameSinglePlayer: " + playerNameInvitato);
                deleteNotification(playerNameInvitato,idGameMultiplayerString,killAppdeclineOtherPlayerString);
            }

        }

    }

    /**
     * The first participant with the given role decides the result through isOnline(). No match
     * returns false.
     */
    public boolean isParticipantActive(byte statusMp) {

        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getPositionGameTable() == statusMp) {
                return players[i].isOnline();
            }
        }
        return false;
    }

    /**
     * Like updateLeaderboard, but a positive online score goes to checkBonusPlayerLeader,
     * with the base and increment kept separate and the win flag passed along. An online score of
     * 0 or none falls back to local base plus increment, not increment alone.
     */
    public final void updateLeaderboardLeader( final int idLeaderboard,final int addScore,final long lastScorePlayer,final boolean isWinner) {
        if (addScore <= 0) return;

        try {
            if (!isSignedIn()) {

                actionPostSignIn = 1;
                return;
            }

            actionPostSignIn = -1;

            LeaderboardsClient.getClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString( idLeaderboard), 2, 0).addOnSuccessListener(getActivity(), (new OnSuccessListener<AnnotatedData>() {
                @Override
                public void onSuccess(AnnotatedData leaderboardData) {
                    if (leaderboardData != null) {


                        if (leaderboardData.get()!= null ) {

                            long googleScore = ((LeaderboardScore) leaderboardData.get()).getRawScore();
                            if( googleScore > 0) {
                                if (googleScore <= lastScorePlayer) {
                                    googleScore = lastScorePlayer;
                                }
                                checkBonusPlayerLeader(idLeaderboard, addScore, googleScore, isWinner);


                            }
                            else {
                                submitScoreLeader(idLeaderboard, lastScorePlayer + addScore);
                            }

                        } else {
                            submitScoreLeader(idLeaderboard, lastScorePlayer + addScore);
                        }
                    } else {
                        submitScoreLeader(idLeaderboard,  lastScorePlayer + addScore);
                    }
                }
            })).addOnFailureListener(getActivity(), (new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {

                    submitScoreLeader(idLeaderboard, lastScorePlayer + addScore);

                }
            }));


        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateLeaderboardLeader");
        }

    }

    /**
     * Restarts the delete-matchmaker timer on each call until the 10th, then resets the counter to
     * 0. This one does not check removeGame.
     */
    public final void abortDeleteMatchMaker() {
        int maxCounterlocal = 10;
        AppLog.log( "GoogleGameManager abortDeleteMMatchMaker " + mCounterDeleteMatchMaker);
        mCounterDeleteMatchMaker++;
        if (mCounterDeleteMatchMaker == maxCounterlocal) {
            mCounterDeleteMatchMaker = 0;
        } else {
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startDeleteMatchMakerTimer();
            }
        }
    }

    /**
     * Does nothing once removeGame is set. mSaveGameBoolean must be set before
     * declineInvitePlayerToPlay, because that call reads it to build the name list. The game is
     * saved last, after deleteMe(true).
     */
    public void deleteGame(boolean salva) {

        if (!removeGame) {
            mSaveGameBoolean = salva;
            // declineInvitePlayer runs while idGameMultiplayerString still names the game;
            // deleteMe's later steps clear it.
            getInstance().declineInvitePlayer("GoogleGameManager deleteGame");
            getInstance().declineInvitePlayerToPlay();
            getInstance().deleteMe(true);
            if(salva && getActivity()!= null) {
                getActivity().saveGame();
            }
        }
    }

    /**
     * True whenever GoogleSignIn holds a last account for the activity. It checks neither expiry
     * nor the Firebase sign-in, and without an activity it returns false.
     */
    public boolean isSignedIn() {
        boolean risp = false;
        AppLog.log( "GoogleGameManager isSignedIn getActivity() == null: " + (getActivity() == null));

        if(getActivity() != null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
            AppLog.log( "GoogleGameManager isSignedIn account != null: " + (account != null));
            if (account != null) {

                risp = true;
            }
        }
        return risp;
    }

    /**
     * In a started game each entry reads "name_display_online", and seats are only switched
     * offline. Before the start, the seats are rebuilt from scratch, one per entry. A null or
     * empty string does nothing.
     */
    public final void updateParticipants(final String displayNameInvitedPlayersWithChangeString) {
        if (displayNameInvitedPlayersWithChangeString != null && !displayNameInvitedPlayersWithChangeString.equals("")) {
            AppLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);

            if (gameStarted) {

                int counterOnlinePreAggiornamento = 0;


                for (int i = 0; i < players.length; i++) {

                    if (players[i] != null && players[i].isOnline()) {
                        counterOnlinePreAggiornamento++;
                    }


                }


                String separatorString = "_";
                String separatorSubString = "_scopaconaccuso_";
                String onlineString = "1";

                // split takes a regular expression, and this separator contains no special
                // characters, so it splits on the literal text.
                String[] splitString = displayNameInvitedPlayersWithChangeString.split(separatorSubString);

                AppLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);

                int counterOnline = 0;

                boolean changeStatusBool = false;

                for (int t = 0; t < splitString.length; t++) {
                    String token = splitString[t];

                    AppLog.log("GoogleGameManager updateParticipants token: " + token);

                    // Each token is split on a literal underscore. Field 1 is matched against
                    // getDisplayName(), and field 2 equal to "1" means online. Tokens with fewer
                    // than three fields are ignored in both passes and never counted online.
                    String[] splitSingleParticipantString = token.split(Pattern.quote(separatorString));
                    if (splitSingleParticipantString.length >= 3) {
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                        boolean singleePlayerOnlineBool = splitSingleParticipantString[2].equals(onlineString);



                        if (!singleePlayerOnlineBool)  {

                            for (int p = 0; p < players.length; p++) {
                                if (players[p] != null && players[p].getDisplayName().equals(splitSingleParticipantString[1])) {

                                    if (players[p].isOnline())  {
                                        setParticipantOffline(splitSingleParticipantString[1]);
                                        changeStatusBool = true;
                                    }

                                    break;
                                }
                            }

                        } else {
                            counterOnline++;
                        }
                    }
                }

                // i giocatori che non compaiono più nella stringa vengono messi offline
                for (int p = 0; p < players.length; p++) {
                    if (players[p] != null && players[p].getDisplayName() != null && !players[p].getDisplayName().equals("")) {
                        boolean exists = false;

                        for (int t = 0; t < splitString.length; t++) {
                            String token = splitString[t];

                            String[] splitSingleParticipantString = token.split(Pattern.quote(separatorString));
                            if (splitSingleParticipantString.length >= 3) {
                                if (players[p].getDisplayName().equals(splitSingleParticipantString[1])) {
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        if (!exists) {


                            setParticipantOffline(players[p].getDisplayName());
                            changeStatusBool = true;

                        }
                    }
                }


                AppLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterOnlinePreAggiornamento);
                AppLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                AppLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);

                // More players online than before is a join, not a loss, so nothing more happens.
                if (counterOnlinePreAggiornamento > 0 && counterOnline > counterOnlinePreAggiornamento) {
                    return;
                } else {
                    if (!changeStatusBool) {
                        return;
                    } else {
                        // This branch runs only after the start, so the test comes down to fewer
                        // than two online entries. The game id is then cleared and the node
                        // deleted; if addGameListener's listener is still attached, the deletion
                        // reaches cancelGame.
                        if (((gameStarted || friendMatchStarted) && counterOnline < 2)
                                || (!gameStarted && !friendMatchStarted && this.invitedPlayersCount <= counterOnline)) {
                            try {
                                setCancelDirect( false);
                                idGameMultiplayerString = "";
                                gameStarted = false;


                                if (matchGameReference != null) {
                                    matchGameReference.removeValue();
                                    matchGameReference = null;
                                }



                            } catch (Exception exception) {
                                Log.e("ScopaConAccuso", "Exception GoogleGameManager updateParticipants gameStartBoolean true");
                                exception.printStackTrace();
                            }
                        }
                    }
                }


            } else {
                // Before the start, the seats are discarded and rebuilt from the string, so seat
                // order follows entry order.
                for (int p_i = 0; p_i < players.length; ++p_i) {


                    players[p_i] = null;
                }

                List lista = new ArrayList();

                AppLog.log("GoogleGameManager updateParticipants participants: " + displayNameInvitedPlayersWithChangeString);


                //splitta tutti i nomi
                String SEPARATOR = "_scopaconaccuso_";

                AppLog.log("GoogleGameManager updateParticipants SEPARATOR: " + SEPARATOR);

                if (displayNameInvitedPlayersWithChangeString.indexOf(SEPARATOR) >= 0) {

                    String[] splitString = displayNameInvitedPlayersWithChangeString.split(SEPARATOR);

                    AppLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                    AppLog.log("GoogleGameManager updateParticipants displayNamePlayersInvited.size(): " + displayNamePlayersInvited.size());
                    AppLog.log("GoogleGameManager updateParticipants invitedPlayersDatabaseValue: " + invitedPlayersCount);

                    // The game counts as started when the name count equals getRequiredPlayers(),
                    // or equals invitedPlayersCount when that is positive. Example: with
                    // getRequiredPlayers() 4, three names start it only if invitedPlayersCount is 3.
                    if (splitString.length == getRequiredPlayers()) {
                        gameStarted = true;
                    } else if (invitedPlayersCount > 0 && (invitedPlayersCount == splitString.length)) {
                        gameStarted = true;
                    }

                    AppLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);

                    if (getRequiredPlayers() > 2) {
                        if (gameStarted) {

                            if (getActivity() != null && getActivity().getApplication() != null) {
                                ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                            }

                        } else {
                            if (splitString.length > 1 && getActivity() != null && getActivity().getApplication() != null
                                    && !((CustomApplication) getActivity().getApplication()).isCloseRoomForTimeoutRunning())  {
                                ((CustomApplication) getActivity().getApplication()).startCloseRoomForTimeoutTimer("updateParticipants");
                            }
                        }
                    }


                    // Each entry goes to the slot of its index through addParticipant, which
                    // ignores indexes past players.length. lista gets each entry with "_1"
                    // appended when it contains the local display name and "_0" otherwise, for
                    // updateParticipantsList.
                    int c = 0;

                    for (String token : splitString) {

                        AppLog.log("GoogleGameManager updateParticipants token: " + token);


                        AppLog.log("GoogleGameManager updateParticipants counter: " + c);
                        addParticipant(c, token);
                        c++;

                        AppLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayName());

                        boolean tokenFinale = false;

                        if (token.indexOf(getDisplayName()) != -1) {
                            tokenFinale = true;
                        }

                        String tokenWithFlag = token + "_" + ((tokenFinale) ? "1": "0");

                        AppLog.log("GoogleGameManager updateParticipants token modificato: " + tokenWithFlag);


                        lista.add(tokenWithFlag);
                    }

                    //se game started genera manager
                    if (gameStarted) {
                        // Seeding starts here once the room is full; managerSeedRoom's guard keeps
                        // the invitedPlayers listener from starting it again.
                        managerSeedRoom();
                    }

                } else {

                    //nel caso applicando il pattern non ottengo altri nomi ma solo 1 lo imposto

                    if (getActivity() != null && getActivity().getApplication() != null) {
                        ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                    }

                    // A value without the separator is a single participant at slot 0.
                    addParticipant(0, displayNameInvitedPlayersWithChangeString);

                    boolean containsDisplayName = false;

                    if (displayNameInvitedPlayersWithChangeString.indexOf(getDisplayName()) != -1) {
                        containsDisplayName = true;
                    }

                    String tokenWithFlag = displayNameInvitedPlayersWithChangeString + "_" + ((containsDisplayName) ? "1": "0");

                    lista.add(tokenWithFlag);
                }

                AppLog.log("GoogleGameManager updateParticipants lista: " + lista);

                if (getActivity() != null) {
                    getActivity().updateParticipantsList(lista);
                }

                if (lista.size() == 0) {


                    setCancelDirect( true);
                    idGameMultiplayerString = "";
                    gameStarted = false;
                }


            }
        }
    }

    /**
     * The tenth failure gives up: the game id is cleared and resetGame runs cancelGame with
     * cancelDirect. Earlier failures re-arm the timer with the same flag.
     */
    public final void abortDeleteMeInInfo(boolean spusatoEmpty) {
        AppLog.log("GoogleGameManager abortDeleteMeInInfo " + deleteMeInfoCount);

        deleteMeInfoCount++;

        // dopo 10 tentativi falliti si rinuncia
        if (deleteMeInfoCount == 10) {
            deleteMeInfoCount = 0;
            gameStarted = false;
            idGameMultiplayerString = "";

            resetGame("abortDeleteMeInInfo");

        } else {

            AppLog.log("GoogleGameManager abortDeleteMeInInfo getActivity() != null? " + (getActivity() != null));


            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startDeleteMeInInfoTimer(spusatoEmpty);
            }
        }
    }

    /**
     * Before the game starts, takes this device out of the matchmaker slot by lowering its counter
     * in a transaction.
     */
    public void deleteMMatchMaker() {
        try {

            // Nothing happens once the game has started, when matchmakerKey is null, or when no
            // game id is recorded. matchmakerKey is tested before currentPlayerId is used.
            if (gameStarted || matchmakerKey == null || idGameMultiplayerString.equals("")) {
                return;
            }


            // matchmakerRef is set only by findMatchOnline, so friend rooms skip this edit.
            if (matchmakerRef != null) {
                matchmakerRef.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {

                        if (getActivity() != null && getActivity().getApplication() != null) {
                            ((CustomApplication) getActivity().getApplication()).stopDeleteMatchMakerTimer();
                        }


                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + idGameMultiplayerString);
                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + matchmakerKey);

                        if (mutableData != null && mutableData.getValue(String.class) != null) {
                            String matchmakerValue = mutableData.getValue(String.class);

                            // The value is changed only when it contains idGameMultiplayerString somewhere.
                            // Otherwise it is handed back unchanged through success() below. A null or
                            // non-string value returns abort().
                            if (matchmakerValue.indexOf(idGameMultiplayerString) != -1) {
                                String separatorString = "_scopaconaccuso_";

                                String[] splitString = matchmakerValue.split(separatorString);

                                // With fewer than three parts the value is handed back unchanged
                                // through success(). A first part that is not an int returns abort()
                                // instead.
                                if (splitString.length >= 3) {
                                    String counterInString = splitString[0];

                                    try {
                                        int counterInInt = Integer.parseInt(counterInString);
                                        counterInInt -= 1;
                                        String newInfoValuePairString = "";
                                        if (counterInInt == 0) {
                                            newInfoValuePairString = "none";
                                        } else {
                                            // Worked example: a value
                                            // "3_scopaconaccuso_G_scopaconaccuso_N" that contains
                                            // idGameMultiplayerString becomes "2_scopaconaccuso_" plus
                                            // idGameMultiplayerString, "_scopaconaccuso_" and this player's
                                            // own getDisplayName(). The third part is always
                                            // rewritten and never kept from the old value.
                                            newInfoValuePairString = "" + counterInInt + separatorString + idGameMultiplayerString + separatorString + getDisplayName();
                                        }


                                        mutableData.setValue(newInfoValuePairString);

                                        // The game entry in gamesReference is removed only when the
                                        // counter reaches zero and idGameMultiplayerString differs from
                                        // matchmakerKey. When they match, the entry is left
                                        // alone.
                                        if (counterInInt == 0 && !idGameMultiplayerString.equalsIgnoreCase(matchmakerKey)) {
                                            if (gamesReference != null && gamesReference.child(idGameMultiplayerString) != null) {

                                                gamesReference.child(idGameMultiplayerString).removeValue();
                                            }
                                        }

                                        return Transaction.success(mutableData);


                                    } catch (Exception exception) {

                                        //qualora va qualcosa storto si annulla senza fare commit
                                        return Transaction.abort();


                                    }

                                }
                            }

                            return Transaction.success(mutableData);
                        }

                        return Transaction.abort();
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        AppLog.log("GoogleGameManager deleteMMatchMaker onComplete committed: " + committed);

                        // When committed, the matchmaker delete counter is set to 0. Otherwise checkAbort gets
                        // -1 and a last argument of 0, where deleteMeInInfo passes 1.
                        if (committed) {
                            mCounterDeleteMatchMaker = 0;
                        } else {

                            checkAbort(idGameMultiplayerString, -1, 0);

                        }
                    }
                });
            }


        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager deleteMMatchMaker");
            exception.printStackTrace();
        }
    }



    /**
     * Same range check as setGameMode.
     */
    public boolean isValidPlayerNumber(int playerNumber){
        return playerNumber == 1 || playerNumber == 2 || playerNumber == 3 || playerNumber == 4 || playerNumber == 5 || playerNumber == 6;
    }

    /**
     * Writes presence once per session under the display name. It is skipped while idUserOnline is
     * set or without a Firebase sign-in. queryUserOnlineInvited filters on the time child written
     * here.
     */
    public void updateUserOnline(String call) {
        try {

            AppLog.log("GoogleGameManager updateUserOnline sorgente: " + call);
            AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnline);
            AppLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + isSignedInFirebase());


            if (idUserOnline != null && !idUserOnline.equals("")) {
                return;
            }

            if (!isSignedInFirebase()) {
                return;
            }

            idUserOnline = displayName;
            if (onlineUsersRef != null && idUserOnline != null && !idUserOnline.equals("")) {
                onlineUsersRef.child(idUserOnline).child("displayName").setValue(displayNameUser);
                onlineUsersRef.child(idUserOnline).child("time").setValue(System.currentTimeMillis());
                AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnline);
            }

        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateUserOnline");
            exception.printStackTrace();
        }
    }

    /**
     * The tenth failure resets and stops; earlier failures re-arm the timer with the same table
     * position.
     */
    public final void abortDeleteParticipantInInfo(int index) {
        AppLog.log("GoogleGameManager abortDeleteParticipantInInfo " + deleteParticipantCount);

        deleteParticipantCount++;

        if (deleteParticipantCount == 10) {
            deleteParticipantCount = 0;
        } else {
            //fai un retry
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startDeleteParticipantInInfoTimer(index);
            }
        }
    }

    public void deleteMe(boolean richiestaEsplicitaDiabbandonoPartita) {
        try {
            AppLog.log("GoogleGameManager deleteMe 1 removeGameBoolean: " + removeGame);
            AppLog.log("GoogleGameManager deleteMe 1 gameStartBoolean: " + gameStarted);
            AppLog.log("GoogleGameManager deleteMe 1 richiestaEsplicitaDiabbandonoPartita" + richiestaEsplicitaDiabbandonoPartita);

            //se la partita è già terminata non serve disconnettere il giocatore
            if (removeGame) {
                return;
            }

            // setCancelDirect receives the explicit-abandon flag. The matchmaker is touched only
            // before the game starts, and deleteMeInInfo always runs afterwards.
            setCancelDirect(richiestaEsplicitaDiabbandonoPartita);

            AppLog.log("GoogleGameManager deleteMe 2 gameStartBoolean: " + gameStarted);
            //se la partita non è ancora iniziata si aggiorna anche il matchmaker
            if (!gameStarted) {
                deleteMMatchMaker();
            }


            deleteMeInInfo(richiestaEsplicitaDiabbandonoPartita);

        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager deleteMe");
            exception.printStackTrace();
        }
    }

    /**
     * The topic uses the current display name, so this must run before that name is cleared; each
     * of the three listener objects receives this manager.
     */
    public final void unsubscribeFromTopic() {
        try {

            FirebaseMessaging.getInstance().unsubscribeFromTopic("scopaConAccuso" + getInstance().getDisplayName())
                    .addOnCompleteListener(new TopicSubscribeCompleteListener(this))
                    .addOnSuccessListener(new TopicSubscribeSuccessListener(this))
                    .addOnFailureListener(new TopicSubscribeFailureListener(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * The tenth failure tells the activity the search was aborted; earlier ones re-arm the
     * matchmaker transaction timer. removeGame stops the retries.
     */
    public final void abortFindMatchOnline(String source) {
        AppLog.log("GoogleGameManager abortFindMatchOnline counterAbortTransaction: " + abortTransactionCount);

        //se la partita è già terminata non serve fare retenction se ci sono errori
        if (removeGame) {
            return;
        }

        abortTransactionCount++;

        if (abortTransactionCount == 10) {
            abortTransactionCount = 0;

            if (getActivity() != null)  {
                getActivity().onFindMatchAborted();
            }
        } else {
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startMatchMakerTransactionTimer();
            }
        }
    }

    /**
     * Removes the local player from the game's info string in a transaction and removes the node
     * after commit when nobody is left. Every path except the retry through checkAbort clears the
     * game id and calls resetGame, which runs cancelGame.
     */
    public void deleteMeInInfo(boolean spusatoEmpty) {
        try {

            AppLog.log("GoogleGameManager deleteMeInInfo idGameMultiplayerString: " + idGameMultiplayerString);

            //se non sono ancora entrato nella room non c'è un vero e proprio id game
            if (idGameMultiplayerString.equals("")) {

                // Without a game id there is nothing to edit, so the state is reset at once.
                gameStarted = false;
                idGameMultiplayerString = "";
                resetGame("deleteMeInInfo");

                return;
            }

            // A started game being removed with otherPlayersOnline below 2 has its whole entry removed
            // and skips the info transaction.
            if (removeGame && gameStarted && otherPlayersOnline < 2) {


                if (gamesReference != null && !idGameMultiplayerString.equals("") && gamesReference.child(idGameMultiplayerString) != null) {
                    gamesReference.child(idGameMultiplayerString).removeValue();
                }


                deleteMeInfoCount = 0;
                gameStarted = false;
                idGameMultiplayerString = "";
                resetGame("deleteMeInInfo onComplete 1");
                return;
            }


            // A waiting room with fewer than two seats filled is deleted whole.
            if (removeGame && !gameStarted && players != null && players.length > 0) {
                int countPlayer = 0;

                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        countPlayer++;
                    }
                }


                if (countPlayer < 2) {

                    if (gamesReference != null && !idGameMultiplayerString.equals("") && gamesReference.child(idGameMultiplayerString) != null) {
                        gamesReference.child(idGameMultiplayerString).removeValue();
                    }



                    deleteMeInfoCount = 0;
                    gameStarted = false;
                    idGameMultiplayerString = "";
                    resetGame("deleteMeInInfo onComplete 1");
                    return;
                }
            }

            AppLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (gamesReference != null));

            // The info string is edited through deleteParticipant with the local display name.
            DatabaseReference ref = gamesReference.child(idGameMultiplayerString).child("info");

            boolean finalSpusatoEmpty = spusatoEmpty;
            // Set by each run of the transaction body: this player was the last one in the room.
            // The body may run again, so the room is removed only once that run is committed.
            final boolean[] lastPlayerLeft = {false};
            ref.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {

                    if (getActivity() != null && getActivity().getApplication() != null) {
                        ((CustomApplication) getActivity().getApplication()).stopDeleteMeInInfoTimer();
                    }

                    AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                    if (mutableData != null && mutableData.getValue(String.class) != null) {

                        String idGameMultiplayerStringDb = mutableData.getValue(String.class);

                        idGameMultiplayerStringDb = deleteParticipant(idGameMultiplayerStringDb, getDisplayName(), finalSpusatoEmpty);

                        // When deleteParticipant returns null or empty, the value stays as
                        // read and success() is still returned; once committed, the entry under
                        // idGameMultiplayerString is removed below.
                        lastPlayerLeft[0] = idGameMultiplayerStringDb == null || idGameMultiplayerStringDb.equals("");
                        if (!lastPlayerLeft[0]) {
                            mutableData.setValue(idGameMultiplayerStringDb);
                        } else {

                            AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + idGameMultiplayerString);
                        }

                        return Transaction.success(mutableData);


                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, final DataSnapshot dataSnapshot) {
                    AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                    if (committed) {
                        if (lastPlayerLeft[0]) {
                            gamesReference.child(idGameMultiplayerString).removeValue();
                        }
                        deleteMeInfoCount = 0;
                        gameStarted = false;
                        idGameMultiplayerString = "";

                        resetGame("deleteMeInInfo onComplete 1");

                    } else {

                        // Not committed: if removal is flagged, dataSnapshot.getValue() is null and
                        // deleteMeInfoCount exceeds 3, the state is reset anyway. Any other failure
                        // goes to checkAbort with a last argument of 1.
                        if (removeGame && dataSnapshot != null && dataSnapshot.getValue() == null && deleteMeInfoCount > 3) {

                            deleteMeInfoCount = 0;
                            gameStarted = false;
                            idGameMultiplayerString = "";

                            resetGame("deleteMeInInfo onComplete 2");

                        } else {
                            checkAbort(idGameMultiplayerString, -1, 1);
                        }
                    }
                }
            });


        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager deleteMeInInfo");
            exception.printStackTrace();
        }
    }



    /**
     * Reads the "livelloDiGioco" snapshot, creating it if missing, and parses its text as a
     * decimal long for AnalyticsTracker.setLevel. Example: the text "12" sets level 12; empty or
     * non-numeric text leaves the level unchanged. A failed open calls handleConnectionError.
     */
    public final void loadLivelloSnapshot() {
        try {

            if (getActivity() == null || GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }

            AppLog.log("GoogleGameManager loadLivelloSnapshot");

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));

            if (snapshotsClient == null) {
                return;
            }


            snapshotsClient.open("livelloDiGioco", true, 3)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            AppLog.log("GoogleGameManager loadLivelloSnapshot onFailure");
                            Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);

                            if (getActivity() != null) {
                                getActivity().handleConnectionError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
                            }

                        }

                    }).continueWith(new Continuation() {
                @Override
                public byte[] then(Task task) {

                    try {
                        // On a failed open, getResult throws inside the try, so the continuation
                        // returns null and onSuccess sees no bytes.
                        if (task == null || task.getResult() == null) {
                            return null;
                        }

                        SnapshotsClient.DataOrConflict holder = (SnapshotsClient.DataOrConflict) task.getResult();
                        Snapshot snapshot = (Snapshot) holder.getData();

                        if (snapshot == null) {
                            return null;
                        }

                        SnapshotContents snapshotContents = snapshot.getSnapshotContents();

                        byte[] bytes = snapshotContents.readFully();
                        // discardAndClose releases the snapshot without writing; it is skipped
                        // when readFully throws.
                        snapshotsClient.discardAndClose(snapshot);
                        return bytes;
                    } catch (Exception exception) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager loadLivelloSnapshot then");
                        exception.printStackTrace();
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    AppLog.log("GoogleGameManager loadSnapshot bytes: " + bytes);

                    long valoreLong = 0L;

                    if (bytes != null && bytes.length > 0) {
                        // new String(bytes) decodes with the platform default charset.
                        String valoreString = new String(bytes);

                        AppLog.log("GoogleGameManager loadLivelloSnapshot valoreString: *" + valoreString + "*");

                        if (!valoreString.equals("")) {

                            try {
                                valoreLong = Long.parseLong(valoreString);

                                AnalyticsTracker.getInstance().setLevel(valoreLong);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                        }

                    }

                    AppLog.log("GoogleGameManager loadLivelloSnapshot valoreLong: " + valoreLong);
                }
            });


        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager loadLivelloSnapshot");
            exception.printStackTrace();
        }
    }

    /**
     * The tenth failure resets and stops; earlier ones re-arm the receive timer. removeGame stops
     * the retries.
     */
    public final void abortMessageReceiver() {
        AppLog.log("GoogleGameManager abortMessageReceiver counterAbortMessageListener: " + abortMessageListenerCount);
        AppLog.log("GoogleGameManager abortMessageReceiver removeGameBoolean: " + removeGame);

        if (removeGame) {
            return;
        }

        abortMessageListenerCount++;

        if (abortMessageListenerCount == 10) {
            abortMessageListenerCount = 0;
        } else {
            //fai un retry
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortMessageReceiverTimer();
            }
        }

    }

    /**
     * Sends a decline notice on one invitee's topic, carrying the game key, the local display name
     * as the decliner and, optionally, the joined list of all invitees. A blank name, the player's
     * own name or a missing game key sends nothing.
     */
    public void deleteNotification(final String displayNamePlayerString, final String idGameMultiplayerStringParam, String killAppdeclineOtherPlayerString) {

        AppLog.log("GoogleGameManager deleteNotification displayNamePlayersInvited: " + displayNamePlayersInvited);
        AppLog.log("GoogleGameManager deleteNotification displayNamePlayer: " + displayNamePlayerString);
        AppLog.log("GoogleGameManager deleteNotification idGameMultiplayerStringParam: " + idGameMultiplayerStringParam);


        AppLog.log("GoogleGameManager deleteNotification getDisplayName(): " + getDisplayName());
        AppLog.log("GoogleGameManager deleteNotification killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);

        if (displayNamePlayerString == null || displayNamePlayerString.equals("") || displayNamePlayerString.equals(getDisplayName())) {
            return;
        }

        if (idGameMultiplayerStringParam == null || idGameMultiplayerStringParam.equals("")) {
            return;
        }

        String topic = "scopaConAccuso" + displayNamePlayerString;


        JSONObject main = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject android = new JSONObject();

        try {
            data.put("idGame",idGameMultiplayerStringParam);
            data.put("declineInvitePlayerToPlay",getDisplayName());
            if (killAppdeclineOtherPlayerString != null && !killAppdeclineOtherPlayerString.equals("")) {
                data.put("displayNamePlayerKillApp",killAppdeclineOtherPlayerString);
            }


            android.put("priority", "high");
            android.put("ttl", "1800s");
            message.put("topic", topic);
            message.put("data", data);
            message.put("android", android);

            main.put("message",message);

        } catch (JSONException e) {
            Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage() );
        }

        sendNotification(main, "GoogleGameManager deleteNotification");
    }

    /**
     * Reads the "sfidanti" snapshot, creating it if missing, and hands its text to
     * SessionManager.loadSfidanti, or "" when it is empty. getResult on a failed open throws out
     * of then(), so the continuation fails and onSuccess is not called.
     */
    public final void loadSfidantiSnapshot() {
        try {
            if (getActivity() == null) {
                return;
            }

            if (GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));

            if (snapshotsClient == null) {
                return;
            }

            Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open("sfidanti", true, 3);

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    AppLog.log("GoogleGameManager loadSfidantiSnapshot onFailure");

                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", exception);
                }
            });

            task.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task == null) {
                        return null;
                    }

                    if (task.getResult() == null) {
                        return null;
                    }

                    SnapshotsClient.DataOrConflict<Snapshot> snapshotMetadata = task.getResult();
                    Snapshot snapshot = (Snapshot) snapshotMetadata.getData();

                    if (snapshot == null) {
                        return null;
                    }

                    try {
                        return snapshot.getSnapshotContents().readFully();
                    } catch (IOException exception) {
                        Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", exception);

                        AppLog.log("GoogleGameManager loadSfidantiSnapshot continueWith null");
                    } finally {
                        // The finally block discards the snapshot whether or not the read
                        // succeeded.
                        snapshotsClient.discardAndClose(snapshot);
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    try {
                        String string = "";
                        AppLog.log("GoogleGameManager loadSfidantiSnapshot bytes: " + bytes);

                        if (bytes != null && bytes.length > 0) {
                            string = new String(bytes);
                        }

                        AppLog.log("GoogleGameManager loadSfidantiSnapshot sfidantiString: " + string);

                        SessionManager.getInstance().loadSfidanti(CustomApplication.getAppContext(), string);
                    } catch (Exception exception) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager loadSfidantiSnapshot addOnSuccessListener");

                        exception.printStackTrace();
                    }
                }
            });
        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager loadSfidantiSnapshot");

            exception.printStackTrace();
        }
    }

    /**
     * The tenth failure to read the room time leaves the game with deleteMe(true); earlier ones
     * re-arm the read timer. Unlike most abort counters, this one ignores removeGame.
     */
    public final void abortReadTimeRoom() {
        AppLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: " + this.removeGame);
        AppLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: " + this.abortReadTimeRoomCounter);

        this.abortReadTimeRoomCounter++;

        if (this.abortReadTimeRoomCounter == 10) {
            this.abortReadTimeRoomCounter = 0;
            deleteMe(true);
        } else {
            CustomApplication.startAbortReadTimeRoomTimer();
        }
    }

    /**
     * Removes a participant from a participants string whose entries are joined by
     * "_scopaconaccuso_"; once the game has started each entry reads "nickname_displayName_online".
     */
    public final String deleteParticipant(String participants, String displayNameParticipant, boolean devoEffettuareIlNextCardBool) {
        // After the start, the named seat is switched offline and the string is rebuilt from the
        // seats; the game ends through cancelGame when the named player is the local one or at
        // most one seat stays online. Before the start, the entry whose second field is the name
        // is dropped. A name not found in the string returns "" before the start and the input
        // unchanged after it.
        String result = participants;

        if (participants != null) {
            String emptyResult = "";

            if (!participants.equals("") && displayNameParticipant != null && !displayNameParticipant.equals("")) {
                AppLog.log("GoogleGameManager deleteParticipant devoEffettuareIlNextCardBool: " + devoEffettuareIlNextCardBool);
                AppLog.log("GoogleGameManager deleteParticipant participants: " + participants);
                AppLog.log("GoogleGameManager deleteParticipant gameStartBoolean: " + this.gameStarted);
                AppLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);

                if (participants.indexOf(displayNameParticipant) != -1) {
                    if (this.gameStarted) {
                        String[] splitString = participants.split("_scopaconaccuso_");

                        AppLog.log("GoogleGameManager deleteParticipant splitString.length: " + splitString.length);

                        for (String token : splitString) {
                            AppLog.log("GoogleGameManager deleteParticipant token: " + token);

                            String[] splitSingleParticipantString = token.split(Pattern.quote("_"));

                            if (splitSingleParticipantString.length >= 3) {
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                                // Offline entries, whose third field is "0" as written by the
                                // rebuild below, go to setParticipantOffline before the string is
                                // rebuilt.
                                if (splitSingleParticipantString[2].equals("0")) {
                                    setParticipantOffline(splitSingleParticipantString[1]);
                                }
                            }
                        }

                        // players missing from the participants string are removed as well
                        for (int index = 0; index < this.players.length; index++) {
                            Participant participant = this.players[index];

                            if (participant != null && participant.getDisplayName() != null && !this.players[index].getDisplayName().equals("")) {
                                boolean isFound = false;

                                for (String token : splitString) {
                                    String[] splitSingleParticipantString = token.split(Pattern.quote("_"));

                                    if (splitSingleParticipantString.length >= 3 && this.players[index].getDisplayName().equals(splitSingleParticipantString[1])) {
                                        isFound = true;
                                        break;
                                    }
                                }

                                if (!isFound) {
                                    setParticipantOffline(this.players[index].getDisplayName());
                                }
                            }
                        }

                        // The rebuild runs only while the local seat is online; otherwise
                        // cancelGame(false) runs and the string is returned unchanged.
                        Participant meParticipant = getParticipantForTablePosition((byte) 1);

                        if (meParticipant != null && meParticipant.isOnline()) {
                            String transformed = "";
                            int counterOnline = 0;

                            for (int index = 0; index < this.players.length; index++) {
                                Participant participant = this.players[index];

                                if (participant != null && participant.getDisplayName() != null && !this.players[index].getDisplayName().equals("")) {
                                    AppLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + this.players[index].getDisplayName());
                                    AppLog.log("GoogleGameManager deleteParticipant participant isOnline: " + this.players[index].isOnline());

                                    if (this.players[index].getDisplayName().equals(displayNameParticipant)) {
                                        if (getActivity() != null && this.players[index].getPositionGameTable() != 1 && this.players[index].isOnline()) {
                                            final Participant leavingParticipant = this.players[index];

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getActivity()
                                                                .notifyPlayerLeft(leavingParticipant.getName() != null && !leavingParticipant.getName().trim().equals("")
                                                                ? leavingParticipant.getName().trim() : leavingParticipant.getDisplayName(), leavingParticipant.getPositionGameTable());
                                                    }
                                                });
                                            }
                                        }

                                        this.players[index].setOnline(false);
                                    }

                                    if (!transformed.equals("")) {
                                        transformed = transformed + "_scopaconaccuso_";
                                    }

                                    // Example: seats N1/D1 and N2/D2 online and D2 removed give
                                    // "N1_D1_1<sep>N2_D2_0" with one seat online, so "" is
                                    // returned and cancelGame runs.
                                    transformed = transformed + this.players[index].getName() + "_" + this.players[index].getDisplayName() + "_" + (this.players[index].isOnline() ? 1 : 0);

                                    if (this.players[index].isOnline()) {
                                        counterOnline++;
                                    }
                                } else {
                                    AppLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                                }
                            }

                            AppLog.log("GoogleGameManager deleteParticipant counterOnline: " + counterOnline);
                            AppLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);
                            AppLog.log("GoogleGameManager deleteParticipant getDisplayName(): " + getDisplayName());

                            if (displayNameParticipant.equals(getDisplayName()) || counterOnline <= 1) {
                                cancelGame(devoEffettuareIlNextCardBool);
                            }

                            AppLog.log("GoogleGameManager deleteParticipant result: " + transformed);

                            // "" tells deleteMeInInfo and deleteParticipantInInfo that the room is
                            // empty.
                            return counterOnline > 1 ? transformed : emptyResult;
                        }

                        cancelGame(false);

                        return participants;
                    }

                    if (participants.indexOf("_scopaconaccuso_") >= 0) {
                        List list = new ArrayList<>();
                        String[] splitString = participants.split("_scopaconaccuso_");
                        String transformed = "";

                        for (String token : splitString) {
                            // Before the game starts, the entry whose display name (its second
                            // field) is the name is dropped.
                            String[] fields = token.split("_");
                            if (fields.length < 2 || !fields[1].equals(displayNameParticipant)) {
                                if (!transformed.equals("")) {
                                    transformed = transformed + "_scopaconaccuso_";
                                }

                                list.add(token);
                                transformed = transformed + token;
                            }
                        }

                        // With one entry left before the start, the close-room timer is stopped.
                        if (!this.gameStarted && list.size() == 1 && getActivity() != null && getActivity().getApplication() != null) {
                            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                            customApplication.stopCloseRoomForTimeoutTimer("deleteParticipant");
                        }

                        AppLog.log("GoogleGameManager deleteParticipant lista: " + list);

                        return transformed;
                    }

                    new ArrayList<>();

                    // Without a separator the value is a single entry, and containing the name
                    // empties it to "".
                    if (participants.contains(displayNameParticipant)) {
                        return "";
                    }

                    return participants;
                }

                if (!this.gameStarted) {
                    result = "";
                }
            }
        }

        return result;
    }

    public final void loadStatisticheSnapshot() {
        try {
            if (getActivity() == null) {
                return;
            }

            if (GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));

            Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open("statistics", true, 3);

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    AppLog.log("GoogleGameManager loadStatisticheSnapshot onFailure");

                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", exception);
                }
            });

            task.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task == null) {
                        return null;
                    }

                    if (task.getResult() == null) {
                        return null;
                    }

                    SnapshotsClient.DataOrConflict<Snapshot> snapshotMetadata = task.getResult();
                    Snapshot snapshot = (Snapshot) snapshotMetadata.getData();

                    if (snapshot == null) {
                        return null;
                    }

                    try {
                        return snapshot.getSnapshotContents().readFully();
                    } catch (IOException exception) {
                        Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", exception);

                        AppLog.log("GoogleGameManager loadStatisticheSnapshot continueWith null");
                    } finally {
                        snapshotsClient.discardAndClose(snapshot);
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    try {
                        AppLog.log("GoogleGameManager loadStatisticheSnapshot bytes: " + bytes);

                        String string = "";

                        if (bytes != null && bytes.length > 0) {
                            string = new String(bytes);
                        }

                        AppLog.log("GoogleGameManager loadStatisticheSnapshot statisticheString: " + string);

                        InterstitialManager.getInstance().loadStatistiche(CustomApplication.getAppContext(), string);
                    } catch (Exception exception) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager loadStatisticheSnapshot addOnSuccessListener");

                        exception.printStackTrace();
                    }
                }
            });
        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager loadStatisticheSnapshot");

            exception.printStackTrace();
        }
    }

    /**
     * Same retry loop as the other table counters, for variant 6.
     */
    public final void abortSbarazzinoNRTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener counterAbortMessageListener: " + this.abortSbarazzinoNRCounter);
        AppLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        if (this.removeGame) {
            return;
        }

        this.abortSbarazzinoNRCounter++;

        if (this.abortSbarazzinoNRCounter == 10) {
            this.abortSbarazzinoNRCounter = 0;
        } else {
            if (getActivity() == null) {
                return;
            }

            if (getActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.startSbarazzinoNRTableTimer();
        }
    }

    /**
     * Stops the retry timer, then removes the seat at the given table position from the info
     * string in a transaction. Nothing happens without a game id, or without a seat at that
     * position that has a display name.
     */
    public void deleteParticipantInInfo(int position) {
        try {
            if (getActivity() != null && getActivity().getApplication() != null) {
                CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                customApplication.stopDeleteParticipantInInfoTimer();
            }

            AppLog.log("GoogleGameManager deleteParticipantInInfo idGameMultiplayerString: " + this.idGameMultiplayerString);

            if (this.idGameMultiplayerString.equals("")) {
                return;
            }

            final Participant participant = getParticipantForTablePosition((byte) position);

            if (participant != null && participant.getDisplayName() != null && !participant.getDisplayName().equals("")) {
                // Firebase may call doTransaction more than once when the stored value changes
                // underneath it. The node removal, the id reset, and any cancelGame or UI
                // notice inside deleteParticipant can therefore run repeatedly for one call.
                this.gamesReference.child(this.idGameMultiplayerString).child("info").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        AppLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                        if (mutableData != null && mutableData.getValue(String.class) != null) {
                            // true is forwarded, so if this removal ends the game,
                            // cancelGame receives true.
                            String participants = deleteParticipant(mutableData.getValue(String.class), participant.getDisplayName(), true);

                            if (participants != null && !participants.equals("")) {
                                mutableData.setValue(participants);
                            } else {
                                // nobody is left: the whole game node goes
                                gamesReference.child(idGameMultiplayerString).removeValue();
                                idGameMultiplayerString = "";
                                gameStarted = false;
                            }

                            return Transaction.success(mutableData);
                        }

                        return Transaction.abort();
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        AppLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                        // Only a commit resets the info counter. An abort or error retries with
                        // the same game id, the same position and 2.
                        if (committed) {
                            deleteParticipantCount = 0;
                        } else {
                            checkAbort(idGameMultiplayerString, position, 2);
                        }
                    }
                });
            }
        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager deleteParticipantInInfo");

            exception.printStackTrace();
        }
    }

    /**
     * Handles a "property*value" message; property "b" carries four values separated by ';'.
     */
    public final synchronized void managerProperty(String message, Participant participantMultiplayer) {
        try {
            AppLog.log("GoogleGameManager managerProperty message: " + message);
            AppLog.log("GoogleGameManager managerProperty participantMultiplayer != null: " + (participantMultiplayer != null));

            if (message == null || message.trim().equals("") || this.removeGame) {
                return;
            }

            String info = message.trim();

            AppLog.log("GoogleGameManager managerProperty info: " + info);

            // Split at the first "*": the text before it is the property and the rest its value.
            // Only "b" is acted on. Example: messageReceiverManager passes "b*3;1;0;true" from the
            // full message.
            int indexOf = info.indexOf("*");

            if (indexOf < 0) {
                return;
            }

            String property = info.substring(0, indexOf);
            String value = info.substring(indexOf + 1);

            if (property == null || property.trim().equals("")) {
                return;
            }

            String propertyName = property.trim();

            AppLog.log("GoogleGameManager managerProperty property: " + propertyName);
            AppLog.log("GoogleGameManager managerProperty isPartitaFinita: " + CardGameManager.getInstance().getStateGame().isGameOver());

            if (value != null) {
                value = value.trim();
            }

            if (propertyName.equals("b") && value != null && !value.trim().equals("")) {
                // The pending turn is cleared and opponentCardMessage keeps this card message before parsing, so
                // a malformed move still changes both.
                setTurnPending(false);

                this.opponentCardMessage = this.lastReceivedMessage;

                String[] values = value.trim().split(Pattern.quote(";"));

                if (values != null && values.length >= 4 && getActivity() != null) {
                    // Byte.parseByte throws on non-numeric text or values outside -128..127. The
                    // catch below logs without a stack trace and the move is lost. Example:
                    // "b*3;1;0;true" calls setWildCardValue(3, 1, 0, true), then advanceTurn;
                    // values past the fourth are ignored.
                    byte firstByte = Byte.parseByte(values[0]);
                    byte secondByte = Byte.parseByte(values[1]);
                    byte thirdByte = Byte.parseByte(values[2]);
                    boolean flag = Boolean.parseBoolean(values[3]);

                    if (flag) {
                        CardGameManager.getInstance().setWildCardValue(firstByte, secondByte, thirdByte, flag);
                        CardGameManager.getInstance().advanceTurn(false, false);
                    } else {
                        // The first two values go in swapped order: "b*3;1;0;false" calls
                        // selectTopPlayerCard(1, 3, 0).
                        CardGameManager.getInstance().selectTopPlayerCard(secondByte, firstByte, thirdByte);
                    }

                    getActivity().refreshTable();
                }
            }
        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager managerProperty");
        }
    }

    /**
     * Same retry loop as the other table counters, for variant 5.
     */
    public final void abortSbarazzinoTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener counterAbortMessageListener: " + this.abortSbarazzinoTavoloCounter);
        AppLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        if (this.removeGame) {
            return;
        }

        this.abortSbarazzinoTavoloCounter++;

        if (this.abortSbarazzinoTavoloCounter == 10) {
            this.abortSbarazzinoTavoloCounter = 0;
        } else {
            if (getActivity() == null) {
                return;
            }

            if (getActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.startSbarazzinoTableTimer();
        }
    }

    public final void resetFcm() {
        // The topic is left while the display name it ends with is still known.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        unsubscribeFromTopic();
    }

    /**
     * Runs once per game, guarded by hasPendingMove, and marks the game started. The seed is
     * random.nextLong() written as decimal text into the card state. addTimeListener calls this
     * with isHost true.
     */
    public void managerRcWaitingRoom(boolean isRematch, boolean isHost) {
        try {
            AppLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + this.hasPendingMove);

            if (this.hasPendingMove) {
                return;
            }

            this.hasPendingMove = true;
            this.gameStarted = true;

            AppLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + isRematch);

            if (this.random == null) {
                deleteMe(true);
                return;
            }

            // Devices seeded from the same time value get the same seed text, as long as nothing
            // has drawn from random before this line.
            CardGameManager.getInstance().setMultiplayerSeed("" + this.random.nextLong());

            AppLog.log("GoogleGameManager managerRcWiatingRoom seed: " + CardGameManager.getInstance().getStateGame().getString("seed_carte_multiplayer"));

            AppLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (this.currentParticipant != null));

            if (currentParticipant == null) {
                currentParticipant = getParticipantForTablePosition((byte) 1);
            }

            if (currentParticipant != null) {
                currentParticipant.setOnline(true);
            }

            AppLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + CardGameManager.getInstance().getStateGame().getInt("posizione_master"));

            for (int index = 0; index < this.players.length; index++) {
                if (players[index] != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom index: " + index);
                    AppLog.log("GoogleGameManager managerRcWiatingRoom display name: " + players[index].getDisplayName());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom position table: " + PlayerPosition.getPositionName((byte) players[index].getPositionGameTable()));
                    AppLog.log("GoogleGameManager managerRcWiatingRoom online: " + players[index].isOnline());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom seed: " + players[index].getSignature());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + players[index].isConnected());
                }
            }

            if (this.getActivity() != null && this.getActivity().getApplication() != null) {
                CustomApplication customApplication = (CustomApplication) this.getActivity().getApplication();

                // While isNextSmazzataTimerRunning is true, the method resumes and returns before the
                // host steps below, skipping setMyInfoPlayerValue and the invitation cleanup.
                if (customApplication.isNextSmazzataTimerRunning()) {
                    if (getActivity() != null) {
                        getActivity().giocaMultiplayer();
                    }

                    removeInvitationListener();

                    return;
                }
            }

            if (isHost) {
                setMyInfoPlayerValue();

                removeInvitationListener();

                // The host sends a decline notice to each invitee whose line matches no seated
                // display name.
                if (displayNamePlayersInvited != null && displayNamePlayersInvited.size() > 0) {
                    for (int invitedIndex = 0; invitedIndex < displayNamePlayersInvited.size(); invitedIndex++) {
                        AppLog.log("GoogleGameManager managerRcWaitingRoom players: " + displayNamePlayersInvited.get(invitedIndex));

                        boolean isFound = false;

                        for (int playerIndex = 0; !isFound && playerIndex < this.players.length; playerIndex++) {
                            if ((players[playerIndex] != null)
                            && players[playerIndex].getDisplayName().equals(displayNamePlayersInvited.get(invitedIndex))) {
                                isFound = true;
                            }
                        }

                        if (!isFound) {
                            deleteNotification(displayNamePlayersInvited.get(invitedIndex), this.idGameMultiplayerString, "");
                        }
                    }
                }
            }

            AppLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + PlayerPosition.getPositionName(CardGameManager.getInstance().getStateGame().getInt("giocatore_mazziere").byteValue()));

            boolean isDealer = PlayerPosition.toTablePosition(CardGameManager.getInstance().getStateGame().getInt("giocatore_mazziere").byteValue()) == 1;

            // The host whose room position is the master, or a non-host who is the dealer, starts
            // the master deal timer; every other path calls giocaMultiplayer. The deleteMe(isHost)
            // below runs only when the activity or the application is missing.
            if ((isHost && (currentParticipant != null)
                    && (currentParticipant.getPositionRoom() == CardGameManager.getInstance().getStateGame().getInt("posizione_master").intValue()))
                    || (!isHost && isDealer)) {
                if (getActivity() != null && getActivity().getApplication() != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom play startSmazzataForMasterMultiplayerCountDownTimer");

                    CustomApplication customApplication = (CustomApplication) getActivity().getApplication();

                    customApplication.startSmazzataForMasterTimer();

                    return;
                }
            } else {
                if (getActivity() != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom play giocaMultiplayer");

                    getActivity().giocaMultiplayer();

                    return;
                }
            }

            AppLog.log("GoogleGameManager managerRcWiatingRoom deleteMe");

            deleteMe(isHost);
        } catch (Exception exception) {
            exception.printStackTrace();

            Log.d("ScopaConAccuso", "GoogleGameManager managerRcWaiting errore: " + exception.getMessage());

            deleteMe(true);
        }
    }

    /**
     * Same retry loop as the other table counters, for variant 4.
     */
    public final void abortScopaAssoNRTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener counterAbortMessageListener: " + abortScopaAssoCounter);
        AppLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        if (this.removeGame) {
            return;
        }

        this.abortScopaAssoCounter++;

        if (this.abortScopaAssoCounter == 10) {
            this.abortScopaAssoCounter = 0;
        } else {
            if (getActivity() == null) {
                return;
            }

            if (getActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.startScopaAssoNRTableTimer();
        }
    }

    /**
     * Turns FCM auto-init on and subscribes to the prefix plus the display name. Unlike
     * subscribeToTopic, it neither checks nor sets topicSubscribed, and its three listeners only
     * log.
     */
    public void enableFCM() {
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            AppLog.log("GoogleGameManager enableFCM subscribeToTopic GoogleGameManager.getInstance().getDisplayName(): " + getInstance().getDisplayName());

            FirebaseMessaging.getInstance().subscribeToTopic("scopaConAccuso" + getInstance().getDisplayName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    AppLog.log("GoogleGameManager enableFCM subscribeToTopic onComplete");
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    AppLog.log("GoogleGameManager enableFCM subscribeToTopic onSuccess");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    AppLog.log("GoogleGameManager enableFCM subscribeToTopic onFailure");
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs once per game, guarded by isCancelled. It assigns roles, stops the close-room timer,
     * tells the activity, marks the game started and detaches the invitedPlayers listener. With
     * isBusy false it loads an ad and starts the read-time timer without reading the time; with
     * isBusy true it reads the time at once through addTimeListener.
     */
    public synchronized void managerSeedRoom() {
        if (this.isCancelled) {
            return;
        }

        AppLog.log("GoogleGameManager managerSeedRoom");

        this.isCancelled = true;
        // The seats are complete: the opponent takes table position 0
        assignRoles();

        if (getActivity() != null && getActivity().getApplication() != null) {
            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
        }

        if (getActivity() != null) {
            getActivity().onRoomStarted();
        }

        this.gameStarted = true;

        if (this.invitedPlayersListener != null) {
            this.invitedPlayersCount = -1;
            // matchGameReference must still be set here.
            matchGameReference.child("invitedPlayers").removeEventListener(this.invitedPlayersListener);

            this.invitedPlayersListener = null;
        }

        // The per-player game state goes to 0 before the time is read.
        CardGameManager.getInstance().setGameStatePerPlayer(0);

        if (!this.isBusy) {
            AdsManager.getInstance().load();

            CustomApplication.startAbortReadTimeRoomTimer();
        }

        if (!this.isBusy) {
            return;
        }

        addTimeListener();
    }

    /**
     * Retry step for the ScopaAsso table listener. Each call re-arms the application timer until
     * the 10th consecutive call, which resets the counter to 0 and stops. Starting from 0, calls
     * 1–9 re-arm and call 10 does not. Nothing happens once removeGame is set.
     */
    public final void abortScopaNONRScopaAssoTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener counterAbortScopaAssoTavoloDisponibileListener: "+counterScopaNONRScopaAssoTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener removeGameBoolean: "+removeGame);
        if(removeGame){
            return;
        }
        counterScopaNONRScopaAssoTavoloDisponibile++;
        if(counterScopaNONRScopaAssoTavoloDisponibile==10){
            counterScopaNONRScopaAssoTavoloDisponibile=0;
        } else if (getActivity()!=null && getActivity().getApplication()!=null) {
            ((CustomApplication)getActivity().getApplication()).startScopaAssoTableTimer();
        }
    }

    /**
     * SALVA IL LIVELLO DI GIOCO DATO IN BYTE ARRAY NEL SALVATAGGIO SU GOOGLE
     * @param byteArray dati da memorizzare
     * @param livelloGiocoString stringa descrittiva livello di gioco
     */
    public void executeLivelloGameSaving(byte[] byteArray, String livelloGiocoString) {
        try {
            if(getActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getActivity(), mAccount);
            if(mSnapshotsClient==null){
                return;
            }
            AppLog.log("GoogleGameManager executeLivelloGameSaving byteArray: "+byteArray);
            // open with true creates the snapshot if it is missing. The bytes are written and
            // committed with the description inside the completion callback, and a failed open
            // throws from getResult into the catch.
            mSnapshotsClient.open("livelloDiGioco", true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    try {
                        if(task != null && task.getResult() != null) {
                            Snapshot snapshot = task.getResult().getData();
                            AppLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: " + (snapshot != null));
                            if(snapshot != null) {
                                snapshot.getSnapshotContents().writeBytes(byteArray);
                                AppLog.log("GoogleGameManager executeLivelloGameSaving snapshot writeBytes");
                                SnapshotMetadataChange matchTitle = new SnapshotMetadataChange.Builder().setDescription(livelloGiocoString).build();
                                AppLog.log("GoogleGameManager executeLivelloGameSaving snapshot metadataChange");
                                mSnapshotsClient.commitAndClose(snapshot, matchTitle);
                                AppLog.log("GoogleGameManager executeLivelloGameSaving snapshot commitAndClose");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager executeLivelloGameSaving onComplete");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager executeLivelloGameSaving");
            e.printStackTrace();
        }
    }

    /**
     * GESTISCE UN MESSAGGIO RICEVUTO DA UN ALTRO PARTECIPANTE
     * @param messageString messaggio ricevuto
     */
    public synchronized void messageReceiverManager(String messageString) {
        // Trims the text and dispatches only a validated message from a seated opponent; the
        // property part is everything after the first "=".
        try {
            AppLog.log("GoogleGameManager messageReceiverManager messageString: " + messageString);
            if (messageString == null || messageString.trim().equals("")) {
                return;
            }
            String message = messageString.trim();
            // A card sent before this phone has dealt waits for the deal, which replays it (hasOpponentCardMessage)
            if (CardGameManager.getInstance().getStateGame().isGameOver() || (getActivity() != null
                    && ((CustomApplication) getActivity().getApplication()).isSmazzataMasterTimerRunning())) {
                opponentCardMessage = message;
                return;
            }
            // getPositionFromMessage returns -1 for anything it rejects, and room position -1
            // finds no seat, so the message is dropped.
            Participant participantMultiplayer = getParticipantMultiplayerPositionRoom(getPositionFromMessage(message));
            AppLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: " + (participantMultiplayer != null));
            if (participantMultiplayer != null) {
                AppLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: "
                        + CardGameManager.getInstance().getStateGame().getInt("giocatore_di_turno"));
                AppLog.log("GoogleGameManager messageReceiverManager participantMultiplayer.getPositionGameTable(): " + participantMultiplayer.getPositionGameTable());
                int indexOf = message.indexOf("=");
                if (indexOf >= 0) {
                    managerProperty(message.substring(indexOf + 1), participantMultiplayer);
                }
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager messageReceiverManager");
        }
    }

    public final void abortScopaNONRClassicaTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener counterAbortScopaClassicaTavoloDisponibileListener: "+counterScopaNONRClassicaTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener removeGameBoolean: "+removeGame);
        if(removeGame){
            return;
        }
        counterScopaNONRClassicaTavoloDisponibile++;
        if(counterScopaNONRClassicaTavoloDisponibile==10){
            counterScopaNONRClassicaTavoloDisponibile=0;
        } else if (getActivity()!=null && getActivity().getApplication()!=null) {
            ((CustomApplication) getActivity().getApplication()).startScopaClassicaTableTimer();
        }
    }

    /**
     * SALVA LA PARTITA DATA IN BYTE ASSOCIATA AL PROPRIO ACCOUNT GOOGLE
     * @param byteArray dati da memorizzare
     * @param partitaString stringa descrittiva partita di gioco
     */
    public void executeSfidantiGameSaving(byte[] byteArray, String partitaString) {
        // Same flow as executeLivelloGameSaving, for the "sfidanti" snapshot; a null snapshot
        // returns before any write.
        try {
            if(getActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getActivity(), mAccount);
            if(mSnapshotsClient==null){
                return;
            }
            AppLog.log("GoogleGameManager executeSfidantiGameSaving byteArray: "+byteArray);
            AppLog.log("GoogleGameManager executeSfidantiGameSaving String: "+new String(byteArray));
            mSnapshotsClient.open("sfidanti", true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    try {
                        if(task != null && task.getResult() != null) {
                            Snapshot snapshot = task.getResult().getData();
                            if(snapshot == null){
                                return;
                            }
                            AppLog.log("GoogleGameManager executeSfidantiGameSaving snapshot != null: " + (snapshot != null));
                            snapshot.getSnapshotContents().writeBytes(byteArray);
                            AppLog.log("GoogleGameManager executeSfidantiGameSaving snapshot writeBytes");
                            SnapshotMetadataChange matchTitle = new SnapshotMetadataChange.Builder().setDescription(partitaString).build();
                            AppLog.log("GoogleGameManager executeSfidantiGameSaving snapshot metadataChange");
                            mSnapshotsClient.commitAndClose(snapshot, matchTitle);
                            AppLog.log("GoogleGameManager executeSfidantiGameSaving snapshot commitAndClose");
                        }
                    } catch (Exception e) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager executeSfidantiGameSaving onComplete");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager executeSfidantiGameSaving");
            e.printStackTrace();
        }
    }

    /**
     * GESTISCE IL RISULTATO DEL SIGN-IN GOOGLE
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RC_SIGN_IN is handled here. Other results pass through untouched.
        if (requestCode == RC_SIGN_IN) {

            // The sign-in result is parsed from the returned intent. Success goes to onConnected;
            // a failure with a cached activity shows dialog 53.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result != null && result.isSuccess()) {
                AppLog.log("GoogleGameManager onActivityResult RC_SIGN_IN success");
                onConnected(result.getSignInAccount());
            } else {
                MainActivity mainActivity = this.activity;
                if(mainActivity!=null){
                    mainActivity.showDialogMessage(53);
                } else {
                    String message = result.getStatus().getStatusMessage();
                    if (message == null || message.isEmpty()) {
                        message = this.activity.getString(
                                it.dt.scopaconaccuso.ui.R.string.signin_other_error);
                    }
                    new AlertDialog.Builder(this.activity)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }

                AppLog.log("GoogleGameManager onActivityResult RC_SIGN_IN not success");
            }
        }
    }

    public final void abortScopaNRTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener counterAbortScopaNRTavoloDisponibileListener: "+counterScopaNRTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener removeGameBoolean: "+removeGame);
        if(removeGame){
            return;
        }
        counterScopaNRTavoloDisponibile++;
        if(counterScopaNRTavoloDisponibile==10){
            counterScopaNRTavoloDisponibile=0;
        } else if (getActivity()!=null && getActivity().getApplication()!=null) {
            ((CustomApplication) getActivity().getApplication()).startScopaNRTableTimer();
        }
    }

    /**
     * SALVA LE STATISTICHE DEL GIOCO SU STORAGE ASSOCIATO AL PROPRIO ACCOUNT GOOGLE
     * @param byteArray dati
     * @param statisticheString parametro descrittivo dati da salvare
     */
    public void executeStastisticheGameSaving(byte[] byteArray, String statisticheString) {
        // Same flow as executeLivelloGameSaving, for the "statistics" snapshot.
        try {
            if(getActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getActivity(), mAccount);
            if(mSnapshotsClient==null){
                return;
            }
            AppLog.log("GoogleGameManager executeStastisticheGameSaving byteArray: "+byteArray);
            AppLog.log("GoogleGameManager executeStastisticheGameSaving String: "+new String(byteArray));
            mSnapshotsClient.open("statistics", true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    try {
                        if(task != null && task.getResult() != null) {
                            Snapshot snapshot = task.getResult().getData();
                            AppLog.log("GoogleGameManager executeStastisticheGameSaving snapshot != null: " + (snapshot != null));
                            if(snapshot != null) {
                                snapshot.getSnapshotContents().writeBytes(byteArray);
                                AppLog.log("GoogleGameManager executeStastisticheGameSaving snapshot writeBytes");
                                SnapshotMetadataChange matchTitle = new SnapshotMetadataChange.Builder().setDescription(statisticheString).build();
                                AppLog.log("GoogleGameManager executeStastisticheGameSaving snapshot metadataChange");
                                mSnapshotsClient.commitAndClose(snapshot, matchTitle);
                                AppLog.log("GoogleGameManager executeStastisticheGameSaving snapshot commitAndClose onComplete");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager executeStastisticheGameSaving onComplete");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager executeStastisticheGameSaving");
            e.printStackTrace();
        }
    }

    /**
     * CALLBACK GOOGLE SIGN-IN SUCCESS
     * @param googleSignInAccount account loggato
     */
    public final void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Stores the account, starts the Firebase sign-in, and loads the statistics and opponents
        // snapshots unless their managers already hold data. After the current player loads,
        // setInfoUser, the leaderboard action and the profile action run; the multiplayer actions
        // wait for signInFirebase.
        if(googleSignInAccount==null){
            return;
        }
        AppLog.log("GoogleGameManager onConnected(): connected to Google APIs mSignedInAccount != googleSignInAccount : " + (account != googleSignInAccount));
        account = googleSignInAccount;
        signInFirebase(googleSignInAccount);
        if(!(InterstitialManager.getInstance().isReady())){
            loadStatisticheSnapshot();
        }
        if(!(SessionManager.getInstance().isSessionActive())){
            loadSfidantiSnapshot();
        }
        Games.getPlayersClient(getActivity(), googleSignInAccount).getCurrentPlayer().addOnSuccessListener(
                new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        GoogleGameManager.this.setInfoUser("onConnected");
                        checkLeaderboardAction();
                        checkProfileAction();
                        AppLog.log("GoogleGameManager onConnected displayName "+player.getDisplayName());
                    }
                }).addOnFailureListener(createFailureListener(
                        "There was a problem getting the player id!"));
    }

    /**
     * Counts failed sends, and sendMessagePlayer's commit resets the count. The tenth failure
     * stops; earlier ones re-arm the send timer with the same message.
     */
    public final void abortScopaNONRInvioMessaggioGiocatoreListener(String messageString){
        AppLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: "+counterScopaInvioMessaggioGiocatore);
        AppLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: "+removeGame);
        AppLog.log("GoogleGameManager abortSendMessagePlayer message: "+messageString);
        if(removeGame){
            return;
        }
        counterScopaInvioMessaggioGiocatore++;
        if(counterScopaInvioMessaggioGiocatore==10){
            counterScopaInvioMessaggioGiocatore=0;
        } else if (getActivity()!=null && getActivity().getApplication()!=null) {
            ((CustomApplication) getActivity().getApplication()).startAbortSendMessageTimer(messageString);
        }
    }

    /**
     * TROVA SFIDA MATCHMAKING
     */
    public void findFriendMatchOnline(String sorgente) {
        AppLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+sorgente);
        AppLog.log("GoogleGameManager findFriendMatchOnline() 1");
        // Needs both a pending variant and a pending key. Both are consumed here, so a second call
        // does nothing.
        if(pendingCount != -1 && !matchmakerKey.equals("")) {
            AppLog.log("GoogleGameManager findFriendMatchOnline() 2");
            // resetAllState runs before the new values are assigned, so it cannot clear them.
            resetAllState();
            if(getActivity()!=null){
                getActivity().showGameOnlineDialog(false, false, "");
            }
            setGameMode(pendingCount);
            friendMatchStarted=false;
            AppLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+matchmakerKey);
            AppLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: "+pendingCount);
            // The friend game's node becomes current, and attachMatchListener(false) joins it
            // through its info transaction.
            matchGameReference = gamesReference.child(matchmakerKey);
            idGameMultiplayerString = matchmakerKey;
            pendingCount = -1;
            matchmakerKey = "";
            AppLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(matchGameReference != null));
            attachMatchListener(false);
            AppLog.log("GoogleGameManager findFriendMatchOnline variantModeMultiplayerGame: " + gameMode);
        }
    }

    /**
     * CALLBACK GOOGLE SIGN-IN FAILURE
     */
    public void onDisconnected() {
        // Only logs; the pending post-sign-in action stays as it was.
        AppLog.log("GoogleGameManager onDisconnected()");
        Log.d("Scala40", "GoogleGameManager onDisconnected()");
    }

    /**
     * AGGIUNGE SUBITO UN DATASNAPSHOT LISTENER PER ASCOLTARE SE LA SFIDA VIENE RIMOSSA
     */
    public final void addGameListener() {
        // The listener watches the whole game node. When the node disappears, cancelGame runs with
        // direct true before the game started and false after it, which shows the main menu and
        // the player-left notices.
        if (matchGameReference != null) {
            gameListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if(removeGame){
                            return;
                        }
                        if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                            AppLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                            cancelGame(!gameStarted);
                            idGameMultiplayerString = "";
                            gameStarted = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            matchGameReference.addValueEventListener(gameListener);
        }
    }

    /**
     * TROVA SFIDA CON UN AMICO: SE NON C'E' UNA SFIDA IN CORSO LA AVVIA SUBITO, ALTRIMENTI ESCE PRIMA DA QUELLA ATTUALE
     */
    public void findFriendMatchOnline(String matchmakerString, int variantGameInt) {
        AppLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: "+idGameMultiplayerString);
        AppLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: "+gameStarted);
        AppLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+matchmakerString);
        AppLog.log("GoogleGameManager findFriendMatchOnline variantGame: "+variantGameInt);
        // The request is stored before deciding, so it survives checkAbort and can be picked up
        // later by the one-argument overload.
        matchmakerKey = matchmakerString;
        pendingCount = variantGameInt;
        // Example: with no current game, the pending request runs at once. With one,
        // checkAbort(id, 2, 3) leaves it through deleteMe(true) while its node exists; when the
        // node is gone, it calls findFriendMatchOnline("switchTypeAbort"), which starts the
        // pending match.
        if(idGameMultiplayerString.equals("") && !gameStarted){
            findFriendMatchOnline("findFriendMatchOnline a due parametri");
        } else {
            checkAbort(idGameMultiplayerString, 2, 3);
        }
    }

    public void release() {
    }

    /**
     * AGGIUNGE L'IDENTIFICATIVO AL PARTECIPANTE IN POSIZIONE DATA
     * @param infoString info ricevute dal partecipante
     * @param position posizione al tavolo
     */
    public final void addInfoBisParticipantMultiplayer(String infoString, int position) {
        // Room positions 0 to 3 are accepted, and the part before the first separator becomes the
        // seat's player id. Opponents are recorded in SessionManager with their id, photo and
        // display name.
        if (infoString != null && !infoString.equals("") && !infoString.equals("none") && position >= 0 && position <= 3) {
            try {
                String[] infoSplit = infoString.split("_scopaconaccuso_");
                if (infoSplit != null && infoSplit.length >= 1) {
                    Participant participantMultiplayer = getParticipantMultiplayerPositionRoom(position);
                    AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                    if (participantMultiplayer != null) {
                        AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: "
                                + participantMultiplayer.getDisplayName());
                        try {
                            participantMultiplayer.setPlayerId(infoSplit[0]);
                            AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: "
                                    + participantMultiplayer.getPlayerId());
                        } catch (Exception e) {
                            Log.e("ScopaConAccuso",
                                    "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                            e.printStackTrace();
                        }
                        if (!participantMultiplayer.getDisplayName().equals(getDisplayName())) {
                            SessionManager.getInstance().addOpponent(participantMultiplayer.getPlayerId(),
                                    participantMultiplayer.getPhotoUri(), participantMultiplayer.getDisplayName());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoBisParticipantMultiplayer");
                e.printStackTrace();
            }
        }
    }

    /**
     * CERCA UNA SFIDA TRAMITE TRANSAZIONE SUL MATCHMAKER
     */
    public void findMatchOnline() {
        // Use a transaction to assign a game to the current user
        (matchmakerRef = getMatchmakerRef()).runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may run this body several times, the first time against a cached value,
                // so every side effect in it can repeat. NONE opens a new game and writes counter
                // 1, the new key and the local display name; any other value joins the named game.
                if(getActivity()!=null && getActivity().getApplication()!=null) {
                    ((CustomApplication) getActivity().getApplication()).stopMatchMakerTransactionTimer();
                }

                // Remove any old listeners
                if (gameListener != null && matchGameReference != null) {
                    matchGameReference.removeEventListener(gameListener);
                }
                if (infoListener != null && matchGameReference != null && matchGameReference.child("info") != null) {
                    matchGameReference.child("info").removeEventListener(infoListener);
                }
                if (readyListener != null && matchGameReference != null && matchGameReference.child("readyToPlay") != null) {
                    matchGameReference.child("readyToPlay").removeEventListener(readyListener);
                }
                if (invitedPlayersListener != null && matchGameReference != null && matchGameReference.child("invitedPlayers") != null) {
                    matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayersListener);
                }
                if (messageListener != null && matchGameReference != null && matchGameReference.child("message") != null) {
                    matchGameReference.child("message").removeEventListener(messageListener);
                }
                // A previous run of this body that created a node left participantCount at 1; that
                // node is removed before the choice is made again.
                if (participantCount == 1 && matchGameReference != null) {
                    matchGameReference.removeValue();
                }
                idGameMultiplayerString = "";
                participantCount = 0;
                matchGameReference = null;
                messageListener = null;
                gameListener = null;
                readyListener = null;
                invitedPlayersListener = null;
                infoListener = null;
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: "+mutableData);
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                if(mutableData!=null && mutableData.getValue(String.class)!=null){
                    AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): "+mutableData.getValue(String.class));
                    String value = mutableData.getValue(String.class);
                    String empty = "none";
                    if (value.equals("none")) {
                        participantCount = 1;
                        // No match found, save as open game
                        matchGameReference = gamesReference.push();
                        matchGameReference.child("time").setValue(System.currentTimeMillis());
                        matchGameReference.child("typeMatch")
                                .setValue(GoogleGameManager.this.getGameMode() == 1 ? "Scopa"
                                : GoogleGameManager.this.getGameMode() == 2 ? "Napola e Rebello"
                                : GoogleGameManager.this.getGameMode() == 3 ? "Assopigliatutto"
                                : GoogleGameManager.this.getGameMode() == 4 ? "Asso con Napola e Rebello"
                                : GoogleGameManager.this.getGameMode() == 5 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                        matchGameReference.child("info").setValue("none");
                        matchGameReference.child("readyToPlay").setValue(0);
                        matchGameReference.child("message").setValue("none");
                        idGameMultiplayerString = matchGameReference.getKey();
                        mutableData.setValue(participantCount + "_scopaconaccuso_" + idGameMultiplayerString + "_scopaconaccuso_" + GoogleGameManager.this.getDisplayName());
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                    } else {
                        String[] matchMakerSpli = mutableData.getValue(String.class).split("_scopaconaccuso_");
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: "+matchMakerSpli.length);
                        // A value with fewer than three parts aborts, and onComplete then counts
                        // the failure through abortFindMatchOnline.
                        if (matchMakerSpli.length < 3) {
                            return Transaction.abort();
                        }
                        idGameMultiplayerString = matchMakerSpli[1];
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                        try {
                            // A counter that is not numeric throws here and ends the attempt with
                            // Transaction.abort().
                            participantCount = Integer.parseInt(matchMakerSpli[0]);
                            AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: "+participantCount);
                            participantCount = participantCount + 1;
                            // The joiner increments the counter. When it reaches
                            // getRequiredPlayers() the slot is reset to "none", so the next
                            // searcher opens a new game. For example, with a maximum of 2,
                            // "1_scopaconaccuso_K_scopaconaccuso_Ann" becomes "none". With a
                            // maximum of 4, "2_…" becomes "3_scopaconaccuso_K_scopaconaccuso_<own
                            // name>", since the advertised name is overwritten with the joiner's.
                            mutableData.setValue(participantCount != GoogleGameManager.this.getRequiredPlayers()
                                    ? participantCount + "_scopaconaccuso_" + idGameMultiplayerString + "_scopaconaccuso_"
                                    + GoogleGameManager.this.getDisplayName() : empty);
                        } catch (Exception e) {
                            return Transaction.abort();
                        }
                    }
                    return Transaction.success(mutableData);
                }
                return Transaction.abort();
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                AppLog.log("GoogleGameManager findMatchOnline onComplete commit: "+commit);
                AppLog.log("GoogleGameManager findMatchOnline onComplete dataSnapshot: "+dataSnapshot);
                // A commit resets the retry counter and attaches to the chosen game's info.
                if(commit) {
                    abortTransactionCount = 0;
                    GoogleGameManager.this.attachMatchListener(true);
                } else {
                    abortFindMatchOnline("findMatchOnline");
                }
            }
        });
    }

    /**
     * CERCA GLI UTENTI ONLINE NELL'ULTIMA ORA NON PRESENTI TRA QUELLI SELEZIONATI E LI PASSA ALL'APPLICAZIONE
     * @param utentiSelezionatiList identificativi utenti selezionati
     */
    public void queryUserOnlineInvited(List<String> utentiSelezionatiList) {
        // Queries presence entries whose time falls within the last hour, in ascending time order,
        // and takes the first two. Keys in the selected list are skipped and the rest go to
        // sendInviteNotifications. The listener removes itself after one answer, and a cancelled
        // query passes null.
        try {
            final List<String> utentiSelezionatiListFinal = utentiSelezionatiList;
            AppLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: " + utentiSelezionatiList);
            final long lastSeen = System.currentTimeMillis();
            final String filterLastSeenUserState = "time";
            Query mQueryRef = onlineUsersRef.orderByChild(filterLastSeenUserState).startAt((long) (lastSeen - (60 * 60 * 1000))).limitToFirst(2);
            mQueryRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<String> arrayListNotification = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        AppLog.log("GoogleGameManager queryUserOnlineInvited key: " + postSnapshot.getKey());
                        if (utentiSelezionatiListFinal != null && utentiSelezionatiListFinal.contains(postSnapshot.getKey())) {
                            continue;
                        }
                        arrayListNotification.add(postSnapshot.getKey());
                    }
                    CustomApplication.getInstance().sendInviteNotifications(arrayListNotification);
                    mQueryRef.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppLog.log("GoogleGameManager queryUserOnlineInvited onCancelled: " + databaseError.getMessage());
                    CustomApplication.getInstance().sendInviteNotifications(null);
                    mQueryRef.removeEventListener(this);
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager queryUserOnlineInvited");
            e.printStackTrace();
        }
    }


    /**
     * Example: getRoom's "N_D_1_31_7" sets name N (through formatUserName), display name D,
     * version 31 and level 7. Fewer than five fields, or no seat with display name D, does
     * nothing; a bad number skips only its own field.
     */
    public final void addParticipantInfo(String playerInfo) {
        try {
            if (playerInfo != null && !playerInfo.equals("") && !playerInfo.equals("none")) {
                // Fields: [0] token, [1] display name, [3] app version, [4] level
                String[] split = playerInfo.split("_");

                if(split == null || split.length<5){
                    return;
                }

                String displayNameUserPlayer = split[1];

                Participant participantMultiplayer = getParticipantMultiplayerForDisplayName(displayNameUserPlayer);

                AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer!=null));

                if(participantMultiplayer!=null) {

                    AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());

                    participantMultiplayer.setName(split[0]);

                    participantMultiplayer.setDisplayName(split[1]);

                    try {
                        participantMultiplayer.setVersion(Integer.parseInt(split[3]));
                    }catch (Exception e){
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer error setVersionApp");
                    }

                    try {
                        participantMultiplayer.setLevel(Integer.parseInt(split[4]));

                        if(getActivity()!=null && participantMultiplayer.getPositionGameTable()!=1){
                            getActivity().setVisibilityLivelloOpponent(participantMultiplayer.getLevel());
                        }

                        AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLivello(): " + participantMultiplayer.getLevel());
                    }catch (Exception e){
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                    }

                    if (!participantMultiplayer.getDisplayName().equals(getDisplayName())) {
                        // Send a notification to the other participant
                        SessionManager.getInstance().addOpponentName("", participantMultiplayer.getName(), participantMultiplayer.getDisplayName());
                    }
                }
            }
        }catch(Exception e){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer");
        }
    }

    /**
     * Trades the Google id token for a Firebase credential. On success it stores firebaseUser,
     * fills a blank display name and subscribes, runs the pending multiplayer action and the
     * invite load, writes presence when notifications are on, and enables FCM. A failure is only
     * logged.
     */
    public final void signInFirebase(GoogleSignInAccount account) {

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(getActivity(), new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {

                            firebaseUser = auth.getCurrentUser();

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + firebaseUser.getDisplayName());

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + firebaseUser.getPhotoUrl());

                            if(firebaseUser!=null){

                                if(displayName==null || displayName.equals("")) {
                                    displayName = firebaseUser.getDisplayName();
                                    subscribeToTopic();
                                }

                                checkMultiplayerAction();

                                if(loadInviteAfterSignIn){

                                    loadInviteAfterSignIn = false;

                                    if(getActivity()!=null){
                                        getActivity().loadPendingInvite();
                                    }
                                }
                            }

                            if (SettingsActivity.isNotificationEnabled()) {
                                // User is available
                                updateUserOnline("managerCredentialFirebase userFirebase");
                            }

                            enableFCM();

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + firebaseUser.getUid());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener(){
            @Override
            public void onFailure(Exception exception){

                AppLog.log("GoogleGameManager firebaseAuthWithPlayGames onFailure: "+exception.getMessage());

            }
        });
    }

    /**
     * Reads the room time once, seeds random with it, and starts the game through
     * managerRcWaitingRoom(false, true). A missing value or a cancelled read goes to
     * abortReadTimeRoom, whose tenth failure leaves the room. matchGameReference must be set.
     */
    public void addTimeListener() {
        if(getActivity()!=null && getActivity().getApplication()!=null) {
            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.stopAbortReadTimeRoomTimer();
        }

        matchGameReference.child("time").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                abortReadTimeRoom();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue(Long.class)!=null) {

                    abortReadTimeRoomCounter = 0;
                    random = new Random(dataSnapshot.getValue(Long.class));

                    if (random != null) {
                        managerRcWaitingRoom(false, true);
                    } else {
                        deleteMe(true);
                    }

                } else {
                    abortReadTimeRoom();
                }
            }

        });
    }

    /**
     * idGameMultiplayerString must name the game before this call; MatchInfoHandler handles the
     * info transaction with this manager and the flag.
     */
    public void attachMatchListener(final boolean showToastFlag) {
        matchGameReference = this.gamesReference.child(this.idGameMultiplayerString);
        matchGameReference.child("info").runTransaction(new MatchInfoHandler(this, showToastFlag));
    }

    /**
     * Subscribes once per name. topicSubscribed takes the task's result, so a failure lets the
     * next call try again; a blank display name skips the subscription.
     */
    public final void subscribeToTopic() {
        try {
            AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic firebaseMessaggingSubscribeToTopicBool: " + topicSubscribed);
            AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic displayNameUserPlayer: " + displayName);
            if(topicSubscribed==false && displayName!=null && !displayName.trim().equals("")){

                FirebaseMessaging.getInstance().subscribeToTopic("scopaConAccuso" + displayName.trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                topicSubscribed = task.isSuccessful();
                                AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + topicSubscribed);
                            }
                        });
            }
        }catch (Exception e){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager firebaseMessaggingSubscribeToTopic message: " + e.getStackTrace());
        }
    }

    /**
     * Attaches a new listener with the same handler as addMessageListener and stores it in
     * messageListener, replacing any earlier reference without detaching that listener.
     */
    public void reattachMessageListener(){
        if(messageRef!=null && !removeGame) {
            messageRef.addValueEventListener(messageListener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    abortMessageReceiver();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    onMessageSnapshot(dataSnapshot);
                }
            });
        }
    }

    public final void addMessageListener() {
        if (messageRef != null && !removeGame) {
            // Add new child listener on Firebase

            AppLog.log("GoogleGameManager addMessageListener != null");

            // The listener is kept in messageListener so it can be identified later. It uses
            // the same handler as reattachMessageListener.
            messageListener = new ValueEventListener(){

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    abortMessageReceiver();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot){
                    onMessageSnapshot(dataSnapshot);
                }
            };

            messageRef.addValueEventListener(messageListener);
        }
    }

    /**
     * Slots 1 to 6 map to the variant references; any other slot, or removeGame, attaches nothing.
     * A cancelled listener re-arms the variant's abort counter.
     */
    public void addSlotListener(final int slot){
        if(removeGame){
            return;
        }

        Query reference = null;

        switch(slot){
            case 1:
                reference = classicaMatchmakerRef;
                break;
            case 2:
                reference = nrMatchmakerRef;
                break;
            case 3:
                reference = assoMatchmakerRef;
                break;
            case 4:
                reference = assoNrMatchmakerRef;
                break;
            case 5:
                reference = sbarazzinoMatchmakerRef;
                break;
            case 6:
                reference = sbarazzinoNrMatchmakerRef;
                break;
        }

        if(reference != null) {
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    checkAvailableTables(dataSnapshot, slot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    switch(slot) {
                        case 1:
                            abortScopaNONRClassicaTavoloDisponibileListener();
                            break;
                        case 2:
                            abortScopaNRTavoloDisponibileListener();
                            break;
                        case 3:
                            abortScopaNONRScopaAssoTavoloDisponibileListener();
                            break;
                        case 4:
                            abortScopaAssoNRTavoloDisponibileListener();
                            break;
                        case 5:
                            abortSbarazzinoTavoloDisponibileListener();
                            break;
                        case 6:
                            abortSbarazzinoNRTavoloDisponibileListener();
                            break;
                    }

                }
            };
            // Kept in the slot's field, from which removeListeners detaches it
            switch(slot) {
                case 1: classicaTableListener = listener; break;
                case 2: nrTableListener = listener; break;
                case 3: assoTableListener = listener; break;
                case 4: assoNrTableListener = listener; break;
                case 5: sbarazzinoTableListener = listener; break;
                case 6: sbarazzinoNrTableListener = listener; break;
            }
            reference.addValueEventListener(listener);
        }
    }

    /**
     * Example: index 0 with "N1_D1_1" creates a seat at room position 0 and table position 2,
     * online, with name N1 (formatted) and display name D1. A display name equal to getDisplayName
     * makes it the local seat at table position 1. Fewer than three fields, or an index out of
     * range, leaves the slot unchanged.
     */
    public final void addParticipant(int index, String idPlayer) {

        AppLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray != null: " + (players != null));
        AppLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray.length: " + players.length);
        AppLog.log("GoogleGameManager addParticipantMultiplayer index: " + index);
        AppLog.log("GoogleGameManager addParticipantMultiplayer token: " + idPlayer);

        if(index >=0 && index < players.length && idPlayer!=null && !idPlayer.equals("")) {

            // Fields: [0] token, [1] display name, [2] local flag ("1")
            String[] participantSplit = idPlayer.split("_");

            AppLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

            if (participantSplit.length >= 3) {

                players[index] = new Participant(index, 2, participantSplit[2].equals("1"), participantSplit[0], participantSplit[1]);

                if (participantSplit[1].equals(getDisplayName())) {

                    // This is you
                    currentParticipant = players[index];

                    currentParticipant.setPositionGameTable(1);
                }
            }
        }
    }

    /**
     * Prefers the cached activity, then the application's main activity, each only while it is not
     * being destroyed. If both are being destroyed it returns whichever exists, and null only when
     * neither does.
     */
    public final MainActivity getActivity() {

        if(this.activity!=null && !activity.isDestroying()){
            return activity;
        }

        if(CustomApplication.getMainActivity()!=null && !CustomApplication.getMainActivity().isDestroying()){
            return CustomApplication.getMainActivity();
        }

        if(activity!=null){
            return activity;
        }

        if(CustomApplication.getMainActivity()!=null){
            return CustomApplication.getMainActivity();
        }

        return null;
    }

    /**
     * Empties the table list, then detaches each stored slot listener and nulls its field; a
     * listener whose field was overwritten is not reached.
     */
    public void removeListeners() {

        if(availableTables!=null) {
            availableTables.clear();
        }

        if (classicaTableListener != null) {
            if (classicaMatchmakerRef != null) {
                classicaMatchmakerRef.removeEventListener(classicaTableListener);
            }
            classicaTableListener = null;
        }
        if (nrTableListener != null) {
            if (nrMatchmakerRef != null) {
                nrMatchmakerRef.removeEventListener(nrTableListener);
            }
            nrTableListener = null;
        }
        if (assoTableListener != null) {
            if (assoMatchmakerRef != null) {
                assoMatchmakerRef.removeEventListener(assoTableListener);
            }
            assoTableListener = null;
        }
        if (assoNrTableListener != null) {
            if (assoNrMatchmakerRef != null) {
                assoNrMatchmakerRef.removeEventListener(assoNrTableListener);
            }
            assoNrTableListener = null;
        }
        if (sbarazzinoTableListener != null) {
            if (sbarazzinoMatchmakerRef != null) {
                sbarazzinoMatchmakerRef.removeEventListener(sbarazzinoTableListener);
            }
            sbarazzinoTableListener = null;
        }
        if (sbarazzinoNrTableListener != null) {
            if (sbarazzinoNrMatchmakerRef != null) {
                sbarazzinoNrMatchmakerRef.removeEventListener(sbarazzinoNrTableListener);
            }
            sbarazzinoNrTableListener = null;
        }
    }

    /**
     * player1Bis feeds room position 0 and player2Bis room position 1, matching the slot pair
     * setMyInfoPlayerValue picks. Updates are ignored while removeGame is set or the card manager
     * is not in multiplayer.
     */
    public final void addPlayersBisListener() {
        try {
            AppLog.log("GoogleGameManager addPlayersBisListener *Players* removeGameBoolean: " + removeGame);
            AppLog.log("GoogleGameManager addPlayersBisListener *Players* matchGameReference == null: " + (matchGameReference == null));
            if (!removeGame && matchGameReference != null) {

                // Add new child listener on Firebase
                AppLog.log("GoogleGameManager addPlayersBisListener *Players* creazione");
                player1BisListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {

                            if (removeGame || !CardGameManager.getInstance().isMultiplayer()) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player1: " + CardGameManager.getInstance().isMultiplayer());
                                AppLog.log("GoogleGameManager addPlayersBisListener player1 RETURN");
                                return;
                            }

                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));
                                addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 0);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };

                // The listener is attached to player1Bis's own value.
                matchGameReference.child("player1Bis").addValueEventListener(player1BisListener);

                player2BisListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (removeGame || !CardGameManager.getInstance().isMultiplayer()) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player2: " + CardGameManager.getInstance().isMultiplayer());
                                AppLog.log("GoogleGameManager addPlayersBisListener player2 RETURN");
                                return;
                            }

                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));
                                addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 1);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };

                matchGameReference.child("player2Bis").addValueEventListener(player2BisListener);
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Without a last signed-in account nothing is requested. Success shows the loaded profile. A
     * resolvable failure shows the error state and, with forceLogin, starts the resolution under
     * request code 10001; other failures show a plain error state.
     */
    public void loadFriends(final boolean forceLogin) {
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());

        AppLog.log("GoogleGameManager getAllFriends googleSignInAccount != null: "+(googleSignInAccount!=null));

        if(googleSignInAccount != null) {

            // Load friends. A resolution error means the user has to authorize access to the friends list.
            LeaderboardsClient.getClient(getActivity(), googleSignInAccount).loadFriends(20, true)
                    .addOnSuccessListener(new OnSuccessListener() {

                        public void handleFriends(AnnotatedData data) {

                            AppLog.log("GoogleGameManager getAllFriends addOnSuccessListener data != null: "+(data!=null));

                            if(data==null){
                                return;
                            }

                            if (CustomApplication.getMainActivity() != null) {
                                CustomApplication.getMainActivity().showProfilePlayer((PlayerProfile) data.getProfile(), true, false);
                            }
                        }

                        @Override
                        public void onSuccess(Object leaderboardData) {
                            handleFriends((AnnotatedData) leaderboardData);
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {

                            AppLog.log("GoogleGameManager getAllFriends addOnFailureListener: "+exception.getMessage());

                            if (exception instanceof ResolvableApiException) {

                                if (CustomApplication.getMainActivity() != null) {
                                    CustomApplication.getMainActivity().showProfilePlayer(null, false, true);
                                }

                                // Let the user authorize access to the friends list.
                                if (forceLogin) {
                                    try {
                                        PendingIntent pendingIntent = ((ResolvableApiException) exception).getResolution();
                                        CustomApplication.getMainActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException sendIntentException) {
                                        sendIntentException.printStackTrace();
                                    }
                                }
                            } else {
                                if (CustomApplication.getMainActivity() != null) {
                                    CustomApplication.getMainActivity().showProfilePlayer(null, false, false);
                                }
                            }
                        }
                    });

        }
    }

    /**
     * Deletes the presence node and clears idUserOnline, which lets updateUserOnline write again.
     */
    public void removeUserOnline(String fonte){
        try {

            AppLog.log("GoogleGameManager removeUserOnline sorgente: "+fonte);
            AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: "+idUserOnline);
            AppLog.log("GoogleGameManager removeUserOnline isSignedInFirebase(): "+isSignedInFirebase());

            if (idUserOnline==null || idUserOnline.equals("")) {
                return;
            }

            if (onlineUsersRef != null && idUserOnline!=null && !idUserOnline.equals("")) {
                onlineUsersRef.child(idUserOnline).removeValue();

                AppLog.log("GoogleGameManager removeUserOnline idPlayerString: " + idUserOnline);
            }

            idUserOnline = "";
        }catch(Exception exception){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager removeUserOnline");
            exception.printStackTrace();
        }
    }

    /**
     * Both slots feed addParticipantInfo, then addPlayersBisListener attaches the Bis pair.
     * Updates are ignored while removeGame is set or the card manager is not in multiplayer.
     */
    public final void addPlayersListener() {
        try {
            AppLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGame);
            AppLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (matchGameReference == null));

            if (!removeGame && matchGameReference != null) {

                AppLog.log("GoogleGameManager addPlayersListener != null");

                player1Listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (!removeGame && CardGameManager.getInstance().isMultiplayer()) {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                                addParticipantInfo(dataSnapshot.getValue(String.class));
                            }
                            return;
                        }

                        AppLog.log("GoogleGameManager addPlayersListener player1: " + CardGameManager.getInstance().isMultiplayer());
                        AppLog.log("GoogleGameManager addPlayersListener player1 RETURN");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };

                matchGameReference.child("player1").addValueEventListener(player1Listener);

                player2Listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!removeGame && CardGameManager.getInstance().isMultiplayer()) {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                                addParticipantInfo(dataSnapshot.getValue(String.class));
                            }
                            return;
                        }

                        AppLog.log("GoogleGameManager addPlayersListener player2: " + CardGameManager.getInstance().isMultiplayer());
                        AppLog.log("GoogleGameManager addPlayersListener player2 RETURN");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };

                matchGameReference.child("player2").addValueEventListener(player2Listener);

                addPlayersBisListener();
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * A blank name is filled from the Firebase user when possible, and setInfoUser is started
     * either way. The return value may stay blank or null until a callback fills it.
     */
    public String getDisplayName() {
        try{
            if (displayName == null || displayName.trim().equals("")) {
                if(firebaseUser!=null && firebaseUser.getDisplayName()!=null && !firebaseUser.getDisplayName().equals("")){
                    displayName = firebaseUser.getDisplayName();
                }

                setInfoUser("getDisplayNameUserPlayer");
            }
            return displayName;
        }catch(Exception exception){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getDispalyNameUserPlayer");
            return "";
        }
    }

    public void clearActionPostSignIn() {
        // Only the actions 0, 2 and 5 are cleared
        if(this.actionPostSignIn ==2 || this.actionPostSignIn ==0 || this.actionPostSignIn==5){
            this.actionPostSignIn =-1;
        }
    }

    /**
     * Adds one to readyToPlay in a transaction. Example: two devices each add one starting from 0,
     * giving 2, which the readyToPlay listener compares with the number of seats online. A missing
     * node aborts, and a failed commit with no value re-arms abortReadyToPlay.
     */
    public void addReadyToPlayListener() {
        if (matchGameReference == null) {
            return;
        }
        matchGameReference.child("readyToPlay").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if(getActivity()!=null && getActivity().getApplication()!=null) {
                    CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.stopAbortReadyToPlayTimer();
                }
                if(mutableData!=null && mutableData.getValue(Integer.class) != null){
                    int counter = mutableData.getValue(Integer.class).intValue();
                    counter++;
                    mutableData.setValue(Integer.valueOf(counter));
                    return Transaction.success(mutableData);
                }
                return Transaction.abort();
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                AppLog.log("GoogleGameManager addReadyToPlay onComplete commit: " + committed);
                AppLog.log("GoogleGameManager addReadyToPlay onComplete dataSnapshot: " + dataSnapshot);
                if(committed){
                    counterAbortAddReadyToPlay = 0;
                }else{
                    if(dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null){
                        abortReadyToPlay();
                    }
                }
            }
        });
    }

    public String getCurrentPlayerId(){
        return currentPlayerId;
    }

    /**
     * Clears the retry counter of a step once checkAbort finds its game gone; type 3 has no
     * counter.
     */
    public final void resetStep(int passo) {
        switch (passo) {
            case 0:
                mCounterDeleteMatchMaker = 0;
                break;
            case 1:
                deleteMeInfoCount = 0;
                break;
            case 2:
                deleteParticipantCount = 0;
                break;
            case 4:
                mCounterAbortDeclineInvitePlayer = 0;
                break;
        }
    }

    //----------------------------------
    // Setters of the fields above

    public void setTurnPending(boolean pending) { turnPending = pending; }
    // The explicit-abandon flag of the teardown that deleteMe starts and resetGame ends
    public void setCancelDirect(boolean direct) { cancelDirect = direct; }

    /**
     * Ends the teardown with the flag stored by setCancelDirect.
     */
    public void resetGame(String source) { AppLog.log("GoogleGameManager resetGame sorgente: " + source); cancelGame(cancelDirect); }

    public final void removeInvitationListener() {
        // Same as the inline detach in declineFriendMatchOnline and managerSeedRoom
        if (this.invitedPlayersListener != null && matchGameReference != null) {
            this.invitedPlayersCount = -1;
            matchGameReference.child("invitedPlayers").removeEventListener(this.invitedPlayersListener);
            this.invitedPlayersListener = null;
        }
    }

    /**
     * An inner class rather than a static one, because setName calls the outer formatUserName;
     * each seat therefore belongs to one manager.
     */
    public class Participant {

        public int consecutiveSkippedTurns;

        public String displayName;

        public String playerId;

        /**
         * Counter of the last message: for the local seat the last one sent through
         * incrementAndGetTurnCount, for an opponent the last one accepted by
         * getPositionFromMessage; -1 before any.
         */
        public int idUltimoMessaggioInviato;

        public Uri photoUri;

        public int level = -1;

        public String name;

        /**
         * After assignRoles, 1 is the local seat and 0 the opponent; addParticipant starts every
         * seat at 2.
         */
        public int positionGameTable;

        /**
         * The slot index given by addParticipant; message headers and the player slots address
         * seats by it.
         */
        public int positionRoom;

        /**
         * Set to "0" when the seat goes offline and reset by resetReadyToPlay.
         */
        public String signature;

        /**
         * Last message of the seat, compared by onMessageSnapshot to skip echoes.
         */
        public String lastMessage;

        public boolean online;

        public boolean connected;

        /**
         * Parsed from field 3 of the player slot by addParticipantInfo; -1 until then.
         */
        public int version = -1;

        /**
         * The fifth argument becomes the display name, and the signature field is left null.
         * idUltimoMessaggioInviato, level and version stay at -1 until they are set.
         */
        public Participant(int positionRoom,int positionGameTable, boolean online, String name, String displayName) {
            setPositionRoom(positionRoom);
            setPositionGameTable(positionGameTable);
            setOnline(online);
            setName(name);
            setDisplayName(displayName);
            setConsecutiveSkippedTurns(0);
            this.signature = null;
            idUltimoMessaggioInviato = -1;
            this.lastMessage = "";
            connected = false;
            version = -1;
            level = -1;
        }

        public int getConsecutiveSkippedTurns(){
            return consecutiveSkippedTurns;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPlayerId(){
            return playerId;
        }

        public int getIdUltimoMessaggioInviato() {
            return idUltimoMessaggioInviato;
        }

        public Uri getPhotoUri(){
            return photoUri;
        }

        public int getLevel(){
            return level;
        }

        public String getName(){
            return name;
        }

        public int getPositionGameTable(){
            return positionGameTable;
        }

        public int getPositionRoom(){
            return positionRoom;
        }

        public String getSignature() {
            return signature;
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public boolean isConnected(){
            return connected;
        }

        public boolean isOnline(){
            return online;
        }

        public void setConnected(boolean connected){
            this.connected = connected;
        }

        public void setConsecutiveSkippedTurns(int consecutiveSkippedTurns){
            this.consecutiveSkippedTurns = consecutiveSkippedTurns;
        }

        public void setDisplayName(String displayName){
            this.displayName = displayName;
        }

        public void setPlayerId(String playerId){
            this.playerId = playerId;
        }

        public void setIdUltimoMessaggioInviato(int idUltimoMessaggioInviato){
            this.idUltimoMessaggioInviato = idUltimoMessaggioInviato;
        }

        public void setLevel(int livello){
            this.level = livello;
        }

        /**
         * Every name passes through formatUserName, including the one given to the constructor.
         */
        public void setName(String name){
            this.name = formatUserName(name);
        }

        public void setOnline(boolean online){
            this.online = online;
        }

        public void setPositionGameTable(int positionGameTable){
            this.positionGameTable = positionGameTable;
        }

        public void setPositionRoom(int positionRoom){
            this.positionRoom = positionRoom;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setLastMessage(String lastMessage) {
            this.lastMessage = lastMessage;
        }

        public void setVersion(int version){
            this.version = version;
        }
    }
}
