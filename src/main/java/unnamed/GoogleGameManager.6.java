package unnamed;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.scopaconaccuso.ui.CustomApplication;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the online match state. abortTransactionCount, deleteMeInfoCount, deleteParticipantCount
 * and abortMessageListenerCount each allow nine timer retries and reset on the tenth failure.
 */
public class GoogleGameManager {
    public ya gamesDatabaseRef;
    public ya currentGameRef;
    public MatchMaker infoListener;
    public MatchMaker infoListener2;
    public MatchMaker invitation;
    public MatchMaker cardListener;
    public MatchMaker deleteCallback;
    public RoomState signInHelper = null;
    public GoogleSignInAccount account = null;
    public String gameId = null;
    public String userId = null;
    public byte playerState = 2;
    public String playerId = "";
    public String displayNameUser = "";
    public String displayName = "";
    public int currentPlayerIndex = -1;
    public CustomParticipant[] players = new CustomParticipant[2];
    public boolean signedIn = false;
    public boolean active = false;
    public final int maxPlayers;
    public FirebaseUser firebaseUser;
    public GameConfig authClient;
    public ya gamesReference;
    public ya onlineUsersRef;
    public ya assoMatchmakerRef;
    public ya assoNrMatchmakerRef;
    public boolean friendMatchStarted;
    public boolean removeGame;
    public int abortTransactionCount;
    public int deleteMeInfoCount;
    public int deleteParticipantCount;
    public int abortMessageListenerCount;
    public int bonusPoints;
    public int invitationIndex;
    public String idGameMultiplayer;
    public boolean hasPendingUpdate;
    public boolean gameStarted;
    public boolean isCancelled;
    public String matchmakerKey;
    public int pendingCount;
    public String idUserOnline;
    public List displayNamePlayersInvited;

    public final void updateParticipants(final String displayNameInvitedPlayersWithChangeString) {
        if (displayNameInvitedPlayersWithChangeString != null && !displayNameInvitedPlayersWithChangeString.equals("")) {
            AppLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);

            if (gameStarted) {

                // Online count before the update, compared at the end with counterOnline to tell a
                // join from a drop.
                int counterOnlinePreAggiornamento = 0;


                for (int i = 0; i < players.length; i++) {

                    if (players[i] != null && players[i].isOnline()) {
                        counterOnlinePreAggiornamento++;
                    }


                }


                String separatorString = "_";
                String separatorSubString = "_scopaconaccuso_";
                String onlineString = "1";

                // Same separator as in the not-started branch. A string without it splits into a
                // single token.
                String[] splitString = displayNameInvitedPlayersWithChangeString.split(separatorSubString);

                AppLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);

                int counterOnline = 0;

                boolean changeStatusBool = false;

                for (int t = 0; t < splitString.length; t++) {
                    String token = splitString[t];

                    AppLog.log("GoogleGameManager updateParticipants token: " + token);

                    // Each token is split on a literal underscore. Field 1 is matched against
                    // getParticipantId(), and field 2 equal to "1" means online. Tokens with fewer
                    // than three fields are ignored in both passes and never counted online.
                    String[] splitSingleParticipantString = token.split(Pattern.quote(separatorString));
                    if (splitSingleParticipantString.length >= 3) {
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                        AppLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                        boolean singleePlayerOnlineBool = splitSingleParticipantString[2].equals(onlineString);



                        if (!singleePlayerOnlineBool)  {

                            for (int p = 0; p < players.length; p++) {
                                if (players[p] != null && players[p].getParticipantId().equals(splitSingleParticipantString[1])) {

                                    if (players[p].isOnline())  {
                                        setParticipantOffline2(splitSingleParticipantString[1]);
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
                    // Second pass: a player with a non-empty id that appears in no well-formed
                    // token is set offline and counts as a change even if already offline. The
                    // first pass checks isOnline() before doing so.
                    if (players[p] != null && players[p].getParticipantId() != null && !players[p].getParticipantId().equals("")) {
                        boolean exists = false;

                        for (int t = 0; t < splitString.length; t++) {
                            String token = splitString[t];

                            String[] splitSingleParticipantString = token.split(Pattern.quote(separatorString));
                            if (splitSingleParticipantString.length >= 3) {
                                if (players[p].getParticipantId().equals(splitSingleParticipantString[1])) {
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        if (!exists) {


                            setParticipantOffline2(players[p].getParticipantId());
                            changeStatusBool = true;

                        }
                    }
                }


                AppLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterOnlinePreAggiornamento);
                AppLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                AppLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);

                // Returning here means more players report online than before, while at least one
                // was online already. A join therefore never closes the room, even if another
                // player in the same string was just set offline.
                if (counterOnlinePreAggiornamento > 0 && counterOnline > counterOnlinePreAggiornamento) {
                    return;
                } else {
                    if (!changeStatusBool) {
                        return;
                    } else {
                        // Reached only when some status changed. Since gameStarted is true here,
                        // the room closes once fewer than two tokens say online. Example: three
                        // players online and one token turns "0" gives counterOnline 2, so play
                        // goes on; a second drop gives 1 and closes it.
                        if (((gameStarted || friendMatchStarted) && counterOnline < 2)
                                || (!gameStarted && !friendMatchStarted && this.invitationIndex <= counterOnline)) {
                            try {
                                setJoinable( false);
                                idGameMultiplayer = "";
                                gameStarted = false;


                                if (currentGameRef != null) {
                                    currentGameRef.A();
                                    currentGameRef = null;
                                }



                            } catch (Exception exception) {
                                Log.e("ScopaConAccuso", "Exception GoogleGameManager updateParticipants gameStartBoolean true");
                                exception.printStackTrace();
                            }
                        }
                    }
                }


            } else {
                // Not started: the players array is cleared and rebuilt from scratch, each name
                // placed by its position in the string through addParticipant.
                for (int p_i = 0; p_i < players.length; ++p_i) {


                    players[p_i] = null;
                }

                List lista = new ArrayList();

                AppLog.log("GoogleGameManager updateParticipants participants: " + displayNameInvitedPlayersWithChangeString);


                //splitta tutti i nomi
                String SEPARATOR = "_scopaconaccuso_";

                AppLog.log("GoogleGameManager updateParticipants SEPARATOR: " + SEPARATOR);

                if (displayNameInvitedPlayersWithChangeString.indexOf(SEPARATOR) >= 0) {

                    // String.split drops trailing empty strings. "A_scopaconaccuso_" therefore
                    // yields one token, and a string made only of separators yields none.
                    String[] splitString = displayNameInvitedPlayersWithChangeString.split(SEPARATOR);

                    AppLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                    AppLog.log("GoogleGameManager updateParticipants displayNamePlayersInvited.size(): " + displayNamePlayersInvited.size());
                    AppLog.log("GoogleGameManager updateParticipants invitedPlayersDatabaseValue: " + invitationIndex);

                    // The game counts as started when the name count equals getRequiredPlayers(),
                    // or equals invitationIndex when that is positive. Example: with
                    // getRequiredPlayers() 4, three names start it only if invitationIndex is 3.
                    if (splitString.length == getRequiredPlayers()) {
                        gameStarted = true;
                    } else if (invitationIndex > 0 && (invitationIndex == splitString.length)) {
                        gameStarted = true;
                    }

                    AppLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);

                    // The close-room timeout applies only to rooms of more than two players. It is
                    // stopped once started, and started when at least two names are present and it
                    // is not already active.
                    if (getRequiredPlayers() > 2) {
                        if (gameStarted) {

                            if (getActivity2() != null && getActivity2().getApplication() != null) {
                                ((CustomApplication) getActivity2().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                            }

                        } else {
                            if (splitString.length > 1 && getActivity2() != null && getActivity2().getApplication() != null
                                    && !((CustomApplication) getActivity2().getApplication()).isCloseRoomActive())  {
                                ((CustomApplication) getActivity2().getApplication()).startCloseRoomForTimeoutTimer("updateParticipants");
                            }
                        }
                    }


                    int c = 0;

                    for (String token : splitString) {

                        AppLog.log("GoogleGameManager updateParticipants token: " + token);


                        AppLog.log("GoogleGameManager updateParticipants counter: " + c);
                        addParticipant(c, token);
                        c++;

                        AppLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayName());

                        boolean tokenFinale = false;

                        // The list entry gets "_1" when the token contains this player's display
                        // name and "_0" otherwise. Example: token "Ann" for the local player
                        // becomes "Ann_1".
                        if (token.indexOf(getDisplayName()) != -1) {
                            tokenFinale = true;
                        }

                        String token2 = token + "_" + ((tokenFinale) ? "1": "0");

                        AppLog.log("GoogleGameManager updateParticipants token modificato: " + token2);


                        lista.add(token2);
                    }

                    //se game started genera manager
                    if (gameStarted) {
                        managerSeedRoom();
                    }

                } else {

                    //nel caso applicando il pattern non ottengo altri nomi ma solo 1 lo imposto

                    if (getActivity2() != null && getActivity2().getApplication() != null) {
                        ((CustomApplication) getActivity2().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                    }

                    // With no separator, the whole string is one participant at index 0, and the
                    // close-room timer is stopped regardless of player count.
                    addParticipant(0, displayNameInvitedPlayersWithChangeString);

                    boolean changeStringBoolean1 = false;

                    if (displayNameInvitedPlayersWithChangeString.indexOf(getDisplayName()) != -1) {
                        changeStringBoolean1 = true;
                    }

                    String token2 = displayNameInvitedPlayersWithChangeString + "_" + ((changeStringBoolean1) ? "1": "0");

                    lista.add(token2);
                }

                AppLog.log("GoogleGameManager updateParticipants lista: " + lista);

                if (getActivity2() != null) {
                    getActivity2().updateParticipantsList(lista);
                }

                // Empty only when the string held nothing but separators. The room is then made
                // joinable again and the game id cleared.
                if (lista.size() == 0) {


                    setJoinable( true);
                    idGameMultiplayer = "";
                    gameStarted = false;
                }


            }
        }
    }

    public final void abortDeleteMeInInfo(boolean spusatoEmpty) {
        AppLog.log("GoogleGameManager abortDeleteMeInInfo " + deleteMeInfoCount);

        // Each abort schedules a retry timer. The tenth consecutive abort resets the counter and
        // the game instead, so at most nine retries run before counting restarts from 0.
        deleteMeInfoCount++;

        // dopo 10 tentativi falliti si rinuncia
        if (deleteMeInfoCount == 10) {
            deleteMeInfoCount = 0;
            gameStarted = false;
            idGameMultiplayer = "";

            resetGame("abortDeleteMeInInfo");

        } else {

            AppLog.log("GoogleGameManager abortDeleteMeInInfo getActivity() != null? " + (getActivity2() != null));


            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startDeleteMeInInfoTimer(spusatoEmpty);
            }
        }
    }

    public void deleteMMatchMaker() {
        try {

            // Nothing happens once the game has started, when matchmakerKey is null, or when no
            // game id is recorded. matchmakerKey is tested before idGameMultiplayer is used.
            if (gameStarted || matchmakerKey == null || idGameMultiplayer.equals("")) {
                return;
            }


            if (gamesDatabaseRef != null) {
                gamesDatabaseRef.B(new OF.b() {
                    @Override
                    public OF.c a(jr mutableData) {

                        // The delete-matchmaker timer is stopped as soon as this callback runs,
                        // before the stored value is read.
                        if (getMainActivity(GoogleGameManager.this) != null && getMainActivity(GoogleGameManager.this).getApplication() != null) {
                            ((CustomApplication) getMainActivity(GoogleGameManager.this).getApplication()).stopDeleteMatchMakerTimer();
                        }


                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + getLastMessage(GoogleGameManager.this));
                        AppLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + getRoomIdKeyValue(GoogleGameManager.this));

                        if (mutableData != null && mutableData.c(String.class) != null) {
                            String matchmakerValue = (String) mutableData.c(String.class);

                            // The value is changed only when it contains getLastMessage somewhere.
                            // Otherwise it is handed back unchanged through OF.b below. A null or
                            // non-string value returns OF.a().
                            if (matchmakerValue.indexOf(getLastMessage(GoogleGameManager.this)) != -1) {
                                String separatorString = "_scopaconaccuso_";

                                String[] splitString = matchmakerValue.split(separatorString);

                                // With fewer than three parts the value is handed back unchanged
                                // through OF.b. A first part that is not an int returns OF.a()
                                // instead.
                                if (splitString.length >= 3) {
                                    String counterInString = splitString[0];

                                    try {
                                        int counterInInt = Integer.parseInt(counterInString);
                                        counterInInt -= 1;
                                        String newInfoValuePairString = "";
                                        // A counter of 1 drops to 0, and the value is written as
                                        // the literal "none" instead of a counter string.
                                        if (counterInInt == 0) {
                                            newInfoValuePairString = "none";
                                        } else {
                                            // Worked example: a value
                                            // "3_scopaconaccuso_G_scopaconaccuso_N" that contains
                                            // getLastMessage becomes "2_scopaconaccuso_" plus
                                            // getLastMessage, "_scopaconaccuso_" and this player's
                                            // own getDisplayName(). The third part is always
                                            // rewritten and never kept from the old value.
                                            newInfoValuePairString = "" + counterInInt + separatorString + getLastMessage(GoogleGameManager.this) + separatorString + getDisplayName();
                                        }


                                        mutableData.d(newInfoValuePairString);

                                        // The game entry in getGamesRef gets A() only when the
                                        // counter reaches zero and getLastMessage differs from
                                        // getRoomIdKeyValue. When they match, the entry is left
                                        // alone.
                                        if (counterInInt == 0 && !getLastMessage(GoogleGameManager.this).equalsIgnoreCase(getRoomIdKeyValue(GoogleGameManager.this))) {
                                            if (getGamesRef(GoogleGameManager.this) != null && getGamesRef(GoogleGameManager.this).w(getLastMessage(GoogleGameManager.this)) != null) {

                                                getGamesRef(GoogleGameManager.this).w(getLastMessage(GoogleGameManager.this)).A();
                                            }
                                        }

                                        return OF.b(mutableData);


                                    } catch (Exception exception) {

                                        //qualora va qualcosa storto si annulla senza fare commit
                                        return OF.a();


                                    }

                                }
                            }

                            return OF.b(mutableData);
                        }

                        return OF.a();
                    }

                    @Override
                    public void b(wa databaseError, boolean committed, sa dataSnapshot) {
                        AppLog.log("GoogleGameManager deleteMMatchMaker onComplete committed: " + committed);

                        // When committed, the score limit is set to 0. Otherwise updateScore gets
                        // -1 and a last argument of 0, where deleteMeInInfo passes 1.
                        if (committed) {
                            setScoreLimit(GoogleGameManager.this,0);
                        } else {

                            updateScore(GoogleGameManager.this, getLastMessage(GoogleGameManager.this), -1, 0);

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
     * True exactly for 1 through 6 inclusive.
     */
    public boolean isValidPlayerNumber(int playerNumber){
        return playerNumber == 1 || playerNumber == 2 || playerNumber == 3 || playerNumber == 4 || playerNumber == 5 || playerNumber == 6;
    }

    public void updateUserOnline(String call) {
        try {

            AppLog.log("GoogleGameManager updateUserOnline sorgente: " + call);
            AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnline);
            AppLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + isSignedIn3());


            // Once idUserOnline is set, later calls return early. It is assigned before the
            // onlineUsersRef check.
            if (idUserOnline != null && !idUserOnline.equals("")) {
                return;
            }

            if (!isSignedIn3()) {
                return;
            }

            idUserOnline = displayName;
            if (onlineUsersRef != null && idUserOnline != null && !idUserOnline.equals("")) {
                // The entry is keyed by displayName and stores displayNameUser plus the current
                // time in milliseconds.
                onlineUsersRef.w(idUserOnline).w("displayName").D(displayNameUser);
                onlineUsersRef.w(idUserOnline).w("time").D(System.currentTimeMillis());
                AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnline);
            }

        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateUserOnline");
            exception.printStackTrace();
        }
    }

    public final void abortDeleteParticipantInInfo(int index) {
        AppLog.log("GoogleGameManager abortDeleteParticipantInInfo " + deleteParticipantCount);

        deleteParticipantCount++;

        // Same ten-try rule as abortDeleteMeInInfo, but the tenth failure only resets the counter,
        // with no other action.
        if (deleteParticipantCount == 10) {
            deleteParticipantCount = 0;
        } else {
            //fai un retry
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startDeleteParticipantInInfoTimer(index);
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

            // setJoinable receives the explicit-abandon flag. The matchmaker is touched only
            // before the game starts, and deleteMeInInfo always runs afterwards.
            setJoinable(richiestaEsplicitaDiabbandonoPartita);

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

    public final void subscribeToTopic() {
        try {

            // The topic is "scopaConAccuso" followed by the display name. deleteNotification
            // builds the same prefix for the other player, so both must stay in step.
            FirebaseMessaging.m().I("scopaConAccuso" + getInstance().getDisplayName())
                    .addOnCompleteListener(new TopicSubscribeCompleteListener(this))
                    .addOnSuccessListener(new TopicSubscribeSuccessListener(this))
                    .addOnFailureListener(new TopicSubscribeFailureListener(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public final void abortFindMatchOnline(String s) {
        AppLog.log("GoogleGameManager abortFindMatchOnline counterAbortTransaction: " + abortTransactionCount);

        //se la partita è già terminata non serve fare retenction se ci sono errori
        if (removeGame) {
            return;
        }

        // Aborts are not counted once removeGame is set. The tenth abort calls onFindMatchAborted
        // instead of starting another matchmaker transaction timer.
        abortTransactionCount++;

        if (abortTransactionCount == 10) {
            abortTransactionCount = 0;

            if (getActivity2() != null)  {
                getActivity2().onFindMatchAborted();
            }
        } else {
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startMatchMakerTransactionTimer();
            }
        }
    }

    public void deleteMeInInfo(boolean spusatoEmpty) {
        try {

            AppLog.log("GoogleGameManager deleteMeInInfo idGameMultiplayerString: " + idGameMultiplayer);

            //se non sono ancora entrato nella room non c'è un vero e proprio id game
            if (idGameMultiplayer.equals("")) {

                gameStarted = false;
                idGameMultiplayer = "";
                resetGame("deleteMeInInfo");

                return;
            }

            // A started game being removed with playerState below 2 gets A() on its whole entry
            // and skips the info transaction.
            if (removeGame && gameStarted && playerState < 2) {


                if (gamesReference != null && !idGameMultiplayer.equals("") && gamesReference.w(idGameMultiplayer) != null) {
                    gamesReference.w(idGameMultiplayer).A();
                }


                deleteMeInfoCount = 0;
                gameStarted = false;
                idGameMultiplayer = "";
                resetGame("deleteMeInInfo onComplete 1");
                return;
            }


            // A game removed before starting with fewer than two non-null players is handled the
            // same way. With two or more, it goes on to the info transaction.
            if (removeGame && !gameStarted && players != null && players.length > 0) {
                int countPlayer = 0;

                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        countPlayer++;
                    }
                }


                if (countPlayer < 2) {

                    if (gamesReference != null && !idGameMultiplayer.equals("") && gamesReference.w(idGameMultiplayer) != null) {
                        gamesReference.w(idGameMultiplayer).A();
                    }



                    deleteMeInfoCount = 0;
                    gameStarted = false;
                    idGameMultiplayer = "";
                    resetGame("deleteMeInInfo onComplete 1");
                    return;
                }
            }

            AppLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (gamesReference != null));

            // stopDeleteMeInInfoTimer runs at the start of the callback below, so a retry timer
            // started by abortDeleteMeInInfo is stopped once the callback runs.
            ya ref = gamesReference.w(idGameMultiplayer).w("info");

            // Copy captured by the anonymous callback below.
            boolean finalSpusatoEmpty = spusatoEmpty;
            ref.B(new OF.b() {
                @Override
                public OF.c a(jr mutableData) {

                    if (getMainActivity(GoogleGameManager.this) != null && getMainActivity(GoogleGameManager.this).getApplication() != null) {
                        ((CustomApplication) getMainActivity(GoogleGameManager.this).getApplication()).stopDeleteMeInInfoTimer();
                    }

                    AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                    if (mutableData != null && mutableData.c(String.class) != null) {

                        String idGameMultiplayerStringDb = (String) mutableData.c(String.class);

                        idGameMultiplayerStringDb = removePlayerFromInfo(GoogleGameManager.this, idGameMultiplayerStringDb, getDisplayName(), finalSpusatoEmpty);

                        // When removePlayerFromInfo returns null or empty, the value stays as
                        // read. The entry under getLastMessage gets A(), and the last message and
                        // turn flag are cleared; OF.b is still returned.
                        if (idGameMultiplayerStringDb != null && !idGameMultiplayerStringDb.equals("")) {
                            mutableData.d(idGameMultiplayerStringDb);
                        } else {

                            AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + getLastMessage(GoogleGameManager.this));

                            getGamesRef(GoogleGameManager.this).w(getLastMessage(GoogleGameManager.this)).A();


                            setLastMessage(GoogleGameManager.this, "");
                            setMyTurn(GoogleGameManager.this, false);
                        }

                        return OF.b(mutableData);


                    }
                    return OF.a();
                }

                @Override
                public void b(wa databaseError, boolean committed, final sa dataSnapshot) {
                    AppLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                    if (committed) {
                        setTableCount(GoogleGameManager.this,0);
                        setMyTurn(GoogleGameManager.this,false);
                        setLastMessage(GoogleGameManager.this,"");

                        resetGame("deleteMeInInfo onComplete 1");

                    } else {

                        // Not committed: if removal is flagged, dataSnapshot.e() is null and
                        // getTableCount exceeds 3, the state is reset anyway. Any other failure
                        // goes to updateScore with a last argument of 1.
                        if (isRemoveGameFlag(GoogleGameManager.this) && dataSnapshot != null && dataSnapshot.e() == null && getTableCount(GoogleGameManager.this) > 3) {

                            setTableCount(GoogleGameManager.this,0);
                            setMyTurn(GoogleGameManager.this,false);
                            setLastMessage(GoogleGameManager.this,"");

                            resetGame("deleteMeInInfo onComplete 2");

                        } else {
                            updateScore(GoogleGameManager.this, getLastMessage(GoogleGameManager.this), -1, 1);
                        }
                    }
                }
            });


        } catch (Exception exception) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager deleteMeInInfo");
            exception.printStackTrace();
        }
    }



    public final void loadLivelloSnapshot() {
        try {

            if (getActivity2() == null || GoogleSignIn.getLastSignedInAccount(getActivity2()) == null) {
                return;
            }

            AppLog.log("GoogleGameManager loadLivelloSnapshot");

            uB snapshotsClient = fi.c(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()));

            if (snapshotsClient == null) {
                return;
            }


            // An open failure goes to handleConnectionError with true. The continuation turns a
            // missing result or a read error into null bytes.
            snapshotsClient.open("livelloDiGioco", true, 3)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            AppLog.log("GoogleGameManager loadLivelloSnapshot onFailure");
                            Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);

                            if (getMainActivity(GoogleGameManager.this) != null) {
                                getMainActivity(GoogleGameManager.this).handleConnectionError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
                            }

                        }

                    }).continueWith(new Continuation() {
                @Override
                public byte[] then(Task task) {

                    try {
                        // A null task, result or snapshot, or any exception, yields null, which
                        // onSuccess treats as no level.
                        if (task == null || task.getResult() == null) {
                            return null;
                        }

                        uB.a holder = (uB.a) task.getResult();
                        Snapshot snapshot = (Snapshot) holder.a();

                        if (snapshot == null) {
                            return null;
                        }

                        SnapshotContents snapshotContents = snapshot.getSnapshotContents();

                        return snapshotContents.readFully();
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
                        // Bytes are decoded with the platform default charset and must hold a
                        // plain decimal long. Example: "12" sets level 12. Empty or unparsable
                        // content leaves the level unset and logs 0.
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

    public final void abortMessageReceiver() {
        AppLog.log("GoogleGameManager abortMessageReceiver counterAbortMessageListener: " + abortMessageListenerCount);
        AppLog.log("GoogleGameManager abortMessageReceiver removeGameBoolean: " + removeGame);

        if (removeGame) {
            return;
        }

        abortMessageListenerCount++;

        // The tenth failure resets the counter without further action. Earlier ones start
        // startAbortMessageReceiverTimer.
        if (abortMessageListenerCount == 10) {
            abortMessageListenerCount = 0;
        } else {
            //fai un retry
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAbortMessageReceiverTimer();
            }
        }

    }

    public void deleteNotification(final String displayNamePlayerString, final String idGameMultiplayerStringParam, String killAppdeclineOtherPlayerString) {

        AppLog.log("GoogleGameManager deleteNotification displayNamePlayersInvited: " + displayNamePlayersInvited);
        AppLog.log("GoogleGameManager deleteNotification displayNamePlayer: " + displayNamePlayerString);
        AppLog.log("GoogleGameManager deleteNotification idGameMultiplayerStringParam: " + idGameMultiplayerStringParam);


        AppLog.log("GoogleGameManager deleteNotification getDisplayNameUserPlayer(): " + getDisplayName());
        AppLog.log("GoogleGameManager deleteNotification killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);

        // No message is sent to an empty name, to this player, or without a game id.
        if (displayNamePlayerString == null || displayNamePlayerString.equals("") || displayNamePlayerString.equals(getDisplayName())) {
            return;
        }

        if (idGameMultiplayerStringParam == null || idGameMultiplayerStringParam.equals("")) {
            return;
        }

        // Must match the prefix used in subscribeToTopic, or the other player's device is not
        // subscribed to it.
        String topic = "scopaConAccuso" + displayNamePlayerString;


        JSONObject main = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject android = new JSONObject();

        try {
            data.put("idGame",idGameMultiplayerStringParam);
            data.put("declineInvitePlayerToPlay",getDisplayName());
            // The kill-app key is added only when a non-empty name was passed.
            if (killAppdeclineOtherPlayerString != null && !killAppdeclineOtherPlayerString.equals("")) {
                data.put("displayNamePlayerKillApp",killAppdeclineOtherPlayerString);
            }


            android.put("priority", "high");
            // High priority delivery, and the message is dropped if it is still undelivered after
            // 1800 seconds, that is 30 minutes.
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
}
