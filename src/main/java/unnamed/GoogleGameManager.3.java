package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import java.util.HashSet;
import java.util.Iterator;

public class GoogleGameManager {
    public static GoogleGameManager instance;
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/firebase.messaging"};
    public ya database;
    public MainActivity activity;
    public BH valueEventListener;
    public Uri photoUri;
    public RoomState signInHelper = null;
    public GoogleSignInAccount account = null;
    public String lastReceivedMessage = null;
    public String gameId = null;
    public byte[] payload = null;
    public int gameStage = 0;
    public byte isGameDeletionPending = 2;
    public String playerId = "";
    public String userName = "";
    public String infoGameMultiplayer = "";
    public String displayName = "";
    public int currentPlayerIndex = -1;
    public String lastMessage = "";
    public int gameMode = 1;
    /**
     * One slot per seat. Lookups skip null slots, so a seat may be empty.
     */
    public ParticipantMultiplayer[] players = new ParticipantMultiplayer[2];
    public ParticipantMultiplayer myParticipant = null;
    public boolean isPlayerTurnActive = false;
    public boolean createTableRequestActive = false;
    public HashSet invitedIds = new HashSet<>();
    public boolean multiplayerActive = false;
    public boolean joinGameActive = false;
    public final int playerSlots;
    public FirebaseUser firebaseUser;
    public ya cardListener;
    public ya roomReference;
    public ya playerReference;
    public boolean friendMatchStarted;
    public boolean removeGame;
    public int messageRetryCount;
    public int pendingCount;
    public boolean readySent;
    public int bonusPoints;
    public boolean tableCreating;
    public final String tagString;

    public void setMyInfoPlayerValue() {
        if (!removeGame && database != null) {
            AppLog.log("GoogleGameManager setMyInfoPlayerValue != null");
            // Table position 1 is this player's own seat. Nothing is written when that seat is
            // empty or the game is being removed.
            ParticipantMultiplayer myInfo = getParticipantForTablePosition((byte) 1);
            if (myInfo != null) {
                int positionRoom = myInfo.getPositionRoom();
                // Room position 1 writes under the player2 keys. Every other position, including 0
                // and negative values, writes under player1. The Bis key below follows the same
                // rule.
                String playerKey = positionRoom != 0 && positionRoom == 1 ? "player2" : "player1";
                database.w(playerKey).D(getPlayerInfo());
                int positionRoomBis = myInfo.getPositionRoom();
                String playerBisKey = positionRoomBis != 0 && positionRoomBis == 1 ? "player2Bis" : "player1Bis";
                database.w(playerBisKey).D(getPlayerInfoBis());
            }
        }
    }

    //----------------------------------
    public void finishLeaderboardActivity() {
        try {
            getActivity2().finishActivity(9004);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getNameUserPlayer() {
        try {
            String name = userName;
            // A blank name triggers loadUserInfo. The method returns whatever userName holds once
            // that call returns, which may still be empty.
            if (name == null || name.trim().equals("")) {
                loadUserInfo("getNameUserPlayer");
            }
            return userName;
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getNameUserPlayer");
            return "";
        }
    }

    public void setPendingName(String infoGameMultiplayer) {
        this.infoGameMultiplayer = infoGameMultiplayer;
    }

    //----------------------------------
    public void finishSignInActivity() {
        try {
            getActivity2().finishActivity(9001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------
    public int getRequiredPlayers() {
        // Fixed at 2, the same as the length of players.
        return 2;
    }

    //----------------------------------
    public void setMultiplayerActive(boolean active) {
        this.multiplayerActive = active;
    }

    /**
     * Runs a one-time query under cardListener and chooses between resetting the step and aborting
     * it, based on whether participantId is present.
     */
    public final void checkAbort(String participantId, int step, int abortType) {
        try {
            AppLog.log("GoogleGameManager checkAbort abortType: " + abortType);
            // With no listener or no participant id there is nothing to query, so the step is
            // reset at once.
            if (cardListener == null || participantId == null || participantId.equals("")) {
                resetStep(abortType);
                return;
            }
            AppLog.log("GoogleGameManager checkAbort Si abortType: " + abortType);
            cardListener.g(participantId).c(new BH() {
                @Override
                public void b(sa dataSnapshot) {
                    AppLog.log("GoogleGameManager checkAbort dataSnapshot: " + dataSnapshot);
                    // Any child whose key equals participantId leads to reset-and-abort, the same
                    // outcome as a cancelled query. Only when no child matches does the abort-type
                    // handling below run.
                    for (sa data : (Iterable<sa>) dataSnapshot.b()) {
                        if (data.c().equals(participantId)) {
                            GoogleGameManager.resetAndAbortStep(GoogleGameManager.this, step, abortType);
                            return;
                        }
                    }
                    // Types 1 and 3 restart the friend match search. Type 4 clears the played-card
                    // count and room key. Every type then reaches abortStep, always after those
                    // steps.
                    if (abortType != 3 && abortType != 1) {
                        if (abortType == 4) {
                            GoogleGameManager.setCardsPlayed(GoogleGameManager.this, 0);
                            GoogleGameManager.setRoomIdKey(GoogleGameManager.this, "");
                        }
                    } else {
                        GoogleGameManager.this.findFriendMatchOnline2("switchTypeAbort");
                    }
                    GoogleGameManager.abortStep(GoogleGameManager.this, abortType);
                }

                @Override
                public void a(wa databaseError) {
                    AppLog.log("GoogleGameManager checkAbort onCancelled: " + databaseError.g());
                    GoogleGameManager.resetAndAbortStep(GoogleGameManager.this, step, abortType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first participant at that table position, or null when none is seated there.
     */
    public ParticipantMultiplayer getParticipantForTablePosition(byte position) {
        int index = 0;
        while (true) {
            ParticipantMultiplayer[] participants = players;
            if (index >= participants.length) {
                return null;
            }
            ParticipantMultiplayer participant = participants[index];
            if (participant != null && participant.getPositionGameTable() == position) {
                break;
            }
            index++;
        }
        return players[index];
    }

    /**
     * Marks a remote participant offline and, if it held the turn, ends that turn.
     */
    public final void setParticipantOffline(String participantId) {
        try {
            if (participantId != null && !participantId.equals("")) {
                int index = 0;
                ParticipantMultiplayer offlineParticipant;
                while (true) {
                    ParticipantMultiplayer[] participants = players;
                    if (participants != null && index < participants.length) {
                        if (participants[index] == null) {
                            index++;
                            continue;
                        }
                        AppLog.log("GoogleGameManager setParticipantOffline positionRoom: " + players[index].getPositionRoom()
                                + " isOnline? " + players[index].isOnline() + " seed: " + players[index].getSeed());
                        // Participants are matched on display name, and only the first match is
                        // used. A match that is already offline leaves offlineParticipant null, so
                        // none of the follow-up steps run.
                        if (!players[index].getDisplayName().equals(participantId)) {
                            index++;
                            continue;
                        }
                        AppLog.log("GoogleGameManager setParticipantOffline positionPlayer: "
                                + PlayerPosition.describe((byte) players[index].getPositionGameTable()));
                        // Only a participant still marked online is switched offline
                        if (players[index].isOnline()) {
                            players[index].setOnline(false);
                            players[index].setOfflineValue("0");
                            offlineParticipant = players[index];
                            AppLog.log("GoogleGameManager setParticipantOffline positionRoom: " + players[index].getPositionRoom());
                            // The popup is shown only for other seats; table position 1 leads to
                            // deleteMe below. The Runnable reads players[position] when it runs,
                            // not when it is posted.
                            if (getActivity2() != null && players[index].getPositionGameTable() != 1) {
                                int position = index;
                                getActivity2().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoogleGameManager.getActivity3(GoogleGameManager.this)
                                                .showParticipantOffline(GoogleGameManager.getPlayers(GoogleGameManager.this)[position].getName() != null
                                                        && !GoogleGameManager.getPlayers(GoogleGameManager.this)[position].getName().trim().equals("")
                                                        ? GoogleGameManager.getPlayers(GoogleGameManager.this)[position].getName().trim()
                                                        : GoogleGameManager.getPlayers(GoogleGameManager.this)[position].getDisplayName(),
                                                        GoogleGameManager.getPlayers(GoogleGameManager.this)[position].getPositionGameTable());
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
                        + PlayerPosition.describe((byte) offlineParticipant.getPositionGameTable()));
                // Table position 1 is the seat this class uses as its own participant, so losing
                // it removes this player from the game.
                if (offlineParticipant.getPositionGameTable() == 1) {
                    deleteMe(false);
                    return;
                }
                AppLog.log("GoogleGameManager setParticipantOffline stato del gioco: "
                        + CardGameManager.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore"));
                // A forced turn end happens only outside game states 1 and 2, and only when the
                // offline player holds the turn while the turn countdown is running.
                if (CardGameManager.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore").intValue() != 1
                        && CardGameManager.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore").intValue() != 2) {
                    AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + true);
                    AppLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getPositionGameTable(): "
                            + offlineParticipant.getPositionGameTable());
                    AppLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: "
                            + CardGameManager.getInstance().getStateGame().getInteger("giocatore_di_turno"));
                    AppLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: "
                            + ((CustomApplication) getActivity2().getApplication()).isPlayerTurnCountDownRunning());
                    if (offlineParticipant.getPositionGameTable() == CardGameManager.getInstance().getStateGame().getInteger("giocatore_di_turno").intValue()
                            && ((CustomApplication) getActivity2().getApplication()).isPlayerTurnCountDownRunning() && getActivity2() != null) {
                        getActivity2().forcePlayerTurnEnd(offlineParticipant.getPositionGameTable(), false, "GoogleGameManager setParticipantOffline");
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
            // currentPlayerIndex holds the action to resume after sign-in: 0 updates and shows the
            // leaderboards, 1 only updates them. Resetting it to -1 makes the action run once.
            if (currentPlayerIndex == 0) {
                updateLeaderboards();
                showLeaderboard();

                currentPlayerIndex = -1;
            } else if (currentPlayerIndex == 1) {
                updateLeaderboards();

                currentPlayerIndex = -1;
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionLeaderboardGooglePlayGame");
            e.printStackTrace();
        }
    }

    public ParticipantMultiplayer getParticipantMultiplayerForDisplayName(String name) {
        try {
            // A null or empty name, or a null players array, returns null.
            if (name != null && !name.equals("") && players != null) {
                int index = 0;
                while (true) {
                    ParticipantMultiplayer[] participants = players;
                    if (index >= participants.length) {
                        return null;
                    }
                    ParticipantMultiplayer participant = participants[index];
                    if (participant != null && participant.getDisplayName().equals(name)) {
                        break;
                    }
                    index++;
                    // The byte cast leaves the index unchanged for arrays shorter than 128.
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
     * Online participants are cleared to take part in the next ready round. Offline ones get
     * offline value "0" and skipReady. The shared counter is then set back to 0 and readySent
     * cleared.
     */
    public void resetReadyToPlay() {
        int index = 0;
        while (true) {
            ParticipantMultiplayer[] participants = players;
            if (index >= participants.length) {
                break;
            }
            ParticipantMultiplayer participant = participants[index];
            if (participant != null) {
                if (participant.isOnline()) {
                    players[index].setOfflineValue(null);
                    players[index].setSkipReady(false);
                } else {
                    players[index].setOfflineValue("0");
                    players[index].setSkipReady(true);
                }
            }
            index++;
        }
        ya reference = database;
        if (reference != null && reference.w("readyToPlay") != null) {
            database.w("readyToPlay").D(0);
        }
        getInstance().resetReadySent();
    }

    public final void checkMultiplayerAction() {
        try {
            AppLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_CREA_TAVOLO_MULTIPLAYER? " + (currentPlayerIndex == 2));
            AppLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_TAVOLI_DISPONIBILI_MULTIPLAYER? " + (currentPlayerIndex == 3));

            // Pending actions 2 and 3 open the tables dialog in create or browse mode. Action 4
            // replays the request saved in lastMessage.
            if (currentPlayerIndex == 2) {
                checkMultiplayer(true);
                currentPlayerIndex = -1;

            } else if (currentPlayerIndex == 3) {
                checkMultiplayer(false);
                currentPlayerIndex = -1;

            } else if (currentPlayerIndex == 4) {
                handlePendingRequest(lastMessage);
                currentPlayerIndex = -1;
            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionMultiplayerGooglePlayGame");
            e.printStackTrace();
        }
    }

    public ParticipantMultiplayer getParticipantMultiplayerPositionRoom(int positionRoom) {
        // Positions outside 0 to players.length - 1 return null without searching, so with two
        // slots only 0 and 1 can match.
        if (positionRoom >= 0) {
            try {
                ParticipantMultiplayer[] participants = players;
                if (participants != null && positionRoom < participants.length) {
                    int index = 0;
                    while (true) {
                        ParticipantMultiplayer[] current = players;
                        if (index >= current.length) {
                            return null;
                        }
                        ParticipantMultiplayer participant = current[index];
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

    public final void checkProfileAction() {
        try {
            // The code is cleared before showing the popup, so a failure while showing it does not
            // repeat.
            if (currentPlayerIndex == 5) {
                currentPlayerIndex = -1;

                if (getActivity2() != null) {
                    getActivity2().showPopup(10);
                }

            }
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkActionpProfiloUtenteGooglePlayGame");
            e.printStackTrace();
        }

    }

    public int getPositionMasterInMultiplayer() {
        int index = 0;
        while (true) {
            ParticipantMultiplayer[] participants = players;
            if (index >= participants.length) {
                return 2;
            }
            if (participants[index] != null) {
                AppLog.log("GoogleGameManager getPositionMasterInMultiplayer positionRoom: " + players[index].getPositionRoom()
                        + " isOnline? " + players[index].isOnline() + " position table: "
                        + PlayerPosition.describe((byte) players[index].getPositionGameTable()));
                // Translates the master's room position from the game state into a table position.
                // 2 is returned when no participant matches.
                if (players[index].getPositionRoom() == CardGameManager.getInstance().getStateGame().getInteger("posizione_master").intValue()) {
                    return players[index].getPositionGameTable();
                }
            }
            index++;
        }
    }

    public void setGameMode(int gameMode) {
        // Only modes 1 to 6 are accepted, matching the six strings in
        // getVariantModeMultiplayerGameString. Any other value keeps the previous mode.
        if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            this.gameMode = gameMode;
        }
    }

    public final void checkBonusPlayerLeader(int leaderboardResId, int bonus, long score, boolean doubleBonus) {
        try {
            // Without sign-in nothing is submitted and the score and bonus are dropped. Only
            // pending action 1 is recorded, so checkLeaderboardAction refreshes the leaderboards
            // after a later sign-in.
            if (!isSignedIn()) {
                currentPlayerIndex = 1;
                return;
            }
            fi.a(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .loadTopScores(getActivity2().getString(leaderboardResId), 2, 0, 1)
                    .addOnSuccessListener(getActivity2(), new OnSuccessListener() {
                        public void handleScores(k1 data) {
                            try {
                                if (data != null) {
                                    Iterator iterator = ((In.a) data.a()).a().iterator();
                                    long bonusToAdd = bonus;
                                    boolean submitted = false;
                                    // Only the first entry with a positive score is compared.
                                    // Later entries are never looked at once one has been
                                    // submitted.
                                    while (!submitted && iterator.hasNext()) {
                                        Bn leaderScore = (Bn) iterator.next();
                                        if (leaderScore != null && leaderScore.b0() > 0L) {
                                            long topScore = leaderScore.b0();
                                            long currentScore = score;
                                            // Bonus grows to a share of the gap to the top score
                                            long gap = (topScore - currentScore) / (doubleBonus ? 4 : 8);
                                            if (gap > 0L && bonus < gap && currentScore + gap < topScore) {
                                                bonusToAdd = gap;
                                            }
                                            GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardResId, currentScore + bonusToAdd);
                                            submitted = true;
                                        }
                                    }
                                    // With no positive top score, the plain sum score + bonus is
                                    // submitted.
                                    if (!submitted) {
                                        GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardResId, score + bonus);
                                    }
                                } else {
                                    GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardResId, score + bonus);
                                }
                            } catch (Exception e) {
                                // On an exception here only bonus is submitted, without score.
                                GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardResId, bonus);
                                Log.e("ScopaConAccuso", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            handleScores((k1) result);
                        }
                    });
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager checkBonusPlayerLeader");
        }
    }

    //------------------------
    public final BH getReadyToPlayValueEventListener() {
        return new BH() {
            // Errors from this listener are ignored.
            @Override
            public void a(wa error) {
            }

            @Override
            public void b(sa dataSnapshot) {
                try {
                    AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (GoogleGameManager.isRemoveGameFlag(GoogleGameManager.this)) {
                        return;
                    }

                    if (dataSnapshot != null && dataSnapshot.f(Integer.class) != null) {
                        int value = (Integer) dataSnapshot.f(Integer.class);
                        AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange value: " + value);
                        // Zero and negative values never start a hand. resetReadyToPlay writes 0
                        // to reset this counter.
                        if (value > 0) {
                            if (GoogleGameManager.getActivity3(GoogleGameManager.this) != null
                                    && GoogleGameManager.getActivity3(GoogleGameManager.this).getApplication() != null
                                    && ((CustomApplication) GoogleGameManager.getActivity3(GoogleGameManager.this).getApplication()).isCloseRoomActive()) {
                                GoogleGameManager.this.closeRoomForTimeout();
                                return;
                            }

                            AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange CONTATORE_SMAZZATE_MULTIPLAYER: "
                                    + CardGameManager.getInstance().getStateGame().getInteger("contatore_smazzate_multiplayer"));
                            // With the deal counter at 0 the ready signal is ignored.
                            if (CardGameManager.getInstance().getStateGame().getInteger("contatore_smazzate_multiplayer").intValue() == 0) {
                                return;
                            }

                            int counterOnline = 0;
                            for (int i = 0; i < GoogleGameManager.getPlayers(GoogleGameManager.this).length; i++) {
                                if (GoogleGameManager.getPlayers(GoogleGameManager.this)[i] != null
                                        && GoogleGameManager.getPlayers(GoogleGameManager.this)[i].isOnline()) {
                                    counterOnline++;
                                }
                            }

                            AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange counterOnline: " + counterOnline);
                            // Acts only once the ready counter has reached the number of
                            // participants currently online. Example: with two seats and one
                            // player offline, a value of 1 is enough.
                            if (value >= counterOnline) {
                                if (!GoogleGameManager.getInstance().getNotificationsEnabled()) {
                                    return;
                                }

                                byte dealerPosition = PlayerPosition.toTablePosition(
                                        CardGameManager.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue());
                                boolean giocatoreDiTurnoBool = true;
                                if (dealerPosition != 1) {
                                    giocatoreDiTurnoBool = false;
                                }
                                AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange isPartitaFinita: "
                                        + CardGameManager.getInstance().getStateGame().isMatchOver());
                                AppLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange giocatoreDiTurnoBool: "
                                        + giocatoreDiTurnoBool);

                                // Only the seat at table position 1 starts the master timer when
                                // it is the dealer. Every other seat calls giocaMultiplayer
                                // instead. If the activity is gone in either case, control falls
                                // through to deleteMe(false).
                                if (giocatoreDiTurnoBool) {
                                    if (GoogleGameManager.getActivity3(GoogleGameManager.this) != null
                                            && GoogleGameManager.getActivity3(GoogleGameManager.this).getApplication() != null) {
                                        ((CustomApplication) GoogleGameManager.getActivity3(GoogleGameManager.this).getApplication()).startSmazzataForMasterTimer();
                                        return;
                                    }
                                } else if (GoogleGameManager.getActivity3(GoogleGameManager.this) != null) {
                                    GoogleGameManager.getActivity3(GoogleGameManager.this).giocaMultiplayer();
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

    public void setTableCreating(boolean b) {
        this.tableCreating = b;
        // Starts sign-in on every call, whether the flag is set or cleared.
        signIn(false);
    }

    public final void onMessageSnapshot(sa dataSnapshot) {
        try {
            // The receiver timer is reset for every snapshot, including ones that are ignored
            // below.
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).resetMessageReceiverTimer();
            }
            if (!removeGame && CardGameManager.getInstance().isGameOnline()) {
                if (dataSnapshot != null && dataSnapshot.f(String.class) != null) {
                    // The retry count is reset by any non-null string, including duplicates that
                    // are then ignored.
                    messageRetryCount = 0;
                    String message = (String) dataSnapshot.f(String.class);
                    if (myParticipant == null) {
                        myParticipant = getParticipantForTablePosition((byte) 1);
                    }
                    String lastReceived = lastReceivedMessage;
                    // Skip a message already handled or sent by this player
                    if (lastReceived == null || !lastReceived.equals(message)) {
                        ParticipantMultiplayer me = myParticipant;
                        if (me == null || me.getLastMessage() == null || !message.equals(myParticipant.getLastMessage())) {
                            lastReceivedMessage = message;
                            AppLog.log("GoogleGameManager addMessageListener ultimoMessaggioRicevuto: " + lastReceivedMessage);
                            onMessageReceived(message);
                            return;
                        }
                    }
                    AppLog.log("GoogleGameManager addMessageListener sms gi\u00e0 ricevuto: " + message);
                    return;
                }
                // A missing or non-string value goes to handleMissingMessage instead of being
                // dispatched.
                handleMissingMessage();
                return;
            }
            AppLog.log("GoogleGameManager addMessageListener 2: " + CardGameManager.getInstance().isGameOnline());
            AppLog.log("GoogleGameManager addMessageListener 4: RETURN");
        } catch (Exception e) {
        }
    }

    public Uri getUriPhotoUser() {
        AppLog.log("GoogleGameManager getUriPhotoUser uriPhotoUserPlayer: " + photoUri);
        // Same lazy load as the user name. The result can still be null.
        if (photoUri == null) {
            loadUserInfo("getUriPhotoUser");
        }
        return photoUri;
    }

    public void showLeaderboard() {
        if (isSignedIn()) {
            // The pending code is cleared before the request, so a failed request does not re-run
            // after a later sign-in.
            currentPlayerIndex = -1;
            fi.a(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2())).getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener() {
                        public void openLeaderboards(Intent intent) {
                            AppLog.log("GoogleGameManager showLeaderboard onSuccess");
                            if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null) {
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).hidePopup(54);
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).hidePopup(55);
                            }
                            // Uses request code 9004, the code finishLeaderboardActivity closes.
                            GoogleGameManager.getActivity3(GoogleGameManager.this).startActivityForResult(intent, 9004);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            openLeaderboards((Intent) result);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppLog.log("GoogleGameManager showLeaderboard onFailure");
                            if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null) {
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).showPopup(55);
                            }
                        }
                    });
        } else {
            // Records pending action 0 so checkLeaderboardAction can reopen the leaderboards after
            // sign-in succeeds.
            currentPlayerIndex = 0;
            signIn(false);
        }
    }

    public void checkMultiplayer(boolean b) {
        AppLog.log("GoogleGameManager checkMultiplayer userFirebase != null? " + (this.firebaseUser != null));
        if (isSignedIn3()) {
            if (getActivity2() != null) {
                getActivity2().showTablesDialog(b);
            }
        } else {
            // The sign-in check here is isSignedIn3, not isSignedIn. Codes 2 and 3 reach
            // checkMultiplayerAction after sign-in.
            currentPlayerIndex = b ? 2 : 3;
            this.signIn(false);
        }

    }

    public int getGameMode() {
        return gameMode;
    }

    public void showUserProfile() {
        try {
            if (isSignedIn()) {
                if (getActivity2() != null) {
                    getActivity2().showPopup(10);
                }
            } else {
                AppLog.log("GoogleGameManager showProfiloUtente isSignedIn(): false");
                // Pending action 5 lets checkProfileAction show the profile popup after sign-in.
                currentPlayerIndex = 5;
                signIn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // First word of the name, capitalized, at most 15 characters
    public final String getNameUser(String name) {
        try {
            // Null or blank names are returned unchanged.
            if (name != null && !name.trim().equals("")) {
                String[] words = name.split(" ");
                if (words != null && words.length > 0) {
                    // After split(" ") the first word has no spaces left, so the long-name branch
                    // just cuts it to 15 characters. Examples: "mARIO rossi" becomes "Mario", and
                    // a 20-letter single name keeps its first 15 letters.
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

    public String getVariantModeMultiplayerGameString() {
        try {
            // A null activity field is filled from getActivity2 and kept for later calls.
            if (activity == null && (activity = getActivity2()) == null) {
                return "";
            }
            String string;
            // An unknown mode yields an empty string, as does a missing activity.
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
}
