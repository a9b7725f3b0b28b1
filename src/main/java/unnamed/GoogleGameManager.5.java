package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import java.util.List;
import java.util.regex.Pattern;

public class GoogleGameManager {

    public static GoogleGameManager sInstance;
    public ya gamesDatabaseRef;
    public BH gameListener;
    public BH matchListener;
    public Xi mAuthClient = null;
    public GoogleSignInAccount mSignedInAccount = null;
    public String mLastIdGoogleUsed = null;
    public String mIdRoomNotificationGroup = null;
    public byte[] mMyData = null;
    public byte mPlayerGameStatus = 2;
    public String mIdGameMultiplayer = "";
    public String mInfoGameMultiplayer = "";
    public int currentPlayerIndex = -1;
    public Participant[] players = new Participant[2];
    public boolean mRandomMatchMultiplayerBoolean = false;
    public final int mPlayersNumber;
    public FirebaseUser firebaseUser;
    public Kf mAuth;
    public ya mGamesReference;
    public ya matchesReference;
    public boolean mHasBeenMessageBeforeStartMatch;
    public boolean mRemoveGameBoolean;
    public int mCounterDeleteMatchMaker;
    public int mCounterAbortCloseRoomForTimeout;
    public int mCounterAbortDeclineInvitePlayer;
    public int mCounterOldRoomConfigMessages;
    public String mIdGameMultiplayerString;
    public boolean mSaveGameBoolean;
    public boolean mGameStartBoolean;
    public String mNextMatchmaker;
    public int mPendingMessageCount;
    public String mLastErrorText;
    public List<String> displayNamePlayersInvited;
    public final String mTopic;

    /**
     * Reads the header before the first "=" as "*"-separated fields: room position, message
     * counter, token, plus at least one more. Fields after the third are never checked. The result
     * is the sender's room position if the message is accepted, and -1 otherwise.
     */
    public final synchronized int isNewMessage(String message) {
        boolean fine = false;
        int roomStatusOpponentParam = -1;
        try {
            int indexDelimitatoreInfo = message.indexOf("=");
            AppLog.log( "GoogleGameManager 12 isNewMessage indexDelimitatoreInfo: "+indexDelimitatoreInfo);

            String[] split = null;
            // A message with no "=", or with "=" first, gives no header and ends up returning -1.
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
                // The loop stops at the first field that marks the message invalid, so later
                // fields are never applied.
                while (messaggioValido && i < split.length) {
                    String info1 = split[i];
                    try {
                        if (i == 0) {
                            // An empty position field leaves the participant null, so the counter
                            // field rejects the message.
                            if (info1 != null && !info1.equals("")) {
                                roomStatusOpponentParam = Integer.parseInt(info1);
                                participantMultiplayerParam = getParticipantByRoomPosition(roomStatusOpponentParam);
                                // A message is kept only when its position maps to a participant
                                // whose role is not 1 and who is local.
                                messaggioValido = participantMultiplayerParam != null && participantMultiplayerParam.getRole() != 1 && participantMultiplayerParam.isLocal();

                                AppLog.log( "GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                            }
                        } else if(i == 1) {
                            if(participantMultiplayerParam != null && participantMultiplayerParam.isLocal()) {
                                // An empty counter field leaves the message valid, without
                                // advancing the counter or storing the status.
                                if (info1 != null && !info1.equals("")) {
                                    int counterMessage = Integer.parseInt(info1);
                                    if (participantMultiplayerParam.getIdUltimoMessaggioInviato() < counterMessage) {
                                        // The counter must be exactly one past the last one
                                        // stored. With last id 4, counter 5 is stored along with
                                        // the message; counter 7 is a gap; counter 4 or lower is a
                                        // repeat and is rejected with no side effect.
                                        if ((counterMessage - participantMultiplayerParam.getIdUltimoMessaggioInviato()) == 1) {
                                            participantMultiplayerParam.setIdUltimoMessaggioInviato(counterMessage);
                                            participantMultiplayerParam.setStatus(message);
                                            messaggioValido = true;
                                        } else {
                                            messaggioValido = false;
                                            AppLog.log( "GoogleGameManager isNewMessage error participantMultiplayerParam posizione: "+ PlayerPosition.toName((byte) participantMultiplayerParam.getRole()));
                                            AppLog.log( "GoogleGameManager isNewMessage error participantMultiplayerParam.getIdUltimoMessaggioInviato(): "+participantMultiplayerParam.getIdUltimoMessaggioInviato());
                                            AppLog.log( "GoogleGameManager isNewMessage error counterMessage: "+counterMessage);
                                            AppLog.log( "GoogleGameManager isNewMessage error ultimo messaggio inviato: " + participantMultiplayerParam.getStatus());

                                            // A gap in the sequence calls deleteMe(false) as well
                                            // as rejecting the message.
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
                                // Skips an empty token, "0", or a token that matches both the
                                // stored token and the shown info, ignoring case. The shown name
                                // is passed through formatUserName, while the token is stored as
                                // received.
                                if (info1 != null && !info1.equals("") && !info1.equals("0") && !(participantMultiplayerParam.getToken().equalsIgnoreCase(info1) && mInfoGameMultiplayer.equalsIgnoreCase(info1))) {
                                    mInfoGameMultiplayer = formatUserName(info1);
                                    participantMultiplayerParam.setToken(info1);
                                    if(getActivity() != null) {
                                        getActivity().setVisibilityNameOpponent(mInfoGameMultiplayer);
                                    }
                                }
                            } else {
                                messaggioValido = false;

                            }

                        }
                    } catch (Exception ex) {
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager isNewMessage interno");
                        // An exception in any field returns -1 at once. Any counter and status
                        // already stored from earlier fields are kept.
                        return -1;
                    }
                    i++;
                }
                // The result is the validity left by the last field processed.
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
     * mIdGameMultiplayer and for the same leaderboard id; otherwise the base is 0.
     */
    public void updateLeaderboard() {
        try {
            long scoreStored = 0;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            String idPlayer = sharedPref.getString("id_player_last_submit_score_leaderboard", "");
            // An empty saved id never matches, even when mIdGameMultiplayer is also empty.
            if (!idPlayer.equals("") && idPlayer.equals(mIdGameMultiplayer)) {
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
            updateLeaderboard(LeaderboardIds.getInstance().getScoreLeaderboardId(), addScoreLastMatch, lastScorePlayer);

            scoreStored = 0;
            String idPlayerLeaderboardLeader = sharedPref.getString("leader_id_player_last_submit_score_leaderboard", "");
            if (!idPlayerLeaderboardLeader.equals("") && idPlayerLeaderboardLeader.equals(mIdGameMultiplayer)) {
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
            boolean isWinnerVariableNotification = sharedPref.getBoolean("leader_match_winner_leaderboard", false);
            updateLeaderboardLeader(LeaderboardIds.getInstance().getLeaderLeaderboardId(), addScoreLastMatch, lastScorePlayer, isWinnerVariableNotification);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateLeaderboard()");

        }

    }

    /**
     * Retry loop for the close-room timer. Each call restarts the timer until the 10th call, then
     * resets the counter to 0 and stops. Nothing happens while mRemoveGameBoolean is set.
     */
    public final void abortCloseRoomForTimeout() {
        AppLog.log( "GoogleGameManager abortCloseRoomForTimeout counterAbortCloseRoomForTimeout: " + mCounterAbortCloseRoomForTimeout);
        AppLog.log( "GoogleGameManager abortCloseRoomForTimeout removeGameBoolean: " + mRemoveGameBoolean);
        if (!mRemoveGameBoolean) {
            mCounterAbortCloseRoomForTimeout++;
            int maxCounterlocal2 = 10;
            if (mCounterAbortCloseRoomForTimeout == maxCounterlocal2) {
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
     * mGamesReference is null.
     */
    public void declineInvitePlayer(String sorgente) {
        try {
        AppLog.log( "GoogleGameManager declineInvitePlayer sorgente: " + sorgente);
        AppLog.log( "GoogleGameManager declineInvitePlayer nextMatchmaker: " + mNextMatchmaker);
        AppLog.log( "GoogleGameManager declineInvitePlayer gameStartBoolean: " + mGameStartBoolean);
        AppLog.log( "GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + mIdGameMultiplayerString);
        String gameIdToDeclineInvite = null;
       if(!mGameStartBoolean && !mIdGameMultiplayerString.equals("")) {
            gameIdToDeclineInvite = mIdGameMultiplayerString;
       }
       else if(mNextMatchmaker!= null && !mNextMatchmaker.equals("")) {
            gameIdToDeclineInvite = mNextMatchmaker;
       }
       else {
            gameIdToDeclineInvite =GameSession.getInstance().getIdGame();
       }
        AppLog.log( "GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInvite: " + gameIdToDeclineInvite);
        if (gameIdToDeclineInvite == null || gameIdToDeclineInvite.equals("")) {

          return;
        }
        AppLog.log( "GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInviteFinal: " + gameIdToDeclineInvite);

         if (mGamesReference == null) {

            return;
        }
            // Two-player games skip the invited-player count and act on the game node directly.
            if (getRequiredPlayers() == 2) {
            AppLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (mGamesReference != null));
            if(mGamesReference!= null && mGamesReference.w(gameIdToDeclineInvite)!= null) {
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeValue");
                        mGamesReference.w(gameIdToDeclineInvite).A();
            }
            if(GameSession.getInstance().getIdGame() != null && GameSession.getInstance().getIdGame().equalsIgnoreCase(gameIdToDeclineInvite) ) {
                GameSession.getInstance().clear();
            }
            mLastErrorText = gameIdToDeclineInvite;
            mCounterAbortDeclineInvitePlayer = 0;
            mNextMatchmaker="";
            return ;

                } else {

            // Final copy so the transaction callbacks can use the id chosen above.
            final String inviatoGiocoIdFinal =gameIdToDeclineInvite;
            AppLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference mGamesReference == null: " + (mGamesReference == null));
            // decrementa in transazione il numero di giocatori invitati
            mGamesReference.w(gameIdToDeclineInvite).w("invitedPlayers").B(new OF.b() {
                @Override
                    public OF.c a(jr mutableData) {

                AppLog.log( " transaction mutableData: " + mutableData);
                // The abort timer is stopped as soon as the handler runs, before the stored value
                // is checked.
                CustomApplication.stopAbortDeclineInviteTimer();
                    // With no integer stored, the handler returns without decrementing.
                    if(mutableData != null && mutableData.c(Integer.class) != null) {
                    }
                    else {
                        return OF.a();
                    }
                    Integer invitedPlayers = (Integer) mutableData.c(Integer.class);
                    // For example, 3 invited players becomes 2.
                    int invitedPlayersIntero = invitedPlayers.intValue() - 1;
                    mutableData.d(invitedPlayersIntero);
                    return OF.b(mutableData);
                }
            @Override
                public void b(wa databaseError, boolean commit, sa dataSnapshot) {
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete commit: " + commit);
                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete dataSnapshot: " + dataSnapshot);
                    if (commit) {

                            if(GameSession.getInstance().getIdGame() != null && GameSession.getInstance().getIdGame().equalsIgnoreCase(inviatoGiocoIdFinal) ) {
                                GameSession.getInstance().clear();
                            }

                        // The snapshot holds the count after the decrement, so 1 means the count
                        // went from 2 to 1.
                        if(dataSnapshot != null && dataSnapshot.f(Integer.class) != null) {
                            int values = ((Integer) dataSnapshot.f(Integer.class)).intValue();
                            if (values == 1) {
                                AppLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue");
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame() == null? " + (GameSession.getInstance().getIdGame() == null));
                                if(GameSession.getInstance().getIdGame() != null ) {
                                    AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                                }
                               // The game listener is added again only when no session game is
                               // set, and this happens before A() is called on the game node.
                               if (getActivity() != null && (GameSession.getInstance().getIdGame() == null || GameSession.getInstance().getIdGame().equals(""))) {
                                    getActivity().addGameListener();
                                }
                                mGamesReference.w(inviatoGiocoIdFinal).A();
                            }

                        }
                            // Every committed path ends by setting mLastErrorText to the game id,
                            // zeroing the decline counter and clearing the next matchmaker.
                            mLastErrorText = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            mNextMatchmaker = "";

                        } else {
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + mRemoveGameBoolean);
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + mRandomMatchMultiplayerBoolean);
                        AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + mCounterAbortDeclineInvitePlayer);
                        if (getRequiredPlayers() == 2) {

                            AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (mGamesReference!= null));
                            if(mGamesReference!= null && mGamesReference.w(inviatoGiocoIdFinal)!= null) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                mGamesReference.w(inviatoGiocoIdFinal).A();
                            }
                            if(GameSession.getInstance().getIdGame() != null ) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                            }
                            mLastErrorText = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            mNextMatchmaker = "";

                        } else if (!mRemoveGameBoolean && mRandomMatchMultiplayerBoolean || dataSnapshot == null || dataSnapshot.e() != null || mCounterAbortDeclineInvitePlayer != 10) {

                            updateScore(inviatoGiocoIdFinal, 2,4 );

                        } else {

                            if(GameSession.getInstance().getIdGame() != null ) {
                                AppLog.log( "GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + GameSession.getInstance().getIdGame());
                            }
                            mLastErrorText = inviatoGiocoIdFinal;
                            mCounterAbortDeclineInvitePlayer = 0;
                            mNextMatchmaker = "";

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
        return this.mRandomMatchMultiplayerBoolean;
    }

    /**
     * Adds addScore to the best known score. A zero or negative increment does nothing. When not
     * signed in, it sets currentPlayerIndex to 1 and returns; otherwise it sets it to -1 before
     * the request.
     */
    public final void updateLeaderboard(final int idLeaderboard,final int addScore,final  long lastScorePlayer) {
        if (addScore <= 0) return;

        try {
            if (!isSignedIn()) {

                currentPlayerIndex = 1;
                return;
            }

            currentPlayerIndex = -1;

             fi.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString( idLeaderboard), 2, 0).addOnSuccessListener(getActivity(), (new OnSuccessListener<k1>() {
                    @Override
                    public void onSuccess(k1 leaderboardData) {
                        if (leaderboardData != null) {


                            // An online score of 0 counts as no score.
                            if (leaderboardData.a() != null && ((Bn) leaderboardData.a()).b0() != 0) {

                                long googleScore = ((Bn) leaderboardData.a()).b0();
                                // Takes the higher of the online and local scores. Online 120,
                                // local 150, add 10 submits 160.
                                if (googleScore <= lastScorePlayer) {
                                    googleScore = lastScorePlayer;
                                }
                                submitScore(idLeaderboard,  googleScore + addScore);


                            } else {
                                // The first submission sends only the increment and ignores
                                // lastScorePlayer.
                                submitFirstScore(idLeaderboard,  addScore);
                            }
                        } else {
                            // With no data, or on failure, the submission falls back to the local
                            // base plus the increment.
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
     * Unlike the other abort counters, this one is not stopped by mRemoveGameBoolean. On the 10th
     * call it resets and closes any open opponent-profile dialogs; otherwise it restarts the
     * timer.
     */
    public final void abortDeclineInvitePlayer() {

        AppLog.log( "GoogleGameManager abortDeclineInvitePlayer removeGameBoolean: " + mRemoveGameBoolean);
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
     * Only runs before the game starts and only when someone was invited. Each invited name has
     * its notification deleted.
     */
    public void declineInvitePlayerToPlay() {
        AppLog.log( "GoogleGameManager declineInvitePlayerToPlay displayNamePlayersInvited: " + displayNamePlayersInvited);
        if(!mGameStartBoolean && displayNamePlayersInvited != null && displayNamePlayersInvited.size() !=0 ) {
            String killAppdeclineOtherPlayerString = "";

           // When saving, the notification gets every invited name joined with "_", for example
           // ["1 - ab", "cd"] gives "ab_cd". When not saving, an empty string is passed.
           if(mSaveGameBoolean) {
               for (String displayNameStringBuilder : displayNamePlayersInvited) {
                   if (!killAppdeclineOtherPlayerString.equals("")) {
                       killAppdeclineOtherPlayerString += "_";
                   }
                   // For "x - name" only the part after the first " - " is used; with more than
                   // one " - ", only the second segment is kept.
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
                deleteNotification(playerNameInvitato,mIdGameMultiplayerString,killAppdeclineOtherPlayerString);
            }

        }

    }

    /**
     * The first participant with the given role decides the result through isLocal(). No match
     * returns false.
     */
    public boolean isParticipantActive(byte statusMp) {

        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getRole() == statusMp) {
                return players[i].isLocal();
            }
        }
        return false;
    }

    /**
     * Like updateLeaderboard, but a positive online score goes to submitLeaderScoreWithIncrement,
     * with the base and increment kept separate and the win flag passed along. An online score of
     * 0 or none falls back to local base plus increment, not increment alone.
     */
    public final void updateLeaderboardLeader( final int idLeaderboard,final int addScore,final long lastScorePlayer,final boolean isWinner) {
        if (addScore <= 0) return;

        try {
            if (!isSignedIn()) {

                currentPlayerIndex = 1;
                return;
            }

            currentPlayerIndex = -1;

            fi.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString( idLeaderboard), 2, 0).addOnSuccessListener(getActivity(), (new OnSuccessListener<k1>() {
                @Override
                public void onSuccess(k1 leaderboardData) {
                    if (leaderboardData != null) {


                        if (leaderboardData.a()!= null ) {

                            long googleScore = ((Bn) leaderboardData.a()).b0();
                            if( googleScore > 0) {
                                // Online 80, local 90 gives a base of 90 with the increment kept
                                // separate.
                                if (googleScore <= lastScorePlayer) {
                                    googleScore = lastScorePlayer;
                                }
                                submitLeaderScoreWithIncrement(idLeaderboard, addScore, googleScore, isWinner);


                            }
                            else {
                                submitLeaderScore(idLeaderboard, lastScorePlayer + addScore);
                            }

                        } else {
                            submitLeaderScore(idLeaderboard, lastScorePlayer + addScore);
                        }
                    } else {
                        submitLeaderScore(idLeaderboard,  lastScorePlayer + addScore);
                    }
                }
            })).addOnFailureListener(getActivity(), (new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {

                    submitLeaderScore(idLeaderboard, lastScorePlayer + addScore);

                }
            }));


        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception GoogleGameManager updateLeaderboardLeader");
        }

    }

    /**
     * Restarts the delete-matchmaker timer on each call until the 10th, then resets the counter to
     * 0. This one does not check mRemoveGameBoolean.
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
     * Does nothing once mRemoveGameBoolean is set. mSaveGameBoolean must be set before
     * declineInvitePlayerToPlay, because that call reads it to build the name list. The game is
     * saved last, after deleteMe(true).
     */
    public void deleteGame(boolean salva) {

        if (!mRemoveGameBoolean) {
            mSaveGameBoolean = salva;
            getInstance().declineInvitePlayer("GoogleGameManager deleteGame");
            getInstance().declineInvitePlayerToPlay();
            getInstance().deleteMe(true);
            if(salva && getActivity()!= null) {
                getActivity().saveGame();
            }
        }
    }

    /**
     * Checks only the account stored on the device, with no network call. It returns false when
     * there is no activity.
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
}
