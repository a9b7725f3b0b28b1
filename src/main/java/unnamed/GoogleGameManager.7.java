package unnamed;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.scopaconaccuso.ui.CustomApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Multiplayer session state. hasPendingMove and isCancelled are one-shot guards that these methods
 * set but never clear.
 */
public class GoogleGameManager {
    public byte playerState = 2;
    public RoomState signInHelper = null;
    public Uri photoUri;
    public GoogleSignInAccount account = null;
    public String userId = null;
    public String gameId = null;

    public FirebaseUser firebaseUser;
    public DatabaseReference gamesReference;

    public DatabaseReference participantsRef;


    public List displayNamePlayersInvited;
    public Random random;
    public int gameStage = 0;
    public String idGameMultiplayerString;
    public int currentPlayerIndex = -1;

    public DatabaseReference database;

    public MatchMaker invitation;
    public MatchMaker turnListener;
    public MatchMaker infoListener2;
    public MatchMaker matchListenerD;
    public GameConfig authClient;


    /**
     * Two seats. Every loop walks players.length, and deleteParticipant's online count comes from
     * these slots.
     */
    public Participant[] players = new Participant[2];
    public Participant currentParticipant = null;

    public int invitationIndex;
    public boolean active = false;
    public boolean hasPendingMove;
    public boolean gameStarted;
    public boolean isCancelled;
    public boolean isBusy2 = false;
    public String idGameMultiplayer = "";
    public int bonusPoints;
    public int abortReadTimeRoomCounter;
    public boolean removeGame;
    public int pendingCount;
    public int abortScopaAssoCounter;
    public int abortSbarazzinoTavoloCounter;
    public int abortSbarazzinoNRCounter;
    public boolean hasPendingUpdate;
    public boolean isBusy;

    public final void loadSfidantiSnapshot() {
        // This catch covers only setting up the calls; the callbacks run later and handle their
        // own errors.
        try {
            if (getMainActivity() == null) {
                return;
            }

            if (GoogleSignIn.getLastSignedInAccount(getMainActivity()) == null) {
                return;
            }

            // Each early return leaves loadSfidanti uncalled, so existing data stays as it was.
            SnapshotStoreClient snapshotsClient = PlayGamesClients.getSnapshotsClient(getMainActivity(), GoogleSignIn.getLastSignedInAccount(getMainActivity()));

            if (snapshotsClient == null) {
                return;
            }

            Task<SnapshotStoreClient.OpenResult> task = snapshotsClient.open("sfidanti", true, 3);

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    AppLog.log("GoogleGameManager loadSfidantiSnapshot onFailure");

                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", exception);
                }
            });

            // getResult() on a failed open throws, which fails the continuation, so the success
            // listener never runs. That failure is only logged by the listener above.
            task.continueWith(new Continuation<SnapshotStoreClient.OpenResult, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotStoreClient.OpenResult> task) {
                    if (task == null) {
                        return null;
                    }

                    if (task.getResult() == null) {
                        return null;
                    }

                    SnapshotStoreClient.OpenResult snapshotMetadata = task.getResult();
                    Snapshot snapshot = (Snapshot) snapshotMetadata.getData();

                    if (snapshot == null) {
                        return null;
                    }

                    // A read error returns null, which the success listener turns into an empty
                    // string.
                    try {
                        return snapshot.getSnapshotContents().readFully();
                    } catch (IOException exception) {
                        Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", exception);

                        AppLog.log("GoogleGameManager loadSfidantiSnapshot continueWith null");
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    try {
                        String string = "";
                        AppLog.log("GoogleGameManager loadSfidantiSnapshot bytes: " + bytes);

                        // Null or empty contents reach loadSfidanti as "". Bytes are decoded with
                        // the platform default charset.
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

    public final void abortReadTimeRoom() {
        AppLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: " + this.removeGame);
        AppLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: " + this.abortReadTimeRoomCounter);

        this.abortReadTimeRoomCounter++;

        // The tenth call resets the counter and deletes the room; the nine before it each restart
        // the timer. Unlike the sibling methods, removeGame is only logged here.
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
        String result = participants;

        if (participants != null) {
            String emptyResult = "";

            if (!participants.equals("") && displayNameParticipant != null && !displayNameParticipant.equals("")) {
                AppLog.log("GoogleGameManager deleteParticipant devoEffettuareIlNextCardBool: " + devoEffettuareIlNextCardBool);
                AppLog.log("GoogleGameManager deleteParticipant participants: " + participants);
                AppLog.log("GoogleGameManager deleteParticipant gameStartBoolean: " + this.gameStarted);
                AppLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);

                // Presence is a substring test on the raw string, so a name that only appears
                // inside another entry still counts. If the name is absent, a started game gets
                // the string back unchanged, and an unstarted one falls through to an empty
                // result.
                if (participants.indexOf(displayNameParticipant) != -1) {
                    if (this.gameStarted) {
                        String[] splitString = participants.split("_scopaconaccuso_");

                        AppLog.log("GoogleGameManager deleteParticipant splitString.length: " + splitString.length);

                        for (String token : splitString) {
                            AppLog.log("GoogleGameManager deleteParticipant token: " + token);

                            // Fields are taken by position after splitting on "_". Index 1 is the
                            // display name and index 2 the online flag only when the nickname has
                            // no underscore. Entries with fewer than three parts are skipped.
                            String[] splitSingleParticipantString = token.split(Pattern.quote("_"));

                            if (splitSingleParticipantString.length >= 3) {
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                                AppLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                                // Offline entries, whose third field is "0" as written by the
                                // rebuild below, go to removeParticipant before the string is
                                // rebuilt.
                                if (splitSingleParticipantString[2].equals("0")) {
                                    removeParticipant(splitSingleParticipantString[1]);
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
                                    removeParticipant(this.players[index].getDisplayName());
                                }
                            }
                        }

                        // Position 1 is the local seat here and in managerRcWaitingRoom. The
                        // string is only rebuilt while the local player is online; otherwise the
                        // game ends and the input string comes back untouched.
                        Participant meParticipant = getParticipantByPosition((byte) 1);

                        if (meParticipant != null && meParticipant.isOnline()) {
                            String transformed = "";
                            int counterOnline = 0;

                            for (int index = 0; index < this.players.length; index++) {
                                Participant participant = this.players[index];

                                if (participant != null && participant.getDisplayName() != null && !this.players[index].getDisplayName().equals("")) {
                                    AppLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + this.players[index].getDisplayName());
                                    AppLog.log("GoogleGameManager deleteParticipant participant isOnline: " + this.players[index].isOnline());

                                    if (this.players[index].getDisplayName().equals(displayNameParticipant)) {
                                        // The notice is shown only for a remote seat that was
                                        // still online. Because the flag is cleared just below, a
                                        // second removal of the same player shows nothing.
                                        if (getMainActivity() != null && this.players[index].getTablePosition() != 1 && this.players[index].isOnline()) {
                                            final Participant leavingParticipant = this.players[index];

                                            if (getMainActivity() != null) {
                                                // The participant is captured in a final local so
                                                // the Runnable, which runs later on the UI thread,
                                                // sees this object and not whatever the slot holds
                                                // then.
                                                getMainActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        GoogleGameManager.accessMainActivity(GoogleGameManager.this)
                                                                .showPlayerLeft(leavingParticipant.getNickname() != null && !leavingParticipant.getNickname().trim().equals("")
                                                                ? leavingParticipant.getNickname().trim() : leavingParticipant.getDisplayName(), leavingParticipant.getTablePosition());
                                                    }
                                                });
                                            }
                                        }

                                        this.players[index].setOnline(false);
                                    }

                                    if (!transformed.equals("")) {
                                        transformed = transformed + "_scopaconaccuso_";
                                    }

                                    // Rebuilt entries keep the "nickname_displayName_online"
                                    // layout with 1 or 0, and a null nickname is written as
                                    // "null". Example: seats d1 (local) and d2 both online, d2
                                    // leaving, gives "n1_d1_1_scopaconaccuso_n2_d2_0" with
                                    // counterOnline 1.
                                    transformed = transformed + this.players[index].getNickname() + "_" + this.players[index].getDisplayName() + "_" + (this.players[index].isOnline() ? 1 : 0);

                                    if (this.players[index].isOnline()) {
                                        counterOnline++;
                                    }
                                } else {
                                    AppLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                                }
                            }

                            AppLog.log("GoogleGameManager deleteParticipant counterOnline: " + counterOnline);
                            AppLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);
                            AppLog.log("GoogleGameManager deleteParticipant getDisplayNameUserPlayer(): " + getDisplayNameUserPlayer());

                            // With two seats, the other player leaving always drops counterOnline
                            // to 1, so the game ends. It also ends whenever the name removed is
                            // the local user's own.
                            if (displayNameParticipant.equals(getDisplayNameUserPlayer()) || counterOnline <= 1) {
                                endMultiplayerGame(devoEffettuareIlNextCardBool);
                            }

                            AppLog.log("GoogleGameManager deleteParticipant result: " + transformed);

                            // One online player or fewer yields an empty string, which
                            // deleteParticipantInInfo takes as the signal to remove the game.
                            return counterOnline > 1 ? transformed : emptyResult;
                        }

                        endMultiplayerGame(false);

                        return participants;
                    }

                    if (participants.indexOf("_scopaconaccuso_") >= 0) {
                        List list = new ArrayList<>();
                        String[] splitString = participants.split("_scopaconaccuso_");
                        String transformed = "";

                        for (String token : splitString) {
                            // Before the game starts, matching is a substring test on the whole
                            // entry, so every entry containing the name anywhere is dropped.
                            if (!token.contains(displayNameParticipant)) {
                                if (!transformed.equals("")) {
                                    transformed = transformed + "_scopaconaccuso_";
                                }

                                list.add(token);
                                transformed = transformed + token;
                            }
                        }

                        // Once the lobby is down to one entry, the room-close timeout is stopped.
                        if (!this.gameStarted && list.size() == 1 && getMainActivity() != null && getMainActivity().getApplication() != null) {
                            CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
                            customApplication.stopCloseRoomForTimeoutTimer("deleteParticipant");
                        }

                        AppLog.log("GoogleGameManager deleteParticipant lista: " + list);

                        return transformed;
                    }

                    new ArrayList<>();

                    // Without a separator the string is a single entry, and since the name was
                    // found above, this always returns empty.
                    if (participants.contains(displayNameParticipant)) {
                        return "";
                    }

                    return participants;
                }

                // This is reached when the name is blank or not in the string. Before the game
                // starts, either case returns an empty result, which deleteParticipantInInfo
                // treats as nobody left.
                if (!this.gameStarted) {
                    result = "";
                }
            }
        }

        return result;
    }

    public final void loadStatisticheSnapshot() {
        try {
            if (getMainActivity() == null) {
                return;
            }

            if (GoogleSignIn.getLastSignedInAccount(getMainActivity()) == null) {
                return;
            }

            SnapshotStoreClient snapshotsClient = PlayGamesClients.getSnapshotsClient(getMainActivity(), GoogleSignIn.getLastSignedInAccount(getMainActivity()));

            Task<SnapshotStoreClient.OpenResult> task = snapshotsClient.open("statistics", true, 3);

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    AppLog.log("GoogleGameManager loadStatisticheSnapshot onFailure");

                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", exception);
                }
            });

            task.continueWith(new Continuation<SnapshotStoreClient.OpenResult, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotStoreClient.OpenResult> task) {
                    if (task == null) {
                        return null;
                    }

                    if (task.getResult() == null) {
                        return null;
                    }

                    SnapshotStoreClient.OpenResult snapshotMetadata = task.getResult();
                    Snapshot snapshot = (Snapshot) snapshotMetadata.getData();

                    if (snapshot == null) {
                        return null;
                    }

                    try {
                        return snapshot.getSnapshotContents().readFully();
                    } catch (IOException exception) {
                        Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", exception);

                        AppLog.log("GoogleGameManager loadStatisticheSnapshot continueWith null");
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    try {
                        AppLog.log("GoogleGameManager loadStatisticheSnapshot bytes: " + bytes);

                        String string = "";

                        // As in loadSfidantiSnapshot, null or empty contents reach loadStatistiche
                        // as an empty string.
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

    public final void abortSbarazzinoNRTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener counterAbortMessageListener: " + this.abortSbarazzinoNRCounter);
        AppLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        // Once removeGame is set, the counter stops and no timer restarts.
        if (this.removeGame) {
            return;
        }

        this.abortSbarazzinoNRCounter++;

        // The tenth call resets the counter and starts nothing, ending the retry chain. A missing
        // activity or application also ends it, after the counter has advanced.
        if (this.abortSbarazzinoNRCounter == 10) {
            this.abortSbarazzinoNRCounter = 0;
        } else {
            if (getMainActivity() == null) {
                return;
            }

            if (getMainActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
            customApplication.startAbortSbarazzinoNRTableTimer();
        }
    }

    /**
     * The participant-info timer is stopped first, even when the method returns early for an empty
     * id.
     */
    public void deleteParticipantInInfo(int position) {
        try {
            if (getMainActivity() != null && getMainActivity().getApplication() != null) {
                CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
                customApplication.stopParticipantInfoTimer();
            }

            AppLog.log("GoogleGameManager deleteParticipantInInfo idGameMultiplayerString: " + this.idGameMultiplayerString);

            // A null id throws here and ends in the catch at the bottom.
            if (this.idGameMultiplayerString.equals("")) {
                return;
            }

            final Participant participant = getParticipantByPosition((byte) position);

            if (participant != null && participant.getDisplayName() != null && !participant.getDisplayName().equals("")) {
                // Firebase may call doTransaction more than once when the stored value changes
                // underneath it. The node removal, the id reset, and any endMultiplayerGame or UI
                // notice inside deleteParticipant can therefore run repeatedly for one call.
                this.gamesReference.child(this.idGameMultiplayerString).child("info").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        AppLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                        // A missing info value aborts the transaction. onComplete then sees it as
                        // not committed and takes the retry path.
                        if (mutableData != null && mutableData.getValue(String.class) != null) {
                            // true is forwarded, so if this removal ends the game,
                            // endMultiplayerGame receives true.
                            String participants = GoogleGameManager.accessDeleteParticipant(GoogleGameManager.this, (String) mutableData.getValue(String.class), participant.getDisplayName(), true);

                            if (participants != null && !participants.equals("")) {
                                mutableData.setValue(participants);
                            } else {
                                // nobody is left: the whole game node goes
                                GoogleGameManager.accessRoomsReference(GoogleGameManager.this).child(GoogleGameManager.accessGameId(GoogleGameManager.this)).removeValue();
                                GoogleGameManager.accessSetGameId(GoogleGameManager.this, "");
                                GoogleGameManager.accessSetInGame(GoogleGameManager.this, false);
                            }

                            return Transaction.success(mutableData);
                        }

                        return Transaction.abort();
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        AppLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                        // Only a commit resets the info counter. An abort or error retries with
                        // the same position and 2, keyed by gameId rather than the
                        // idGameMultiplayerString used above.
                        if (committed) {
                            GoogleGameManager.accessSetInfoCounter(GoogleGameManager.this, 0);
                        } else {
                            GoogleGameManager manager = GoogleGameManager.this;
                            GoogleGameManager.accessRetryDeleteParticipantInInfo(manager, GoogleGameManager.accessGameId(manager), position, 2);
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
        // The method is synchronized, so incoming messages are applied one at a time; removeGame
        // makes every message a no-op.
        try {
            AppLog.log("GoogleGameManager managerProperty message: " + message);
            AppLog.log("GoogleGameManager managerProperty participantMultiplayer != null: " + (participantMultiplayer != null));

            if (message == null || message.trim().equals("") || this.removeGame) {
                return;
            }

            String info = message.trim();

            AppLog.log("GoogleGameManager managerProperty info: " + info);

            // Only the first '*' splits, so the value may itself contain '*'. A message without
            // '*' is ignored.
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
            AppLog.log("GoogleGameManager managerProperty isPartitaFinita: " + CardGameManager.getInstance().getStateGame().isPartitaFinita());

            if (value != null) {
                value = value.trim();
            }

            // Only property "b" with a non-empty value is acted on; any other property is logged
            // and dropped.
            if (propertyName.equals("b") && value != null && !value.trim().equals("")) {
                // The pending turn is cleared and gameId is replaced by userId before parsing, so
                // a malformed move still changes both.
                setTurnPending(false);

                this.gameId = this.userId;

                String[] values = value.trim().split(Pattern.quote(";"));

                if (values != null && values.length >= 4 && getMainActivity() != null) {
                    // Byte.parseByte throws on non-numeric text or values outside -128..127. The
                    // catch below logs without a stack trace and the move is lost. Example:
                    // "b*3;1;0;true" calls applyRemoteCapture(3, 1, 0, true), then updateGame;
                    // values past the fourth are ignored.
                    byte firstByte = Byte.parseByte(values[0]);
                    byte secondByte = Byte.parseByte(values[1]);
                    byte thirdByte = Byte.parseByte(values[2]);
                    // parseBoolean is true only for "true", ignoring case; any other text takes
                    // the discard path.
                    boolean flag = Boolean.parseBoolean(values[3]);

                    if (flag) {
                        CardGameManager.getInstance().applyRemoteCapture(firstByte, secondByte, thirdByte, flag);
                        CardGameManager.getInstance().updateGame(false, false);
                    } else {
                        // The first two values go in swapped order: "b*3;1;0;false" calls
                        // applyRemoteDiscard(1, 3, 0).
                        CardGameManager.getInstance().applyRemoteDiscard(secondByte, firstByte, thirdByte);
                    }

                    getMainActivity().refreshTable();
                }
            }
        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager managerProperty");
        }
    }

    public final void abortSbarazzinoTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener counterAbortMessageListener: " + this.abortSbarazzinoTavoloCounter);
        AppLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        if (this.removeGame) {
            return;
        }

        this.abortSbarazzinoTavoloCounter++;

        // Same ten-call limit and stop conditions as abortSbarazzinoNRTavoloDisponibileListener.
        if (this.abortSbarazzinoTavoloCounter == 10) {
            this.abortSbarazzinoTavoloCounter = 0;
        } else {
            if (getMainActivity() == null) {
                return;
            }

            if (getMainActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
            customApplication.startAbortSbarazzinoTableTimer();
        }
    }

    public final void resetFcm() {
        // Auto-init is already off when the subscription starts on the new thread.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);

        new Thread(() -> {
            subscribeToTopic();
        }).start();
    }

    public void managerRcWaitingRoom(boolean isRematch, boolean isHost) {
        try {
            AppLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + this.hasPendingMove);

            // One-shot guard, set before any work, so a second call returns even when the first
            // ended in deleteMe.
            if (this.hasPendingMove) {
                return;
            }

            this.hasPendingMove = true;
            this.gameStarted = true;

            AppLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + isRematch);

            // No seed can be made without random, so the room is dropped.
            if (this.random == null) {
                deleteMe(true);
                return;
            }

            // The seed is the decimal text of a long, for example "-4962768465676381896".
            CardGameManager.getInstance().setMultiplayerSeed("" + this.random.nextLong());

            AppLog.log("GoogleGameManager managerRcWiatingRoom seed: " + CardGameManager.getInstance().getStateGame().getStringProperty("seed_carte_multiplayer"));

            AppLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (this.currentParticipant != null));

            if (currentParticipant == null) {
                currentParticipant = getParticipantByPosition((byte) 1);
            }

            if (currentParticipant != null) {
                currentParticipant.setOnline(true);
            }

            AppLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + CardGameManager.getInstance().getStateGame().getByteProperty("posizione_master"));

            for (int index = 0; index < this.players.length; index++) {
                if (players[index] != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom index: " + index);
                    AppLog.log("GoogleGameManager managerRcWiatingRoom display name: " + players[index].getDisplayName());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom position table: " + PlayerPosition.describe((byte) players[index].getTablePosition()));
                    AppLog.log("GoogleGameManager managerRcWiatingRoom online: " + players[index].isOnline());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom seed: " + players[index].getSeed());
                    AppLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + players[index].getDealtCards());
                }
            }

            if (this.getMainActivity() != null && this.getMainActivity().getApplication() != null) {
                CustomApplication customApplication = (CustomApplication) this.getMainActivity().getApplication();

                // While isNextSmazzataActive is true, the method resumes and returns before the
                // host steps below, skipping updatePlayerInfo and the invitation cleanup.
                if (customApplication.isNextSmazzataActive()) {
                    if (getMainActivity() != null) {
                        getMainActivity().resumeNextSmazzata();
                    }

                    removeInvitationListener();

                    return;
                }
            }

            if (isHost) {
                updatePlayerInfo();

                removeInvitationListener();

                if (displayNamePlayersInvited != null && displayNamePlayersInvited.size() > 0) {
                    for (int index2 = 0; index2 < displayNamePlayersInvited.size(); index2++) {
                        AppLog.log("GoogleGameManager managerRcWaitingRoom players: " + (String) displayNamePlayersInvited.get(index2));

                        boolean isFound = false;

                        // Invited names that never took a seat get their notification deleted.
                        for (int index3 = 0; !isFound && index3 < this.players.length; index3++) {
                            if ((players[index3] != null)
                            && players[index3].getDisplayName().equals(displayNamePlayersInvited.get(index2))) {
                                isFound = true;
                            }
                        }

                        if (!isFound) {
                            deleteNotification((String) displayNamePlayersInvited.get(index2), this.idGameMultiplayerString, "");
                        }
                    }
                }
            }

            AppLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + PlayerPosition.describe(CardGameManager.getInstance().getStateGame().getByteProperty("giocatore_mazziere").byteValue()));

            // A relative position of 1 means the dealer is the local seat.
            boolean isDealer = PlayerPosition.toRelativePosition(CardGameManager.getInstance().getStateGame().getByteProperty("giocatore_mazziere").byteValue()) == 1;

            // A host starts the hand when its participant index equals posizione_master, and a
            // guest starts it when it is the dealer. Every other client calls giocaMultiplayer.
            if ((isHost && (currentParticipant != null)
                    && (currentParticipant.getIndex() == CardGameManager.getInstance().getStateGame().getByteProperty("posizione_master").intValue()))
                    || (!isHost && isDealer)) {
                if (getMainActivity() != null && getMainActivity().getApplication() != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom play startSmazzataForMasterMultiplayerCountDownTimer");

                    CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();

                    customApplication.startSmazzataForMasterTimer();

                    return;
                }
            } else {
                if (getMainActivity() != null) {
                    AppLog.log("GoogleGameManager managerRcWiatingRoom play giocaMultiplayer");

                    getMainActivity().giocaMultiplayer();

                    return;
                }
            }

            // Reached only when the activity or application needed by the chosen branch was
            // unavailable.
            AppLog.log("GoogleGameManager managerRcWiatingRoom deleteMe");

            deleteMe(isHost);
        } catch (Exception exception) {
            exception.printStackTrace();

            Log.d("ScopaConAccuso", "GoogleGameManager managerRcWaiting errore: " + exception.getMessage());

            // Any exception tears the room down with deleteMe(true), whatever isHost was.
            deleteMe(true);
        }
    }

    public final void abortScopaAssoNRTavoloDisponibileListener() {
        AppLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener counterAbortMessageListener: " + abortScopaAssoCounter);
        AppLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + this.removeGame);

        if (this.removeGame) {
            return;
        }

        this.abortScopaAssoCounter++;

        // Same ten-call limit and stop conditions as abortSbarazzinoNRTavoloDisponibileListener.
        if (this.abortScopaAssoCounter == 10) {
            this.abortScopaAssoCounter = 0;
        } else {
            if (getMainActivity() == null) {
                return;
            }

            if (getMainActivity().getApplication() == null) {
                return;
            }

            CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
            customApplication.startAbortScopaAssoNRTableTimer();
        }
    }

    public void enableFCM() {
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            AppLog.log("GoogleGameManager enableFCM subscribeToTopic GoogleGameManager.getInstance().getDisplayNameUserPlayer(): " + getInstance().getDisplayNameUserPlayer());

            // FCM topic names allow only letters, digits and -_.~%, so a display name with other
            // characters fails the subscription, and that failure is only logged. A null display
            // name gives the suffix "null".
            FirebaseMessaging.getInstance().subscribeToTopic("scopaConAccuso" + getInstance().getDisplayNameUserPlayer()).addOnCompleteListener(new OnCompleteListener<Void>() {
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

    public synchronized void managerSeedRoom() {
        // synchronized plus isCancelled make this run once. The flag is set before any work and
        // only read here.
        if (this.isCancelled) {
            return;
        }

        AppLog.log("GoogleGameManager managerSeedRoom");

        this.isCancelled = true;

        if (getMainActivity() != null && getMainActivity().getApplication() != null) {
            CustomApplication customApplication = (CustomApplication) getMainActivity().getApplication();
            customApplication.stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
        }

        if (getMainActivity() != null) {
            getMainActivity().onRoomStarted();
        }

        this.gameStarted = true;

        // The invitedPlayers listener is detached once play starts, so later invitation changes no
        // longer reach it.
        if (this.invitation != null) {
            this.invitationIndex = -1;
            database.child("invitedPlayers").removeEventListener(this.invitation);

            this.invitation = null;
        }

        CardGameManager.getInstance().setGameStatePerPlayer(0);

        // isBusy picks exactly one path: false loads ads and starts the room timer, true adds the
        // time listener.
        if (!this.isBusy) {
            AdsManager.getInstance().load();

            startRoomTimer();
        }

        if (!this.isBusy) {
            return;
        }

        addTimeListener();
    }
}
