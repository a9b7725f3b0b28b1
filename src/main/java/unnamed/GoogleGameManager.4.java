package unnamed;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {

    /**
     * Value stored in database slots to mean empty: the message slot, a released matchmaker slot,
     * and a variant with no open table.
     */
    public static final String NONE = "none";

    /**
     * Request code that identifies the sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    public static GoogleGameManager instance;

    public DatabaseReference gamesDatabaseRef;
    public DatabaseReference database;
    public DatabaseReference messageRef;
    public MatchMaker infoListener2;
    public MatchMaker invitation;
    public MatchMaker turnListener;
    public MainActivity activity;
    public MatchMaker opponentListener;
    public MatchMaker cardListener;

    // Client used to sign in with Google APIs
    public GoogleSignInClient signInHelper = null;

    public GoogleSignInAccount account = null;

    public String gameId = null;
    public String userId = null;
    public byte[] payload = null;

    public byte playerState = 2;
    public String playerId = "";
    public String pOutDice = "";

    public int currentPlayerIndex = -1;

    public String lastMessage = "";

    public MultiplayerParticipant currentParticipant = null;

    public FirebaseUser firebaseUser;
    public DatabaseClient databaseClient;
    public DatabaseReference gamesReference;
    public DatabaseReference classicaMatchmakerRef;
    public DatabaseReference appVersionRef;
    public DatabaseReference privacyTermsRef;

    public boolean friendMatchStarted;
    public boolean removeGame;
    public int addInfoPlayerCounter;
    public int pendingCount;
    public int counterAbortAddReadyToPlay;
    public int counterAbortScopaClassicaTavolo;
    public int counterAbortScopaNRTavolo;
    public int counterAbortScopaAssoTavolo;
    public int counterAbortScopaAssoNRTavolo;
    public int counterAbortSbarazzinoTavolo;
    public int counterAbortSbarazzinoNRTavolo;
    public int abortMessageListenerCount;
    public int invitationIndex;
    public String idGameMultiplayerString;
    public boolean gameStarted;
    public boolean hasPendingMove;
    public String matchmakerKey;
    public int retryCounter;
    public String lastDeclinedMatchmaker;
    public String pendingMessage;
    public List displayNamePlayersInvited;
    // Entries are "<variant> <table name>"
    public List availableTables;
    public final String firstLabel;
    public final String secondLabel;
    public final String thirdLabel;

    /**
     * Creates the client first if it is missing. The listener is bound to the activity, and the
     * Tasks API drops activity-bound listeners when that activity stops. A failed silent sign-in
     * goes through onDisconnected2.
     */
    public void signInSilently2() {

        AppLog.log("GoogleGameManager signInSilently mGoogleSignInClient == null: " + (signInHelper == null));
        if (signInHelper == null) {
            initialize(getActivity2());
        }
        AppLog.log("GoogleGameManager signInSilently()");

        signInHelper.silentSignIn()
                .addOnCompleteListener(
                        getActivity2(),
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    AppLog.log("GoogleGameManager signInSilently(): success");
                                    onSignInSucceeded(GoogleGameManager.this, task.getResult());
                                } else {
                                    AppLog.log("GoogleGameManager signInSilently(): failure " + task.getException());
                                    onDisconnected2();
                                }
                            }
                        });
    }

    /**
     * Counts consecutive turns in which the card was picked automatically for the local player at
     * table position 1, kept in that participant's state. A manual pick resets it to 0. The 13th
     * automatic pick in a row makes it exceed 12 and calls deleteMe(false). Remote or missing
     * players are ignored.
     */
    public synchronized void checkSkipTurnConsecutive(boolean cartaSelezionataAutomaticamente) {
        AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo cartaSelezionataAutomaticamente: " + cartaSelezionataAutomaticamente);

        MultiplayerParticipant player = getPlayerByTablePosition((byte) 1);
        if (player != null) {
            if (player.isLocal()) {
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo prima: " + player.getState());
                player.setState(cartaSelezionataAutomaticamente ? player.getState() + 1 : 0);
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo dopo: " + player.getState());
                AppLog.log("GoogleGameManager checkSaltaTurnoConsecutivo MAX_SALTO_TURNO_DI_GIOCO_CONSECUTIVI_IN_MULTIPLAYER: " + 12);
                if (player.getState() > 12) {
                    deleteMe(false);
                }
            }
        }
    }

    /**
     * Maps variants 1 to 6 to their labels. An unknown variant, a missing activity or a lookup
     * exception all give "".
     */
    public String getVariantModeMultiplayerString(int gameVariant) {
        try {
            if (activity == null) {
                activity = getActivity2();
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
     * before the Google sign-out is requested. onDisconnected2 runs whether or not that sign-out
     * succeeds. The profile view is updated without waiting for it.
     */
    public void signOut2() {
        AppLog.log("signOut()");

        clearPlayerData();
        FirebaseAuth.getInstance().signOut();
        firebaseUser = null;

        resetFcm();
        AnalyticsTracker.getInstance().setEnabled(false);
        InterstitialManager.getInstance().setEnabled(false);
        SessionManager.getInstance().setEnabled(false);

        signInHelper.signOut()
                .addOnCompleteListener(
                        getActivity2(),
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppLog.log("GoogleGameManager signOut(): success");
                                }
                                onDisconnected2();
                            }
                        });
        if (getActivity2() != null) {
            getActivity2().setUserProfile(false,"GoogleGameManager signOut");
        }
    }

    /**
     * Refreshes the wait-list entry for one variant (1 to 6) from a table snapshot. Any other
     * variant stops no timer and resets no counter, but can still edit availableTables. It is
     * synchronized so that concurrent snapshot callbacks don't interleave their edits of
     * availableTables.
     */
    public final synchronized void checkAvailableTables(DataSnapshot dataSnapshot, Integer variantWaitList) {
        try {
            AppLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);
            // The variant's abort timer is stopped on every call, whatever the snapshot holds, so
            // any answer cancels the pending abort.
            if(getActivity2() != null && getActivity2().getApplication() != null) {
                switch (variantWaitList) {
                    case 1:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortScopaClassicaTableTimer();
                        break;
                    case 2:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortScopaNRTableTimer();
                        break;
                    case 3:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortScopaAssoTableTimer();
                        break;
                    case 4:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortScopaAssoNRTableTimer();
                        break;
                    case 5:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortSbarazzinoTableTimer();
                        break;
                    case 6:
                        ((CustomApplication) getActivity2().getApplication()).stopAbortSbarazzinoNRTableTimer();
                        break;
                }
            }
            // With a missing snapshot or value, the variant's abort handler runs and the list is
            // left as it is. The abort counter is not reset on this path.
            if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                switch (variantWaitList) {
                    case 1:
                        abortScopaClassicaAvailableTable();
                        break;
                    case 2:
                        abortScopaNRAvailableTable();
                        break;
                    case 3:
                        abortScopaAssoAvailableTable();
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

            // This point is reached only with a real value, so the variant's abort counter starts
            // over.
            switch (variantWaitList) {
                case 1:
                    counterAbortScopaClassicaTavolo = 0;
                    break;
                case 2:
                    counterAbortScopaNRTavolo = 0;
                    break;
                case 3:
                    counterAbortScopaAssoTavolo = 0;
                    break;
                case 4:
                    counterAbortScopaAssoNRTavolo = 0;
                    break;
                case 5:
                    counterAbortSbarazzinoTavolo = 0;
                    break;
                case 6:
                    counterAbortSbarazzinoNRTavolo = 0;
                    break;
            }

            String[] appo = null;
            AppLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + ((String) dataSnapshot.getValue(String.class)).equals(NONE));
            // The value is non-null here because of the check above. NONE means the variant has no
            // open table, so its entry is dropped. The wait list is notified only when an entry
            // was actually removed.
            if (((String) dataSnapshot.getValue(String.class)).equals(NONE)) {
                AppLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (availableTables != null));
                if(availableTables != null) {
                    for(int i = 0; i < availableTables.size(); i++) {
                        String tableString = (String) availableTables.get(i);
                        if (tableString != null && !tableString.equals("")) {
                            // Entries are matched by their leading variant digit. With variants 1
                            // to 6 one digit cannot match another variant's entry. The return
                            // right after the removal keeps the shifted indexes from being used.
                            if (tableString.startsWith(variantWaitList + "")) {
                                availableTables.remove(tableString);
                                if(getActivity2() != null) {
                                    getActivity2().notifyWaitList(availableTables);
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
                // The table name is the text before the first "_scopaconaccuso_". Example:
                // "Room_scopaconaccuso_42" for variant 3 becomes the entry "3 Room". A value
                // without the separator is used whole. A value starting with the separator gives
                // "3 " with an empty name.
                appo = ((String) dataSnapshot.getValue(String.class)).split("_scopaconaccuso_");
                // The variant's old entry is removed before the new one is appended, so repeated
                // updates don't pile up entries and the refreshed entry moves to the end.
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
                if(getActivity2() != null) {
                    getActivity2().notifyWaitList(availableTables);
                }
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkTavoliDisponibili");
        }
    }

    /**
     * The position-1 participant's score serves as the turn counter, and the participant is cached
     * on first use. With no participant nothing is incremented and -1 is returned.
     */
    public int incrementAndGetTurnCount() {
        if (currentParticipant == null) {
            currentParticipant = getPlayerByTablePosition((byte) 1);
        }
        if (currentParticipant != null) {
            currentParticipant.setScore(currentParticipant.getScore() + 1);
        }
        return currentParticipant != null ? currentParticipant.getScore() : -1;
    }

    /**
     * showProgress resets currentPlayerIndex to -1. The result comes back to the activity's
     * onActivityResult under RC_SIGN_IN. signInHelper must already have been created by
     * initialize.
     */
    public void signIn(boolean showProgress) {
        if(showProgress) {
            currentPlayerIndex = -1;
        }
        getActivity2().startActivityForResult(signInHelper.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Runs only when both the Google account and the Firebase user are signed in. The value is
     * read once, and a missing value is only logged.
     */
    public void checkVersionApp() {
        if(appVersionRef == null || !isSignedIn2() || !isSignedIn3()) {
            return;
        }

        appVersionRef.addListenerForSingleValueEvent(
                new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null) {
                            AppLog.log("GoogleGameManager checkVersionApp onDataChange dataSnapshot null or value null");
                            return;
                        }
                        AppLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(Integer.class));
                        if (getActivityOf(GoogleGameManager.this) != null) {
                            getActivityOf(GoogleGameManager.this).checkVersionApp((Integer) dataSnapshot.getValue(Integer.class), false);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        AppLog.log("GoogleGameManager checkVersionApp onCancelled");
                    }
                });
    }

    /**
     * A null activity leaves everything unchanged. If building the client throws, signInHelper
     * keeps its previous value, possibly null.
     */
    public void initialize(MainActivity activity){
        if(activity == null) {
            return;
        }
        try {
            this.activity = activity;
            pendingMessage = "";
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.s)
                    .e(this.activity.getString(R.string.scopaconaccuso_web_client_id))
                    .d(GameConstants.SIGN_IN_SCOPE)
                    .build();
            signInHelper = GoogleSignIn.getClient(activity, signInOptions);
        }catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager inizialize");
            e.printStackTrace();
        }
    }

    /**
     * The game is deleted only while in multiplayer mode.
     */
    public void stopGameInMultiplayer() {
        AppLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + CardGameManager.getInstance().isMultiplayer2());
        AppLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + CardGameManager.getInstance().getStateGame().getValue("inizio_partita_multiplayer"));
        if(CardGameManager.getInstance().isMultiplayer2()) {
            getInstance().deleteGame(false);
        }
    }

    /**
     * Same preconditions as checkVersionApp. Exceptions are only printed.
     */
    public void checkVersionPrivacyTerms() {
        try {
            AppLog.log("GoogleGameManager checkVersionPrivacyTerms");
            if(privacyTermsRef == null || !isSignedIn2()  || !isSignedIn3()) {
                return;
            }
            AppLog.log("GoogleGameManager checkVersionPrivacyTerms ok");
            privacyTermsRef.addListenerForSingleValueEvent(
                    new MatchMaker() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                                    AppLog.log("GoogleGameManager checkVersionPrivacyTerms onDataChange dataSnapshot null or value null");
                                    return;
                                }
                                AppLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + (String) dataSnapshot.getValue(String.class));
                                if (getActivityOf(GoogleGameManager.this) != null) {
                                    getActivityOf(GoogleGameManager.this).checkVersionPrivacyTerms((String) dataSnapshot.getValue(String.class), false);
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
     * value unchanged through the fallback. When not signed in, currentPlayerIndex is set to 1 and
     * nothing is loaded.
     */
    public final void initScoreNewPlayer(int idLeaderboard, int value) {
        try {
            if (!isSignedIn2()) {
                currentPlayerIndex = 1;
                return;
            }
            LeaderboardClient.getClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .loadTopScores(getActivity2().getString(idLeaderboard), 2, 0, 1)
                    .addOnSuccessListener(getActivity2(), new OnSuccessListener<LeaderboardData>() {
                @Override
                public void onSuccess(LeaderboardData data) {
                    long score = 0;
                    try {
                        if (data != null) {
                            if (data.get() != null) {
                                if (((Leaderboards.Scores) data.get()).getBuffer() != null && ((Leaderboards.Scores) data.get()).getBuffer().getCount() > 0) {
                                    if (((Leaderboards.Scores) data.get()).getBuffer().get(0) != null) {
                                        score = ((Leaderboards.Scores) data.get()).getBuffer().get(0).getScoreValue();
                                    }
                                }
                                long result = value + (score / 2L);
                                submitNewPlayerScore(GoogleGameManager.this, idLeaderboard, result);
                            }
                        }
                    } catch (Exception e) {
                        submitNewPlayerScoreFallback(GoogleGameManager.this, idLeaderboard, value);
                        Log.e("ScopaConAccuso", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager inizializeScoreNewPlayer");
        }
    }

    /**
     * The submit call is not awaited. The preferences are then written with commit(), which stores
     * synchronously: the counters zeroed, plus the last score, leaderboard id and player id.
     */
    public final void submitScore2(int idLeaderboard, long score) {
        try {
            if(!isSignedIn2()) {
                currentPlayerIndex = 1;
                return;
            }
            LeaderboardClient.getClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .submitScore(getActivity2().getString(idLeaderboard), score);
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit().
                    putInt("CONT_PUNTI_CLASSIFICA", 0).
                    putInt("last_increment_score_leaderboard", 0).
                    putLong("last_submit_score_leaderboard", score).
                    putInt("last_id_leaderboard", idLeaderboard).
                    putString( "id_player_last_submit_score_leaderboard", playerId).
                    commit();
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager submitScore");
        }
    }

    /**
     * Both room timers are stopped before anything else so that neither fires again while the room
     * is being closed.
     */
    public void closeRoomForTimeout() {
        if(getActivity2() != null && getActivity2().getApplication() != null) {
            ((CustomApplication)getActivity2().getApplication()).stopCloseRoomForTimeoutTimer("closeRoomForTimeout");
        }
        if(getActivity2() != null && getActivity2().getApplication() != null) {
            ((CustomApplication)getActivity2().getApplication()).stopAbortCloseRoomTimer();
        }
        managerSeedRoom();
        if (gamesDatabaseRef == null) {
            return;
        }
        // A first read checks that the games node still has a value. If it is gone, or the read is
        // cancelled, the abort path runs instead of the transaction.
        gamesDatabaseRef.addListenerForSingleValueEvent(
                new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                            AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout(GoogleGameManager.this);
                            return;
                        }
                        AppLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + (String) dataSnapshot.getValue(String.class));

                        getMatchmakerRef(GoogleGameManager.this).runTransaction(new ProtocolOutcome.ProtocolHandler() {
                            @Override
                            public ProtocolOutcome.ProtocolResult process(MutableData mutableData) {
                                if (mutableData == null || mutableData.getValue(String.class) == null) {
                                    AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                    abortCloseRoomForTimeout(GoogleGameManager.this);
                                    return ProtocolOutcome.empty();
                                }
                                AppLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + (String) mutableData.getValue(String.class));
                                // The matchmaker slot is set to NONE only while it still contains
                                // this player's key. A slot that names someone else is left as it
                                // is and ProtocolOutcome.empty() is returned.
                                if (((String)mutableData.getValue(String.class)).contains(getPlayerKey(GoogleGameManager.this))) {
                                    mutableData.setValue(NONE);
                                    return ProtocolOutcome.fromMessage(mutableData);
                                }
                                return ProtocolOutcome.empty();
                            }

                            @Override
                            public void send(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                                AppLog.log("GoogleGameManager closeRoomForTimeout onComplete commit: " + commit);
                                // The turn count is zeroed only when the reset was committed.
                                if (commit) {
                                    setTurnCount(GoogleGameManager.this, 0);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        AppLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                        abortCloseRoomForTimeout(GoogleGameManager.this);
                    }
                });
    }

    /**
     * Creates a friend room under a new pushed key and invites one player per line. Null or blank
     * text does nothing.
     */
    public void createRoom(String invitedPlayersText) {
        if (invitedPlayersText != null && !invitedPlayersText.trim().equals("")) {
            // database must be assigned first, because createNotification below reads its key.
            database = gamesReference.push();

            database.child("time").setValue(System.currentTimeMillis());
            database.child("typeMatch").setValue(
                    getGameMode() == 1 ? "Scopa" :
                            getGameMode() == 2 ? "Napola e Rebello" :
                                    getGameMode() == 3 ? "Assopigliatutto" :
                                            getGameMode() == 4 ? "Asso con Napola e Rebello" :
                                                    getGameMode() == 5 ? "Sbarazzino" :
                                                            "Sbarazzino con Napola e Rebello"
            );
            // Room fields are written before any listener is attached, so the first callbacks see
            // initialized values.
            database.child("info").setValue(buildFullRoomId());
            database.child("readyToPlay").setValue(0);
            // The push key serves as both the matchmaker key and the multiplayer game id.
            matchmakerKey = idGameMultiplayerString = database.getKey();

            displayNamePlayersInvited.clear();
            // One invited player per line, optionally as "<prefix> - <name>"
            String[] splittedNamesPlayersInvited = invitedPlayersText.trim().split("\n");
            for (String namePlayer : splittedNamesPlayersInvited) {
                displayNamePlayersInvited.add(namePlayer.trim());
                // For "<prefix> - <name>", only the segment after the first " - " (up to any
                // second one) becomes the notification topic suffix, while the full line stays in
                // displayNamePlayersInvited. Example: "7 - Player1" notifies topic
                // "scopaConAccusoPlayer1".
                createNotification(namePlayer.trim().contains(" - ") ? namePlayer.trim().split(" - ")[1] : namePlayer.trim());
            }

            // The count includes the room creator: two invited lines store 3.
            database.child("invitedPlayers").setValue(displayNamePlayersInvited.size() + 1);

            messageRef = database.child("message");
            // The message slot starts as NONE before its listener is attached.
            messageRef.setValue(NONE);
            addMessageListener();

            updatePlayerInfo();

            addPlayersListener();

            infoListener2 = createInfoListener();
            database.child("info").addValueEventListener(infoListener2);

            turnListener = getReadyToPlayListener();
            database.child("readyToPlay").addValueEventListener(turnListener);

            invitation = getInvitedListener2();
            database.child("invitedPlayers").addValueEventListener(invitation);

            addGameListener();

            CardGameManager.getInstance().setMultiplayer(true);
        }
    }

    /**
     * Same steps as submitScore2 but under separate "leader_" keys, so the two records never
     * overwrite each other.
     */
    public final void submitScoreLeader(int idLeaderboard, long score) {
        try {
            if(!isSignedIn2()) {
                currentPlayerIndex = 1;
                return;
            }
            LeaderboardClient.getClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .submitScore(getActivity2().getString(idLeaderboard), score);
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit().
                    putInt("CONT_PUNTI_CLASSIFICA_LEADER", 0).
                    putInt("leader_last_increment_score_leaderboard", 0).
                    putLong("leader_last_submit_score_leaderboard", score).
                    putInt("leader_last_id_leaderboard", idLeaderboard).
                    putString("leader_id_player_last_submit_score_leaderboard", playerId).
                    commit();
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager submitScoreLeader");
        }
    }

    public final OnFailureListener createFailureListener(final String string) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {}
        };
    }

    public boolean isSignedIn3() {
        return firebaseUser != null;
    }

    /**
     * Action codes 0 to 4 select an abort or delete handler, and any other code does nothing. For
     * code 1 only whether opponentTurnCount is negative matters.
     */
    public final void dispatchTurnAction(int opponentTurnCount, int selectedAction) {
        switch (selectedAction){
            case 0: abortDeleteMatchMaker(); break;
            case 1: abortDeleteMeInInfo(opponentTurnCount < 0); break;
            case 2: abortDeleteParticipantInInfo(opponentTurnCount); break;
            case 3: deleteMe(true); break;
            case 4: abortDeclineInvite(); break;
        }
    }

    /**
     * Retries adding player info through a timer. Every 10th call resets the counter and gives up:
     * an open opponent profile dismisses all dialogs, and a friend match declines the room invite.
     * While removeGame is set it returns without counting.
     */
    public final void abortAddInfoPlayer(boolean randomMatch) {
        AppLog.log("GoogleGameManager abortAddInfoPlayer randomMatchBool: " + randomMatch);
        if (removeGame) {
            return;
        }
        addInfoPlayerCounter++;
        if(addInfoPlayerCounter == 10) {
            addInfoPlayerCounter = 0;
            if(getActivity2() != null && getActivity2().isOpponentProfileShowing()) {
                getActivity2().dismissAllDialogs();
            }
            if(getActivity2() != null && !randomMatch) {
                getActivity2().declineInviteToRoomForError();
            }
        } else {
            if(getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAddInfoPlayersTimer(randomMatch);
            }
        }
    }

    /**
     * Builds an FCM HTTP v1 message for topic "scopaConAccuso" plus the name. Data values are
     * strings, with variantGame built via "" +, because FCM data payloads carry only strings. A
     * ttl of "1800s" keeps the message for 30 minutes. database must already point at the room. On
     * a JSON error the partly built object is still sent.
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
            dataObject.put("idGame",database.getKey());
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
     * Returns true when userId, after being passed to onMessageReceived, is non-null and
     * non-empty.
     */
    public synchronized boolean hasOpponentCardMessage() {
        if (userId != null) {
            AppLog.log("GoogleGameManager ultimoMessaggioCartaGiocataAvversarioRicevuto: " + new String(userId));
        }
        onMessageReceived(userId);
        String message = userId;
        return message != null && message.length() != 0;
    }

    public final void abortReadyToPlay() {
        AppLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGame);
        AppLog.log("GoogleGameManager abortReadyToPlay counterAbortAddReadyToPlay: " + counterAbortAddReadyToPlay);
        // The counter is incremented before the comparison, so the timer is restarted 9 times and
        // the 10th call only resets the counter.
        if (++counterAbortAddReadyToPlay == 10) {
            counterAbortAddReadyToPlay = 0;
        } else {
            CustomApplication.startAbortReadyToPlayTimer();
        }
    }

    /**
     * A null or empty matchmaker does nothing. A decline for the same matchmaker as the last one,
     * compared ignoring case, is ignored, so repeated calls take effect once.
     */
    public void declineFriendMatchOnline(String matchmaker, String source) {
        AppLog.log("GoogleGameManager declineFriendMatchOnline sorgente: " + source);
        AppLog.log("GoogleGameManager declineFriendMatchOnline matchmaker: " + matchmaker);
        if (matchmaker != null && !matchmaker.equals("")) {
            String lastDeclined = lastDeclinedMatchmaker;
            // Ignore a repeated decline of the same match
            if (lastDeclined == null || !lastDeclined.equalsIgnoreCase(matchmaker)) {
                lastDeclinedMatchmaker = matchmaker;
                // The invitation listener is detached from that match's invitedPlayers and cleared
                // so that it no longer reacts.
                if (invitation != null) {
                    DatabaseReference games = gamesReference;
                    if (games != null && games.child(matchmaker) != null) {
                        invitationIndex = -1;
                        gamesReference.child(matchmaker).child("invitedPlayers").removeEventListener(invitation);
                        invitation = null;
                    }
                }
                friendMatchStarted = false;
                matchmakerKey = matchmaker;
                AppLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: *" + idGameMultiplayerString + "*");
                String currentGame = idGameMultiplayerString;
                // Declining this player's own room before the game started deletes it and shows
                // popup 7. Once the game has started nothing more happens here. Any other match is
                // declined as an invite.
                if (currentGame != null && currentGame.equals(matchmaker)) {
                    if (!gameStarted) {
                        deleteMe(true);
                        if (getActivity2() != null) {
                            getActivity2().showPopup(7);
                        }
                    }
                } else {
                    declineInvite("GoogleGameManager declineFriendMatchOnline");
                }
            }
        }
    }
}
