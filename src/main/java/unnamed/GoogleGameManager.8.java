package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * CLASSE GESTIONE GIOCO ONLINE
 */
public class GoogleGameManager {

    public DatabaseReference mMMRef;                                 // Riferimento database matchmaker
    public DatabaseReference matchGameReference;                     // Riferimento alla sfida in corso
    public MatchMaker mInfoListener;
    public MatchMaker mGameListener;
    public MatchMaker mOpponentListener;
    public MatchMaker mRoomListener;
    public MatchMaker mSessionListener;
    public MatchMaker mScopaNONRClassicaTavoloDisponibileListener;
    public MatchMaker mScopaNONRScopaAssoTavoloDisponibileListener;
    public MainActivity mMainActivity;                               // L'Activity principale
    public Uri mPhotoUri;
    public OnSignInListener signInHelper = null;
    public GoogleSignInAccount mSignedInAccount = null;              // Oggetto account utente loggato
    public String gameId = null;
    public String userId = null;
    public int statoInstanziazioneMainActivity = 0;
    public byte statoAccount = 2;
    public String idGameMultiplayer = "";
    public String info = "";
    public String displayName = "";
    /**
     * Starts at -1. findMatchOnline sets it to 0 on reset, to 1 when opening a game, and to the
     * joined count when joining.
     */
    public int counter = -1;                                         // Numero partecipanti alla sfida
    public int variantModeMultiplayerGame = 1;
    public MultiplayerParticipant[] mParticipants = new MultiplayerParticipant[2];  // Array partecipanti sfida
    public boolean mGameStarted = false;
    public boolean mWaitingRoomFinishedFromCode = false;
    public boolean mIsGameOverOnline = false;
    public final int participantsNumber;
    public final String keyInfo;
    public FirebaseUser firebaseUser;                                // Oggetto dell'utente firebase
    public UserInfoDatabase userInfoDatabase;                        // Oggetto informazioni utente
    public DatabaseReference mDatabase;                              // Riferimento radice delle sfide
    public DatabaseReference userInfoRef;                            // Riferimento informazioni utenti
    public DatabaseReference mPlayerRef;
    public boolean variantModeMPGBoolean;
    public boolean removeGameBoolean;
    /**
     * The four counters below count consecutive retries. Each is reset to 0 on its 10th call.
     */
    public int counterScopaInvioMessaggioGiocatore;
    public int counterScopaNONRClassicaTavoloDisponibile;
    public int counterScopaNRTavoloDisponibile;
    public int counterScopaNONRScopaAssoTavoloDisponibile;
    public int variantGame;
    public String idGameMultiplayerString;
    public int takePosizioneGiocatoreTavoloGiocoPartnerManager;
    public boolean findMatchCCBoolean;
    public boolean gameStartBoolean;
    public String matchmaker;
    public int nextVariantGame;

    /**
     * Retry step for the ScopaAsso table listener. Each call re-arms the application timer until
     * the 10th consecutive call, which resets the counter to 0 and stops. Starting from 0, calls
     * 1–9 re-arm and call 10 does not. Nothing happens once removeGameBoolean is set.
     */
    public final void abortScopaNONRScopaAssoTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener counterAbortScopaAssoTavoloDisponibileListener: "+counterScopaNONRScopaAssoTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener removeGameBoolean: "+removeGameBoolean);
        if(removeGameBoolean){
            return;
        }
        counterScopaNONRScopaAssoTavoloDisponibile++;
        if(counterScopaNONRScopaAssoTavoloDisponibile==10){
            counterScopaNONRScopaAssoTavoloDisponibile=0;
        } else if (getMainActivity()!=null && getMainActivity().getApplication()!=null) {
            ((CustomApplication)getMainActivity().getApplication()).startabortScopaNONRScopaAssoTavoloTimer();
        }
    }

    /**
     * SALVA IL LIVELLO DI GIOCO DATO IN BYTE ARRAY NEL SALVATAGGIO SU GOOGLE
     * @param byteArray dati da memorizzare
     * @param livelloGiocoString stringa descrittiva livello di gioco
     */
    public void executeLivelloGameSaving(byte[] byteArray, String livelloGiocoString) {
        // Silently does nothing without an activity or a last signed-in account. The snapshot
        // "livelloDiGioco" is opened with createIfNotFound set to true, so the first save creates
        // it.
        try {
            if(getMainActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getMainActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getMainActivity(), mAccount);
            if(mSnapshotsClient==null){
                return;
            }
            AppLog.log("GoogleGameManager executeLivelloGameSaving byteArray: "+byteArray);
            mSnapshotsClient.open("livelloDiGioco", true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    try {
                        // getResult() throws if the open failed, and the catch below logs it.
                        // getData() is null when the open returns a conflict, and then nothing is
                        // written.
                        if(task != null && task.getResult() != null) {
                            Snapshot snapshot = task.getResult().getData();
                            AppLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: " + (snapshot != null));
                            if(snapshot != null) {
                                // The bytes replace the snapshot contents, and the description is
                                // stored with the commit.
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
        // Synchronized so that messages are parsed and processed one at a time. Null or blank
        // input is ignored.
        try {
            AppLog.log("GoogleGameManager messageReceiverManager messageString: " + messageString);
            if (messageString == null || messageString.trim().equals("")) {
                return;
            }
            String message = messageString.trim();
            // The sender is found from a position carried in the message. If no participant
            // matches, the message is dropped.
            MultiplayerParticipant participantMultiplayer = getParticipantByPosition(getPositionFromMessage(message));
            AppLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: " + (participantMultiplayer != null));
            if (participantMultiplayer != null) {
                AppLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: "
                        + CardGameManager.getInstance().getStateGame().get("giocatore_di_turno"));
                AppLog.log("GoogleGameManager messageReceiverManager participantMultiplayer.getPositionGameTable(): " + participantMultiplayer.getPositionGameTable());
                // The payload is everything after the first '='. For "a=b=c" it is "b=c". A
                // message with no '=' is dropped.
                int indexOf = message.indexOf("=");
                if (indexOf >= 0) {
                    processMessage(message.substring(indexOf + 1), participantMultiplayer);
                }
            }
        } catch (Exception e) {
            // Any failure while handling a message is logged and otherwise ignored.
            Log.e("ScopaConAccuso", "Exception GoogleGameManager messageReceiverManager");
        }
    }

    /**
     * Same retry rule as the ScopaAsso variant: the timer is re-armed up to 9 times, then the
     * counter goes back to 0.
     */
    public final void abortScopaNONRClassicaTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener counterAbortScopaClassicaTavoloDisponibileListener: "+counterScopaNONRClassicaTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener removeGameBoolean: "+removeGameBoolean);
        if(removeGameBoolean){
            return;
        }
        counterScopaNONRClassicaTavoloDisponibile++;
        if(counterScopaNONRClassicaTavoloDisponibile==10){
            counterScopaNONRClassicaTavoloDisponibile=0;
        } else if (getMainActivity()!=null && getMainActivity().getApplication()!=null) {
            ((CustomApplication) getMainActivity().getApplication()).startabortScopaNONRClassicaTavoloTimer();
        }
    }

    /**
     * SALVA LA PARTITA DATA IN BYTE ASSOCIATA AL PROPRIO ACCOUNT GOOGLE
     * @param byteArray dati da memorizzare
     * @param partitaString stringa descrittiva partita di gioco
     */
    public void executeSfidantiGameSaving(byte[] byteArray, String partitaString) {
        // Works like the level save, but on snapshot "sfidanti".
        try {
            if(getMainActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getMainActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getMainActivity(), mAccount);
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
                            // A conflicting or empty open result ends the callback without
                            // writing.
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

        // Only requestCode 9001 is handled here. Other results pass through untouched.
        if (requestCode == 9001) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result != null && result.isSuccess()) {
                AppLog.log("GoogleGameManager onActivityResult RC_SIGN_IN success");
                // On success the account goes through the same path as any other connection.
                onConnected(result.getSignInAccount());
            } else {
                MainActivity mainActivity = this.mMainActivity;
                if(mainActivity!=null){
                    mainActivity.showDialogMessage(53);
                } else {
                    String message = result.getStatus().getStatusMessage();
                    if (message == null || message.isEmpty()) {
                        message = this.mMainActivity.getString(
                                it.dt.scopaconaccuso.ui.R.string.signin_other_error);
                    }
                    new AlertDialog.Builder(this.mMainActivity)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }

                AppLog.log("GoogleGameManager onActivityResult RC_SIGN_IN not success");
            }
        }
    }

    /**
     * Same retry rule: up to 9 re-arms, then the counter resets to 0.
     */
    public final void abortScopaNRTavoloDisponibileListener(){
        AppLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener counterAbortScopaNRTavoloDisponibileListener: "+counterScopaNRTavoloDisponibile);
        AppLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener removeGameBoolean: "+removeGameBoolean);
        if(removeGameBoolean){
            return;
        }
        counterScopaNRTavoloDisponibile++;
        if(counterScopaNRTavoloDisponibile==10){
            counterScopaNRTavoloDisponibile=0;
        } else if (getMainActivity()!=null && getMainActivity().getApplication()!=null) {
            ((CustomApplication) getMainActivity().getApplication()).startabortScopaNRTavoloTimer();
        }
    }

    /**
     * SALVA LE STATISTICHE DEL GIOCO SU STORAGE ASSOCIATO AL PROPRIO ACCOUNT GOOGLE
     * @param byteArray dati
     * @param statisticheString parametro descrittivo dati da salvare
     */
    public void executeStastisticheGameSaving(byte[] byteArray, String statisticheString) {
        // Works like the level save, but on snapshot "statistics".
        try {
            if(getMainActivity() == null){
                return;
            }
            GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(getMainActivity());
            if(mAccount==null){
                return;
            }
            final SnapshotsClient mSnapshotsClient = Games.getSnapshotsClient(getMainActivity(), mAccount);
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
        // A null account is ignored, and the stored account is left as it was.
        if(googleSignInAccount==null){
            return;
        }
        AppLog.log("GoogleGameManager onConnected(): connected to Google APIs mSignedInAccount != googleSignInAccount : " + (mSignedInAccount != googleSignInAccount));
        // The account is stored before Firebase sign-in and the snapshot loads start, which read
        // the signed-in state.
        mSignedInAccount = googleSignInAccount;
        signInFirebaseWithGoogle(googleSignInAccount);
        // Statistics are loaded only while InterstitialManager is not ready, and challengers only
        // while no session is active.
        if(!(InterstitialManager.getInstance().isReady())){
            loadStatisticheSnapshot();
        }
        if(!(SessionManager.getInstance().isSessionActive())){
            loadSfidantiSnapshot();
        }
        // The sign-in completion steps run only after the current player is fetched. If the fetch
        // fails, only the failure listener runs.
        Games.getPlayersClient(getMainActivity(), googleSignInAccount).getCurrentPlayer().addOnSuccessListener(
                new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        GoogleGameManager.this.onSignInCompleted("onConnected");
                        afterPlayerConnected(GoogleGameManager.this);
                        completePlayerConnection(GoogleGameManager.this);
                        AppLog.log("GoogleGameManager onConnected displayName "+player.getDisplayName());
                    }
                }).addOnFailureListener(createFailureListener(
                        "There was a problem getting the player id!"));
    }

    /**
     * Same retry rule. The message is handed back to the timer so the retry can resend it.
     */
    public final void abortScopaNONRInvioMessaggioGiocatoreListener(String messageString){
        AppLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: "+counterScopaInvioMessaggioGiocatore);
        AppLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: "+removeGameBoolean);
        AppLog.log("GoogleGameManager abortSendMessagePlayer message: "+messageString);
        if(removeGameBoolean){
            return;
        }
        counterScopaInvioMessaggioGiocatore++;
        if(counterScopaInvioMessaggioGiocatore==10){
            counterScopaInvioMessaggioGiocatore=0;
        } else if (getMainActivity()!=null && getMainActivity().getApplication()!=null) {
            ((CustomApplication) getMainActivity().getApplication()).startabortScopaNONRInvioMessaggioGiocatoreTimer(messageString);
        }
    }

    /**
     * TROVA SFIDA MATCHMAKING
     */
    public void findFriendMatchOnline(String sorgente) {
        AppLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+sorgente);
        AppLog.log("GoogleGameManager findFriendMatchOnline() 1");
        // Acts only on a pending request stored by the two-argument overload: a variant other than
        // -1 and a non-empty matchmaker.
        if(nextVariantGame != -1 && !matchmaker.equals("")) {
            AppLog.log("GoogleGameManager findFriendMatchOnline() 2");
            // resetState runs before the new values are assigned, so it cannot clear them.
            resetState();
            if(getMainActivity()!=null){
                getMainActivity().showGameOnlineDialog(false, false, "");
            }
            variantModeMultiplayerGame = nextVariantGame;
            variantModeMPGBoolean=false;
            AppLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+matchmaker);
            AppLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: "+nextVariantGame);
            // The matchmaker string is used directly as the game key under the games root.
            matchGameReference = mDatabase.child(matchmaker);
            idGameMultiplayerString = matchmaker;
            // The pending request is consumed here, so a repeated call does nothing until a new
            // request is stored.
            nextVariantGame = -1;
            matchmaker = "";
            AppLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(matchGameReference != null));
            attachGameListener(false);
            AppLog.log("GoogleGameManager findFriendMatchOnline variantModeMultiplayerGame: " + variantModeMultiplayerGame);
        }
    }

    /**
     * CALLBACK GOOGLE SIGN-IN FAILURE
     */
    public void onDisconnected() {
        AppLog.log("GoogleGameManager onDisconnected()");
        Log.d("Scala40", "GoogleGameManager onDisconnected()");
    }

    /**
     * AGGIUNGE SUBITO UN DATASNAPSHOT LISTENER PER ASCOLTARE SE LA SFIDA VIENE RIMOSSA
     */
    public final void addGameListener() {
        // Does nothing without a game reference. The listener stays registered until it is
        // removed, as findMatchOnline does.
        if (matchGameReference != null) {
            mGameListener = new MatchMaker() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // Once the game is marked removed, later changes are ignored.
                        if(isGameRemoved(GoogleGameManager.this)){
                            return;
                        }
                        // A null value means the game node was deleted. In that case the message
                        // listener is re-added according to whether the game had started, and the
                        // id and in-progress flag are cleared.
                        if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                            AppLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                            GoogleGameManager manager = GoogleGameManager.this;
                            manager.addMessageListener(!isGameStartedOf(manager));
                            setIdGameMultiplayer(GoogleGameManager.this, "");
                            setMatchInProgress(GoogleGameManager.this, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            matchGameReference.addValueEventListener(mGameListener);
        }
    }

    /**
     * TROVA SFIDA CON UN AMICO: SE NON C'E' UNA SFIDA IN CORSO LA AVVIA SUBITO, ALTRIMENTI ESCE PRIMA DA QUELLA ATTUALE
     */
    public void findFriendMatchOnline(String matchmakerString, int variantGameInt) {
        AppLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: "+idGameMultiplayerString);
        AppLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: "+gameStartBoolean);
        AppLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+matchmakerString);
        AppLog.log("GoogleGameManager findFriendMatchOnline variantGame: "+variantGameInt);
        // The request is stored before deciding, so it survives exitGame and can be picked up
        // later by the one-argument overload.
        matchmaker = matchmakerString;
        nextVariantGame = variantGameInt;
        // Starts at once only when there is no current game id and no game has started. Otherwise
        // the current game is left first.
        if(idGameMultiplayerString.equals("") && !gameStartBoolean){
            findFriendMatchOnline("findFriendMatchOnline a due parametri");
        } else {
            exitGame(idGameMultiplayerString, 2, 3);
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
        // Accepts only non-empty info other than "none", and positions 0 to 3.
        if (infoString != null && !infoString.equals("") && !infoString.equals("none") && position >= 0 && position <= 3) {
            try {
                // The first field is the participant id. For example, "abc_scopaconaccuso_x" gives
                // "abc". An input made only of separators splits to an empty array, which the
                // length check rejects.
                String[] infoSplit = infoString.split("_scopaconaccuso_");
                if (infoSplit != null && infoSplit.length >= 1) {
                    MultiplayerParticipant participantMultiplayer = getParticipantByPosition(position);
                    AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                    if (participantMultiplayer != null) {
                        AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: "
                                + participantMultiplayer.getDisplayName());
                        try {
                            participantMultiplayer.setIdParticipant(infoSplit[0]);
                            AppLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: "
                                    + participantMultiplayer.getIdParticipant());
                        } catch (Exception e) {
                            Log.e("ScopaConAccuso",
                                    "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                            e.printStackTrace();
                        }
                        // Opponents are recognised by display name, so a participant sharing this
                        // user's name is not recorded.
                        if (!participantMultiplayer.getDisplayName().equals(getDisplayName())) {
                            SessionManager.getInstance().addOpponent(participantMultiplayer.getIdParticipant(),
                                    participantMultiplayer.getPhotoUrl(), participantMultiplayer.getDisplayName());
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
        (mMMRef = getMatchmakerRef()).runTransaction(new ProtocolOutcome.ProtocolHandler() {

            // Runs on each matchmaker transaction attempt. Every attempt first tears down whatever
            // game this client was attached to, then either opens a new game or joins the one
            // advertised in the matchmaker value. The value has the form
            // "counter_scopaconaccuso_gameId_scopaconaccuso_displayName", or "none" when no game
            // is waiting.
            @Override
            public ProtocolOutcome.ProtocolResult process(MutableData mutableData) {
                // The matchmaker timer is stopped as soon as the handler runs, before any outcome
                // is known, so a later abort does not come from that timer.
                if(mainActivityOf(GoogleGameManager.this)!=null && mainActivityOf(GoogleGameManager.this).getApplication()!=null) {
                    ((CustomApplication) mainActivityOf(GoogleGameManager.this).getApplication()).stopMatchMakerTransactionTimer();
                }

                // Remove any old listeners
                if (gameListenerOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this) != null) {
                    gameRefOf(GoogleGameManager.this).removeEventListener(gameListenerOf(GoogleGameManager.this));
                }
                if (infoListenerOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this).child("info") != null) {
                    gameRefOf(GoogleGameManager.this).child("info").removeEventListener(infoListenerOf(GoogleGameManager.this));
                }
                if (readyListenerOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this).child("readyToPlay") != null) {
                    gameRefOf(GoogleGameManager.this).child("readyToPlay").removeEventListener(readyListenerOf(GoogleGameManager.this));
                }
                if (invitedPlayersListenerOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this).child("invitedPlayers") != null) {
                    gameRefOf(GoogleGameManager.this).child("invitedPlayers").removeEventListener(invitedPlayersListenerOf(GoogleGameManager.this));
                }
                if (messageListenerOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this) != null && gameRefOf(GoogleGameManager.this).child("message") != null) {
                    gameRefOf(GoogleGameManager.this).child("message").removeEventListener(messageListenerOf(GoogleGameManager.this));
                }
                // A counter of 1 means this client was alone in its previous game. That node is
                // deleted so nobody can join a game that its creator has left.
                if (counterOf(GoogleGameManager.this) == 1 && gameRefOf(GoogleGameManager.this) != null) {
                    gameRefOf(GoogleGameManager.this).removeValue();
                }
                // The state is reset even if this attempt later gives up at 559, 572 or 577. In
                // that case the client is left with no game id, counter 0 and no listeners.
                setIdGameMultiplayer(GoogleGameManager.this, "");
                setCounter(GoogleGameManager.this, 0);
                setGameRef(GoogleGameManager.this, null);
                setMessageListener(GoogleGameManager.this, null);
                setGameListener(GoogleGameManager.this, null);
                setReadyListener(GoogleGameManager.this, null);
                setInvitedPlayersListener(GoogleGameManager.this, null);
                setInfoListener(GoogleGameManager.this, null);
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: "+mutableData);
                AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerOf(GoogleGameManager.this));
                if(mutableData!=null && mutableData.getValue(String.class)!=null){
                    AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): "+(String) mutableData.getValue(String.class));
                    String value = (String) mutableData.getValue(String.class);
                    String empty = "none";
                    // "none" means no game is waiting: this client becomes the first participant
                    // and opens a new game under a fresh push() key.
                    if (value.equals("none")) {
                        setCounter(GoogleGameManager.this, 1);
                        // No match found, save as open game
                        GoogleGameManager manager = GoogleGameManager.this;
                        setGameRef(manager, gamesRootOf(manager).push());
                        // The creation time is in milliseconds since the epoch. typeMatch maps
                        // variant 1–5 to a label, and any other value, 6 included, gets the last
                        // label.
                        gameRefOf(GoogleGameManager.this).child("time").setValue(System.currentTimeMillis());
                        gameRefOf(GoogleGameManager.this).child("typeMatch")
                                .setValue(GoogleGameManager.this.getVariantModeMultiplayerGame() == 1 ? "Scopa"
                                : GoogleGameManager.this.getVariantModeMultiplayerGame() == 2 ? "Napola e Rebello"
                                : GoogleGameManager.this.getVariantModeMultiplayerGame() == 3 ? "Assopigliatutto"
                                : GoogleGameManager.this.getVariantModeMultiplayerGame() == 4 ? "Asso con Napola e Rebello"
                                : GoogleGameManager.this.getVariantModeMultiplayerGame() == 5 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                        // The child nodes start as "none" or 0 so that listeners attached later
                        // see a defined value rather than a missing one.
                        gameRefOf(GoogleGameManager.this).child("info").setValue("none");
                        gameRefOf(GoogleGameManager.this).child("readyToPlay").setValue(0);
                        gameRefOf(GoogleGameManager.this).child("message").setValue("none");
                        GoogleGameManager managerKey = GoogleGameManager.this;
                        setIdGameMultiplayer(managerKey, gameRefOf(managerKey).getKey());
                        // This advertises the new game. For example, with key K and name Ann the
                        // value becomes "1_scopaconaccuso_K_scopaconaccuso_Ann".
                        mutableData.setValue(counterOf(GoogleGameManager.this) + "_scopaconaccuso_" + idGameMultiplayerOf(GoogleGameManager.this) + "_scopaconaccuso_" + GoogleGameManager.this.getDisplayName());
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerOf(GoogleGameManager.this));
                    } else {
                        String[] matchMakerSpli = ((String) mutableData.getValue(String.class)).split("_scopaconaccuso_");
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: "+matchMakerSpli.length);
                        // A value with fewer than three fields cannot supply a game id, so the
                        // attempt gives up instead of joining.
                        if (matchMakerSpli.length < 3) {
                            return ProtocolOutcome.empty();
                        }
                        setIdGameMultiplayer(GoogleGameManager.this, matchMakerSpli[1]);
                        AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerOf(GoogleGameManager.this));
                        try {
                            // A counter that is not numeric throws here and ends the attempt with
                            // ProtocolOutcome.empty().
                            setCounter(GoogleGameManager.this, Integer.parseInt(matchMakerSpli[0]));
                            AppLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: "+counterOf(GoogleGameManager.this));
                            GoogleGameManager manager = GoogleGameManager.this;
                            setCounter(manager, counterOf(manager) + 1);
                            // The joiner increments the counter. When it reaches
                            // getMaxParticipants() the slot is reset to "none", so the next
                            // searcher opens a new game. For example, with a maximum of 2,
                            // "1_scopaconaccuso_K_scopaconaccuso_Ann" becomes "none". With a
                            // maximum of 4, "2_…" becomes "3_scopaconaccuso_K_scopaconaccuso_<own
                            // name>", since the advertised name is overwritten with the joiner's.
                            mutableData.setValue(counterOf(GoogleGameManager.this) != GoogleGameManager.this.getMaxParticipants()
                                    ? counterOf(GoogleGameManager.this) + "_scopaconaccuso_" + idGameMultiplayerOf(GoogleGameManager.this) + "_scopaconaccuso_"
                                    + GoogleGameManager.this.getDisplayName() : empty);
                        } catch (Exception e) {
                            return ProtocolOutcome.empty();
                        }
                    }
                    return ProtocolOutcome.fromMessage(mutableData);
                }
                return ProtocolOutcome.empty();
            }

            @Override
            public void send(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                AppLog.log("GoogleGameManager findMatchOnline onComplete commit: "+commit);
                AppLog.log("GoogleGameManager findMatchOnline onComplete dataSnapshot: "+dataSnapshot);
                // Only a committed transaction attaches to the game, with table position 0.
                // Otherwise the abort check decides what happens next.
                if(commit) {
                    setTakePosizioneGiocatoreTavoloGiocoPartnerManager(GoogleGameManager.this, 0);
                    GoogleGameManager.this.attachGameListener(true);
                } else {
                    checkAbortRequest(GoogleGameManager.this, "findMatchOnline");
                }
            }
        });
    }

    /**
     * CERCA GLI UTENTI ONLINE NELL'ULTIMA ORA NON PRESENTI TRA QUELLI SELEZIONATI E LI PASSA ALL'APPLICAZIONE
     * @param utentiSelezionatiList identificativi utenti selezionati
     */
    public void queryUserOnlineInvited(List<String> utentiSelezionatiList) {
        try {
            final List<String> utentiSelezionatiListFinal = utentiSelezionatiList;
            AppLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: " + utentiSelezionatiList);
            final long lastSeen = System.currentTimeMillis();
            final String filterLastSeenUserState = "time";
            // This selects users whose "time" is within the last hour (60*60*1000 = 3,600,000 ms
            // before now). Ordered by time from that cutoff and limited to the first 2, it returns
            // at most two users, starting from the oldest recent time.
            DataQuery mQueryRef = userInfoRef.orderByChild(filterLastSeenUserState).startAt((long) (lastSeen - (60 * 60 * 1000))).limitToFirst(2);
            mQueryRef.addValueEventListener(new MatchMaker() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot2) {
                    ArrayList<String> arrayListNotification = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot2.getChildren()) {
                        AppLog.log("GoogleGameManager queryUserOnlineInvited key: " + postSnapshot.getKey());
                        // Users already selected are skipped. So after filtering the list may hold
                        // fewer than 2 keys, or be empty, and it is still sent.
                        if (utentiSelezionatiListFinal != null && utentiSelezionatiListFinal.contains(postSnapshot.getKey())) {
                            continue;
                        }
                        arrayListNotification.add(postSnapshot.getKey());
                    }
                    CustomApplication.getInstance().sendInviteNotifications(arrayListNotification);
                    // This is a one-shot read: the listener removes itself after the first
                    // delivery or cancellation. A cancellation passes null rather than an empty
                    // list.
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

}
