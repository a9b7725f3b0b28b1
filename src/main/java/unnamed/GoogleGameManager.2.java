package unnamed;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.SettingsActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Holds the state of one online match: the database references and the listeners attached to them,
 * the two-seat participants array, per-round score counters, and the signed-in user's profile
 * values.
 */
public class GoogleGameManager {
    public DbReference matchGameReference;
    public DbReference messageGameReference;
    public DbValueListener messageValueEventListener;
    public DbValueListener infoValueEventListener;
    public DbValueListener gameValueEventListener;
    public DbValueListener invitedPlayersValueEventListener;
    public DbValueListener readyToPlayValueEventListener;
    public DbValueListener roomValueEventListener;
    public DbValueListener statusValueEventListener;
    public DbValueListener presenceValueEventListener;
    public DbValueListener playersValueEventListener;
    public MainActivity mainActivity;
    public DbValueListener player1ValueEventListener;
    public DbValueListener player2ValueEventListener;
    public DbValueListener player1BisValueEventListener;
    public DbValueListener player2BisValueEventListener;
    public Uri photoUri;
    public RoomState signInHelper = null;
    public GoogleSignInAccount account = null;
    public String lastReceivedMessage = null;
    public String userId = null;
    public byte[] payload = null;
    public int gameStage = 0;
    // Number of online players
    public byte playerState = 2;
    /**
     * A blank value makes setInfoUser request the current player again.
     */
    public String idGameMultiplayer = "";
    public String displayNameUser = "";
    public String infoGameMultiplayer = "";
    public String displayName = "";
    public int currentPlayerIndex = -1;
    public String lastMessage = "";
    public int currentTurn = 1;
    // Participants of the match
    public Participant[] players = new Participant[2];
    public Participant currentParticipant = null;
    /**
     * Records whether the last cancel was started on this device.
     */
    public boolean cancelDirect = false;
    public boolean isGameStarted = false;
    public boolean active = false;
    // IDs of the players invited to the match
    public HashSet invitedIds = new HashSet<>();
    public boolean isBusy = false;
    public final int maxPlayers;
    public FirebaseUser firebaseUser;
    public GameConfig authClient;
    public DbReference classicaMatchmakerRef;
    public DbReference classicaNrMatchmakerRef;
    public DbReference assoMatchmakerRef;
    public DbReference assoNrMatchmakerRef;
    public DbReference sbarazzinoNrMatchmakerRef;
    public DbReference defaultMatchmakerRef;
    public DbReference lobbyReference;
    /**
     * Set by cancelGame and read by listeners and transactions so they stop acting on a match
     * being torn down.
     */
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
    public int connectedPlayersValue;
    /**
     * Written by the invited-players listener; -1 after that listener is detached.
     */
    public int invitedPlayersValue;
    public boolean gameStarted;
    public boolean hasPendingMove;
    public boolean rolesAssigned;
    public boolean isCancelled;
    public String pendingName;
    public int invitationIndex;
    public List availableTables;
    public final String contentType;
    public final String inviteTopic;

    /**
     * Each call builds a new listener. cancelGame detaches only the instance stored in
     * invitedPlayersValueEventListener, so the returned object must be kept there to be removable.
     */
    public final DbValueListener getInvitedPlayersValueEventListener() {
        return new DbValueListener() {
            @Override
            public void onCancelled(DbError databaseError) {}

            @Override
            public void onDataChange(DbSnapshot dataSnapshot) {
                try {
                    AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    // Once the game is being removed, late snapshots are ignored, so they cannot
                    // reopen dialogs or seed the room.
                    if (GoogleGameManager.isRemoveGameFlag(GoogleGameManager.this)) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        Object value = dataSnapshot.getValue(Integer.class);
                        int index = 0;
                        // A missing value is ignored while more than one seat is filled. With at
                        // most one seat filled, it falls through and counts as 0 invited.
                        if (value == null) {
                            int counter = 0;
                            for (int i = 0; i < GoogleGameManager.getPlayers(GoogleGameManager.this).length; i++) {
                                if (GoogleGameManager.getPlayers(GoogleGameManager.this)[i] != null) {
                                    counter++;
                                }
                            }
                            if (counter > 1) {
                                return;
                            }
                        }
                        GoogleGameManager.setInvitedPlayersValue(GoogleGameManager.this,
                                dataSnapshot.getValue(Integer.class) == null ? 0
                                        : ((Integer) dataSnapshot.getValue(Integer.class)).intValue());
                        AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this));
                        // With 0 or 1 invited there is no opponent. If it is not this user's turn
                        // and a game dialog is showing, that dialog is replaced by dialog 7. The
                        // last message and the turn flag are cleared either way.
                        if (GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this) <= 1) {
                            if (!GoogleGameManager.isMyTurn(GoogleGameManager.this)
                                    && GoogleGameManager.getMainActivity(GoogleGameManager.this).isGameDialogShowing()) {
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).closeGameDialog();
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).showGameDialog(7);
                            }
                            GoogleGameManager.setLastMessage(GoogleGameManager.this, "");
                            GoogleGameManager.setMyTurn(GoogleGameManager.this, false);
                        } else {
                            int counterOnline = 0;
                            for (; index < GoogleGameManager.getPlayers(GoogleGameManager.this).length; index++) {
                                if (GoogleGameManager.getPlayers(GoogleGameManager.this)[index] != null) {
                                    counterOnline++;
                                }
                            }
                            AppLog.debug("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                            // The room is seeded only once the filled seats reach the invited
                            // count. For example, invited 2 with both seats filled seeds; invited
                            // 2 with one seat filled waits. This check runs again on every later
                            // change, so managerSeedRoom can be called more than once while the
                            // condition holds.
                            if (GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this) <= counterOnline) {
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
     * The abort-send timer is stopped before any check, so it stops even when the message is then
     * dropped. Null or empty messages, a removed game, a missing message reference, an unstarted
     * game or a non-multiplayer game mean nothing is written.
     */
    public void sendMessage(String message) {
        if (getActivity() != null && getActivity().getApplication() != null) {
            ((CustomApplication) getActivity().getApplication()).stopAbortSendMessageTimer();
        }
        if (message != null && !message.equals("") && !removeGame) {
            AppLog.debug("GoogleGameManager sendMessagePlayer message: " + message);
            AppLog.debug("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastReceivedMessage);
            AppLog.debug("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (messageGameReference != null));
            AppLog.debug("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStarted);
            AppLog.debug("GoogleGameManager sendMessagePlayer isMultiplayer: " + CardGameManager.getInstance().isMultiplayer());
            try {
                if (messageGameReference != null && !removeGame && gameStarted && CardGameManager.getInstance().isMultiplayer()) {
                    messageGameReference.runTransaction(new ProtocolOutcome.ProtocolHandler() {
                        @Override
                        public ProtocolOutcome.ProtocolResult process(MutableValue data) {
                            AppLog.debug("GoogleGameManager sendMessagePlayer mutableData: " + data);
                            // This is checked again here because the transaction body can run
                            // after cancelGame has already set the flag.
                            if (GoogleGameManager.isRemoveGameFlag(GoogleGameManager.this)) {
                                return ProtocolOutcome.empty();
                            }
                            // The value is overwritten only when the node already holds a string.
                            // An empty node aborts the transaction with an empty outcome, and if
                            // the device is online a retry is requested instead.
                            if (data != null && data.getValue(String.class) != null) {
                                data.setValue(message);
                                return ProtocolOutcome.fromMessage(data);
                            }
                            if (ConnectionChecker.isConnected()) {
                                GoogleGameManager.retrySendMessage(GoogleGameManager.this, message);
                            }
                            return ProtocolOutcome.empty();
                        }

                        @Override
                        public void send(DbError databaseError, boolean committed, DbSnapshot dataSnapshot) {
                            AppLog.debug("GoogleGameManager sendMessagePlayer onComplete commit: " + committed);
                            AppLog.debug("GoogleGameManager sendMessagePlayer onComplete message: " + message);
                            // On commit, the pending message is set to empty and the match count
                            // to 0. The current participant is filled in from table position 1 if
                            // it is still unset, and its status becomes the sent message.
                            if (committed) {
                                GoogleGameManager.setPendingMessage(GoogleGameManager.this, "");
                                GoogleGameManager.setMatchCount(GoogleGameManager.this, 0);
                                if (GoogleGameManager.getCurrentParticipant(GoogleGameManager.this) == null) {
                                    GoogleGameManager manager = GoogleGameManager.this;
                                    GoogleGameManager.setCurrentParticipant(manager, manager.getPlayerByTablePosition((byte) 1));
                                }
                                if (GoogleGameManager.getCurrentParticipant(GoogleGameManager.this) != null) {
                                    GoogleGameManager.getCurrentParticipant(GoogleGameManager.this).setStatus(message);
                                }
                            } else {
                                GoogleGameManager.isRemoveGameFlag(GoogleGameManager.this);
                                GoogleGameManager.retrySendMessage(GoogleGameManager.this, message);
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
     * Zeroes the per-match scores and pending flags and resets master position and rematch. The
     * players array, the listeners and removeGame are left as they are.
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
        clearPendingRoomId();
        payload = null;
        gameStage = 0;
        lastMessage = "";
    }

    /**
     * Returns the level of the participant at table position 0, or -1 when that seat is empty.
     */
    public int getOpponentLevel() {
        Participant participantMultiplayer = getPlayerByTablePosition((byte) 0);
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
     * This posts the JSON message to the FCM HTTP v1 send endpoint. The request is queued only
     * when an activity and its request queue exist; otherwise it is dropped without a log of the
     * drop. All failures end in logs only, with no retry.
     */
    public final void sendNotification(JSONObject notification, String caller) {
        try {
            AppLog.debug("GoogleGameManager sendNotification notification: " + notification);
            AppLog.debug("GoogleGameManager sendNotification chiamante: " + caller);
            JsonPostRequest request = new JsonPostRequest("https://fcm.googleapis.com/v1/projects/your-project-id/messages:send", notification,
                    new ResponseCallbacks.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppLog.debug("GoogleGameManager sendNotification onResponse: " + response.toString());
                }
            }, new ResponseCallbacks.FailureListener() {
                @Override
                public void onErrorResponse(RequestError error) {
                    AppLog.debug("GoogleGameManager sendNotification onErrorResponse: " + error.toString());
                    HttpResult networkResponse = error.networkResponse;
                    // Errors without an HTTP response, such as timeouts or no connection, stop
                    // after the first log line.
                    if (networkResponse == null) {
                        return;
                    }
                    String.valueOf(networkResponse.statusCode);
                    String body = "";
                    try {
                        // Every Java platform must support UTF-8, so this catch is not reached and
                        // body is the decoded error payload.
                        body = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                    AppLog.debug("GoogleGameManager sendNotification onErrorResponse body: " + body);
                }
            }) {
                @Override
                public Map getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    try {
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
            if (getActivity() != null && RequestQueueProvider.get(getActivity()) != null) {
                RequestQueueProvider.get(getActivity()).add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Roles are assigned only when the user's own participant is found and at least two seats are
     * filled. Otherwise roles are marked unassigned and deleteMe(true) is called. With two
     * required players, the user gets role 1 and the next seat role 0. For any other count, every
     * visited participant gets role 2.
     */
    public final void assignRoles() {
        AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray.length: " + players.length);
        int idUserParticipant = -1;
        int playersCount = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + i);
                if (players[i].getId().equals(getUserParticipantId())) {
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
                    participant.setRole(role);
                    // The name of the participant with role 0 is kept as the pending name, but
                    // only when it is non-blank.
                    if (players[index].getRole() == 0 && players[index].getPlayerName() != null
                            && !players[index].getPlayerName().equals("")) {
                        setPendingName(players[index].getPlayerName());
                    }
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + index);
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray idParticipant: "
                            + players[index].getParticipantId());
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray positionGameTable: "
                            + PlayerPosition.getName((byte) players[index].getRole()));
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray image: "
                            + players[index].getPhotoUri());
                    AppLog.debug("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: "
                            + players[index].isOnline());
                }
                // The index wraps at requiredPlayers. For example, with the user in slot 1 and two
                // required: i=0 visits slot 1 (role 1), the index becomes 2 and wraps to 0, and
                // i=1 visits slot 0 (role 0).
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
                        + players[i].getParticipantId() + " room: " + players[i].getIndex() + " role: "
                        + PlayerPosition.getName((byte) players[i].getRole()));
            }
        }
    }

    /**
     * Modes 1 to 5 each have their own matchmaker reference. Any other value, including 0, uses
     * the default one.
     */
    public DbReference selectGameRef() {
        int mode = getGameMode();

        if (mode == 1) {
            return classicaMatchmakerRef;
        } else if (mode == 2) {
            return classicaNrMatchmakerRef;
        } else if (mode == 3) {
            return assoMatchmakerRef;
        } else if (mode == 4) {
            return assoNrMatchmakerRef;
        } else if (mode == 5) {
            return sbarazzinoNrMatchmakerRef;
        }
        return defaultMatchmakerRef;
    }

    /**
     * Each profile value that is still blank (idGameMultiplayer, displayNameUser, displayName,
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
            String playerId = idGameMultiplayer;
            if (playerId == null || playerId.trim().equals("")) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    PlayGamesPlayersClient gamesClient = PlayGamesClients.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.u1() != null) {
                                    GoogleGameManager.setPlayerName(GoogleGameManager.this, player.u1());
                                    // onPlayerIdLoaded is skipped while isLoadToSnapshot() is
                                    // true, but the name is still stored.
                                    if (!AnalyticsTracker.getInstance().isLoadToSnapshot()) {
                                        GoogleGameManager.onPlayerIdLoaded(GoogleGameManager.this);
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser idWhoMasterSlave: "
                                            + GoogleGameManager.getPlayerName(GoogleGameManager.this));
                                    AppLog.debug("GoogleGameManager setInfoUser isLoadToSnapshotBool: "
                                            + AnalyticsTracker.getInstance().isLoadToSnapshot());
                                }
                            }
                        });
                    }
                }
            }
            AppLog.debug("GoogleGameManager setInfoUser 1 idWhoMasterSlave: " + idGameMultiplayer);
            AppLog.debug("GoogleGameManager setInfoUser 2 idWhoMasterSlave: " + idGameMultiplayer);
            String nameUser = displayNameUser;
            if (nameUser == null || nameUser.trim().equals("")) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    AppLog.debug("GoogleGameManager setInfoUser nameUserPlayer googleSignInAccount isExpired? "
                            + googleSignInAccount.isExpired());
                    PlayGamesPlayersClient gamesClient = PlayGamesClients.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                // The value passed to setOpponentName is set to "..." first. A
                                // null player or a blank zzf() therefore leaves "..." in place
                                // rather than an empty name.
                                GoogleGameManager.setOpponentName(GoogleGameManager.this, "...");
                                if (player != null) {
                                    if (player.zzf() != null && !player.zzf().trim().equals("")) {
                                        GoogleGameManager manager = GoogleGameManager.this;
                                        GoogleGameManager.setOpponentName(manager,
                                                GoogleGameManager.formatUserNameOf(manager, player.zzf().trim()));
                                    }
                                    if (GoogleGameManager.getActivityInstance(GoogleGameManager.this) != null) {
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this)
                                                .setVisibilityNameUser(GoogleGameManager.getOpponentName(GoogleGameManager.this));
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this).refreshUserProfileDialog();
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this).notifyBottomBanner();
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
                    PlayGamesPlayersClient gamesClient = PlayGamesClients.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.b() != null && !player.b().trim().equals("")) {
                                    GoogleGameManager.setOpponentId(GoogleGameManager.this, player.b().trim());
                                    // The online presence update is sent only when notifications
                                    // are enabled in settings.
                                    if (SettingsActivity.isNotificationEnabled()) {
                                        GoogleGameManager.this.updateUserOnline("setInfoUser");
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser displayNameUserPlayer? "
                                            + GoogleGameManager.getOpponentId(GoogleGameManager.this));
                                    GoogleGameManager.onDisplayNameLoaded(GoogleGameManager.this);
                                    if (GoogleGameManager.getActivityInstance(GoogleGameManager.this) != null) {
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this).refreshUserProfileDialog();
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this).notifyBottomBanner();
                                    }
                                }
                            }
                        });
                    }
                }
            }
            if (photoUri == null) {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null) {
                    PlayGamesPlayersClient gamesClient = PlayGamesClients.getPlayersClient(getActivity(), googleSignInAccount);
                    if (gamesClient != null) {
                        gamesClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                if (player != null && player.a() != null) {
                                    GoogleGameManager.setPhotoUri(GoogleGameManager.this, player.a());
                                    if (GoogleGameManager.getActivityInstance(GoogleGameManager.this) != null) {
                                        GoogleGameManager.getActivityInstance(GoogleGameManager.this)
                                                .setVisibilityPhotoUser(GoogleGameManager.getPhotoUri(GoogleGameManager.this));
                                    }
                                    AppLog.debug("GoogleGameManager setInfoUser uriPhotoUserPlayer: "
                                            + GoogleGameManager.getPhotoUri(GoogleGameManager.this));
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
     * Guarded by removeGame, so only the first call tears anything down and later calls return at
     * once. The flag is set before any listener is detached, so callbacks and transactions still
     * in flight see it and stop. Neither this method nor resetGameState clears removeGame, so it
     * has to be reset elsewhere before a new match can send or receive messages.
     */
    public synchronized void cancelGame(boolean direct) {
        try {
            AppLog.debug("GoogleGameManager cancelGame direct: " + direct);
            AppLog.debug("GoogleGameManager cancelGame removeGameBoolean: " + removeGame);
            if (removeGame) {
                return;
            }
            removeGame = true;
            // The presence update runs only for a cancel started on this device, and only while
            // the activity is not closing.
            if (getActivity() != null && !getActivity().isClosing() && SettingsActivity.isNotificationEnabled() && direct) {
                updateUserOnline("cancelGame");
            }
            // Count the other participants that are still online
            playerState = 0;
            for (byte i = 0; players != null && i < players.length; i++) {
                Participant participant = players[i];
                if (participant != null && participant.isOnline() && !players[i].getId().equals(getUserParticipantId())) {
                    playerState++;
                }
            }
            this.mainActivity = getActivity();
            AppLog.debug("GoogleGameManager cancelGame mainActivity != null: " + (this.mainActivity != null));
            MainActivity mainActivity = this.mainActivity;
            if (mainActivity != null) {
                mainActivity.dismissGameDialog(37);
            }
            AppLog.debug("GoogleGameManager cancelGame messageGameReference != null: " + (messageGameReference != null));
            AppLog.debug("GoogleGameManager cancelGame messageValueEventListener != null: " + (messageValueEventListener != null));
            // The message reference is released only together with its listener. If the listener
            // is null, the reference stays set.
            if (messageGameReference != null && messageValueEventListener != null) {
                messageGameReference.removeEventListener(messageValueEventListener);
                messageGameReference = null;
            }
            AppLog.debug("GoogleGameManager cancelGame matchGameReference != null: " + (matchGameReference != null));
            // Each listener is removed from the same child path it is attached to, then set to
            // null, so a second teardown skips it.
            if (matchGameReference != null) {
                AppLog.debug("GoogleGameManager cancelGame infoValueEventListener != null: " + (infoValueEventListener != null));
                if (infoValueEventListener != null) {
                    matchGameReference.child("info").removeEventListener(infoValueEventListener);
                    infoValueEventListener = null;
                }
                AppLog.debug("GoogleGameManager cancelGame gameValueEventListener != null: " + (gameValueEventListener != null));
                if (gameValueEventListener != null) {
                    matchGameReference.removeEventListener(gameValueEventListener);
                    gameValueEventListener = null;
                }
                if (invitedPlayersValueEventListener != null) {
                    // -1 marks that the invited-players listener has been detached, which sets it
                    // apart from a real count of 0.
                    invitedPlayersValue = -1;
                    matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayersValueEventListener);
                    invitedPlayersValueEventListener = null;
                }
                if (readyToPlayValueEventListener != null) {
                    matchGameReference.child("readyToPlay").removeEventListener(readyToPlayValueEventListener);
                    readyToPlayValueEventListener = null;
                }
                if (player1ValueEventListener != null) {
                    matchGameReference.child("player1").removeEventListener(player1ValueEventListener);
                    player1ValueEventListener = null;
                }
                if (player2ValueEventListener != null) {
                    matchGameReference.child("player2").removeEventListener(player2ValueEventListener);
                    player2ValueEventListener = null;
                }
                if (player1BisValueEventListener != null) {
                    matchGameReference.child("player1Bis").removeEventListener(player1BisValueEventListener);
                    player1BisValueEventListener = null;
                }
                if (player2BisValueEventListener != null) {
                    matchGameReference.child("player2Bis").removeEventListener(player2BisValueEventListener);
                    player2BisValueEventListener = null;
                }
            }
            if (gameStarted && direct && playerState > 1) {
                for (int i = 0; players != null && i < players.length; i++) {
                    Participant participant = players[i];
                    if (participant != null && participant.getRole() == 1) {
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
            // Per-match counters and the shared game state are reset before the timers are stopped
            // and the views are cleared.
            resetGameState();
            CardGameManager.getInstance().getStateGame().reset();
            cancelDirect = direct;
            if (getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).stopAllTimers(direct);
                if (CardGameManager.getInstance().getStateGame().isGameOver()) {
                    ((CustomApplication) getActivity().getApplication()).onMatchFinished();
                }
            }
            getActivity().resetGameView();
            getActivity().clearTable();
            getActivity().onGameCancelled(direct);
            AppLog.debug("GoogleGameManager cancelGame isPartitaFinita: " + CardGameManager.getInstance().getStateGame().isGameOver());
            // A cancel not started on this device returns to the main menu and, below, reports
            // every participant still online as having left.
            if (!direct && getActivity() != null) {
                getActivity().showMainMenu();
            }
            lastReceivedMessage = null;
            clearPendingRoomId();
            payload = null;
            gameStage = 0;
            if (!direct) {
                // The current participant is cleared only on this path; a direct cancel keeps it.
                currentParticipant = null;
                for (byte i = 0; i < players.length; i++) {
                    Participant participant = players[i];
                    if (participant != null && participant.isOnline()) {
                        // The Runnable runs later on the UI thread, so it captures this
                        // participant. The trimmed name is shown, or the id when the name is
                        // blank.
                        Participant onlineParticipant = players[i];
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GoogleGameManager.getActivityInstance(GoogleGameManager.this).notifyPlayerLeft(
                                            onlineParticipant.getPlayerName() != null && !onlineParticipant.getPlayerName().trim().equals("")
                                                    ? onlineParticipant.getPlayerName().trim()
                                                    : onlineParticipant.getId(),
                                            onlineParticipant.getRole());
                                }
                            });
                        }
                    }
                }
            }
            CardGameManager.getInstance().resetMasterPosition();
            CardGameManager.getInstance().setRematch(false);
        } catch (Exception e) {
            Log.e("ScopaConAccuso", "GoogleGameManager cancelGame Exception");
        }
    }

    /**
     * Until the multiplayer start flag is true, this uses the localized team name, or "Android"
     * when no activity is current. After that flag is set, it uses infoGameMultiplayer.
     */
    public String getTeamName() {
        return formatUserName(!CardGameManager.getInstance().getStateGame().getBoolean("inizio_partita_multiplayer").booleanValue()
                ? CustomApplication.getCurrentActivity() != null
                        ? CustomApplication.getCurrentActivity().getResources().getString(it.dt.scopaconaccuso.ui.R.string.android_team_name)
                        : "Android"
                : infoGameMultiplayer);
    }
}
