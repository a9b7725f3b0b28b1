package unnamed;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

// Manages the online game session: database references, the listeners on the
// available-table nodes of each game variant, sending messages and restarting a game.
public class GoogleGameManager {
    public static final String FIREBASE_REFERENCE_GAMES = "scopaConAccusoGames";
    public static final String FIREBASE_REFERENCE_ONLINE_USERS = "aUtentiOnline";

    public static final String FIREBASE_REFERENCE_CLASSICA = "scopaP1ClassicaMMatchMaker";
    public static final String FIREBASE_REFERENCE_NR = "scopaP2NRMMatchMaker";
    public static final String FIREBASE_REFERENCE_ASSO = "scopaP3AssoMMatchmaker";
    public static final String FIREBASE_REFERENCE_ASSO_NR = "scopaP4AssoNRMMatchmaker";

    public static final String FIREBASE_REFERENCE_SBARAZZINO = "scopaP5SbarazzinoMMatchmaker";
    public static final String FIREBASE_REFERENCE_SBARAZZINO_NR = "scopaP6SbarazzinoNRMMatchmaker";
    public static final String FIREBASE_REFERENCE_NODE_VERSION_APP = "versionApp";

    public static final String FIREBASE_REFERENCE_NODE_VERSION_PRIVACY_TERMS = "versionPrivacyTerms";

    public static final String PREF_CLASSIFICA = "CONT_PUNTI_CLASSIFICA";
    public static final String PREF_LAST_INCREMENT = "last_increment_score_leaderboard";
    public static final String PREF_LAST_SUBMIT = "last_submit_score_leaderboard";
    public static final String PREF_LAST_ID_PLAYER = "id_player_last_submit_score_leaderboard";
    public static final String[] SCOPES = new String[]{"https://www.googleapis.com/auth/firebase.messaging"};

    public static GoogleGameManager instance;

    public ya gamesDatabaseRef;
    public ya database;
    public ya messageRef;
    public Random random;

    public BH infoListener;
    public BH infoListener2;
    public BH infoListener3;
    public BH invitation;
    public BH opponentListener;
    public BH classicaTableListener;
    public BH nrTableListener;
    public BH assoTableListener;
    public BH assoNrTableListener;
    public BH sbarazzinoTableListener;
    public BH sbarazzinoNrTableListener;
    public MainActivity activity;
    public BH turnListener;
    public BH cardListener;
    public BH deleteCallback;
    public BH matchListenerD;

    public Uri photoUri;
    public GameClient gameClient = null;
    public GoogleSignInAccount signInAccount = null;
    public String gameId = null;
    public String userId = null;
    public byte[] messageData = null;
    public int sendStatus = 0;
    public byte tablePosition = 2;
    public String idGameMultiplayer = "";
    public String displayNameUser = "";
    public String infoGameMultiplayer = "";
    public String displayName = "";
    public int currentPlayerIndex = -1;
    public String pendingMessage = "";
    public int gameType = 1;
    public Participant[] players = new Participant[2];
    public Participant currentParticipant = null;
    public boolean isGameStarted = false;
    public boolean mRoomsSet = false;
    public boolean hasPendingMove = false;
    public HashSet invitedIds = new HashSet<>();
    public boolean isBusy2 = false;
    public boolean abortPending = false;
    public final int maxPlayers = 10;
    public final String defaultValue = "none";
    public FirebaseUser firebaseUser = null;

    public Kf authClient = Kf.b();

    public ya gamesReference = authClient.e(FIREBASE_REFERENCE_GAMES);
    public ya onlineUsersRef = authClient.e(FIREBASE_REFERENCE_ONLINE_USERS);
    public ya classicaMatchmakerRef = authClient.e(FIREBASE_REFERENCE_CLASSICA);
    public ya matchesReference = authClient.e(FIREBASE_REFERENCE_NR);
    public ya assoMatchmakerRef = authClient.e(FIREBASE_REFERENCE_ASSO);
    public ya assoNrMatchmakerRef = authClient.e(FIREBASE_REFERENCE_ASSO_NR);
    public ya gameRoot = authClient.e(FIREBASE_REFERENCE_SBARAZZINO);
    public ya sbarazzinoNrMatchmakerRef = authClient.e(FIREBASE_REFERENCE_SBARAZZINO_NR);
    public ya appVersionRef = authClient.e(FIREBASE_REFERENCE_NODE_VERSION_APP);
    public ya privacyTermsRef = authClient.e(FIREBASE_REFERENCE_NODE_VERSION_PRIVACY_TERMS);

    public boolean friendMatchStarted = true;
    public boolean removeGame = false;
    public int abortReadyCounter = 0;
    public int abortSbarazzinoNRCounter = 0;
    public int abortSbarazzinoTavoloCounter = 0;
    public int ackCount = 0;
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
    public int bonusPoints = 0;
    public int invitationIndex = 0;
    public String idGameMultiplayerString = "";
    public boolean hasPendingUpdate = false;
    public int currentVariant = 0;
    public boolean isCancelled = false;
    public boolean isHost = false;
    public boolean gameStarted = false;
    public boolean isReady = false;
    public boolean isSignedIn = false;
    public boolean isBusy = false;
    public boolean friendsLoaded = false;
    public String pendingInvitationRoom = "";
    public int pendingCount = -1;
    public String lastErrorText = null;
    public boolean isOnline = false;
    public String lastMessage = "";
    public List displayNamePlayersInvited = new ArrayList<>();
    public List availableTables = new ArrayList<>();

    public final String fcmUrl = "https://fcm.googleapis.com/v1/projects/your-project-id/messages:send";
    public final String roomId = "key=YOUR_SERVER_KEY";
    public final String contentType = "application/json";
    public final String inviteTopic = "NOTIFICATION TAG";

    public GoogleGameManager() {
    }

    public static synchronized GoogleGameManager getInstance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }
        return instance;
    }

    public static String fetchAccessToken() throws IOException {
        AppLog.log("GoogleGameManager getAccessToken 1");
        InputStream inputStreamServiceAccount = CustomApplication.getAppContext().getResources().getAssets().open("serviceaccount.json");
        Ws googleCredentials = Oi.y(inputStreamServiceAccount).x(Arrays.asList(SCOPES));
        AppLog.log("GoogleGameManager getAccessToken 2 googleCredentials != null? " + (googleCredentials != null));
        googleCredentials.c();
        AppLog.log("GoogleGameManager getAccessToken 3");
        return googleCredentials.k().b();
    }

    public final void addScopaAssoNRTableListener() {
        AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (assoNrMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener != null");
            BH listener = assoNrTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaAssoNRTavoloDisponibileListener();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 4);
                }
            };
            assoNrMatchmakerRef.c(listener);
        }
    }

    public final String getTagString() {
        return getPlayerToken();
    }

    public void clearPendingRoomId() {
        this.userId = null;
    }

    public final void addScopaAssoTableListener() {
        AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (assoMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener != null");
            BH listener = assoTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaAssoAvailableTable();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 3);
                }
            };
            assoMatchmakerRef.c(listener);
        }
    }

    public int getPlayerScore(int scoreType) {
        if (currentParticipant == null) {
            currentParticipant = getPlayerByTablePosition((byte) 1);
        }

        if (currentParticipant != null) {
            if (scoreType == 0) {
                return currentParticipant.getIndex();
            } else if (scoreType == 1) {
                return currentParticipant.getScore();
            }
        }

        return -1;
    }

    public void clearCurrentRoomId() {
        this.gameId = null;
    }

    public final void addScopaClassicaTableListener() {
        AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (classicaMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener != null");
            BH listener = classicaTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaClassicaAvailableTable();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 1);
                }
            };
            classicaMatchmakerRef.c(listener);
        }
    }

    public final String getRoom() {
        return getRoomPrefix() + "_31_" + AnalyticsTracker.getInstance().getId();
    }

    public void resetAllState() {
        removeGame = false;
        gameStarted = false;

        idGameMultiplayerString = "";
        currentVariant = 0;
        bonusPoints = 0;
        invitationIndex = 0;
        hasPendingUpdate = false;
        random = null;

        players[0] = null;
        players[1] = null;
        currentParticipant = null;

        displayNamePlayersInvited.clear();
        isBusy = false;

        loadCardImages();

        gamesDatabaseRef = null;
        database = null;
        messageRef = null;

        infoListener = null;
        infoListener2 = null;
        infoListener3 = null;
        invitation = null;
        opponentListener = null;
        turnListener = null;
        cardListener = null;

        deleteCallback = null;
        matchListenerD = null;

        CardGameManager.getInstance().getStateGame().reset();
    }

    public final void addScopaNRTableListener() {
        AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (matchesReference != null) {
            AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener != null");
            BH listener = nrTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                    abortScopaNRAvailableTable();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onDataChange dataSnapshot: " + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 2);
                }
            };
            matchesReference.c(listener);
        }
    }

    public final String getRoomPrefix() {
        return getNameUserPlayer() + "_" + getDisplayName() + "_1";
    }

    public final void clearPlayerData() {
        idGameMultiplayer = "";
        displayNameUser = "";
        displayName = "";
        photoUri = null;
        infoGameMultiplayer = "";
        isReady = false;

        SharedPreferences.Editor settings =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
                        .edit();

        settings.putInt(PREF_CLASSIFICA, 0)
                .putInt(PREF_LAST_INCREMENT, 0)
                .putLong(PREF_LAST_SUBMIT, 0)
                .putString(PREF_LAST_ID_PLAYER, "")
                .commit();
    }

    public final void addScopaSbarazzinoNRTableListener() {
        AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (sbarazzinoNrMatchmakerRef != null) {
            AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener != null");
            BH listener = sbarazzinoNrTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                            + databaseError);
                    abortSbarazzinoNRTavoloDisponibileListener();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                            + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 6);
                }
            };
            sbarazzinoNrMatchmakerRef.c(listener);
        }
    }

    public final BH createInfoListener() {
        AppLog.log("GoogleGameManager getInfoValueEventListener creazione");

        return new BH() {
            @Override
            public void a(wa databaseError) {
            }

            @Override
            public void b(sa dataSnapshot) {
                try {
                    AppLog.log("GoogleGameManager getInfoValueEventListener onDataChange dataSnapshot: " + dataSnapshot);

                    if (removeGame) {
                        return;
                    }

                    if (dataSnapshot != null) {
                        String infoString = dataSnapshot.f(String.class);
                        updateParticipants(infoString);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    public void restartGame(boolean friendMatch, String pendingInviteId) {
        resetAllState();

        friendMatchStarted = friendMatch;
        if (friendMatch) {
            findMatchOnline();
        } else {
            createRoom(pendingInviteId);
        }
    }

    public final void addScopaSbarazzinoTableListener() {
        AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGame);
        if (gameRoot != null) {
            AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener != null");
            BH listener = sbarazzinoTableListener = new BH() {
                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                            + databaseError);
                    abortSbarazzinoTavoloDisponibileListener();
                }

                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                            + dataSnapshot);
                    checkAvailableTables(dataSnapshot, 5);
                }
            };
            gameRoot.c(listener);
        }
    }

    public final void sendMessage(String message) {
        if (!removeGame) {
            if (isSignedIn2()) {
                abortSendMessagePlayer(message);
            } else {
                AppLog.log("BoardGameFragment sendMessageFailure isSignedIn false");
                pendingMessage = message;
                currentPlayerIndex = 4;

                signInSilently2();
            }
        }
    }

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
}
