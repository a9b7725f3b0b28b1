package unnamed;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.SettingsActivity;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

// Google Play Games and Firebase session handling: participant bookkeeping, listener
// wiring on the match database, friend loading and the sign-in flow.
public class GoogleGameManager {

    public DatabaseReference matchGameReference;
    public DatabaseReference messageRef;
    public MatchMaker infoListener;
    public MatchMaker classicaTableListener;
    public MatchMaker nrTableListener;
    public MatchMaker assoTableListener;
    public MatchMaker assoNrTableListener;
    public MatchMaker readyListener;
    public MatchMaker sbarazzinoNrTableListener;

    public MainActivity activity;

    public MatchMaker turnListener;
    public MatchMaker cardListener;
    public MatchMaker deleteCallback;
    public MatchMaker player2BisListener;

    public Uri photoUri;

    public RoomState signInHelper = null;

    public GoogleSignInAccount account = null;

    public String gameId= null;

    public String userId = null;

    public byte[] payload = null;

    public String idGameMultiplayer= "";

    public String playerName = "";

    public String displayName = "";

    /**
     * -1 means no current state; resetTurnState returns states 0, 2 and 5 to this value.
     */
    public int currentPlayerIndex = -1;

    public String lastMessage = "";

    public int gameMode = 1;

    /**
     * There are two slots, one per player, filled by addParticipant.
     */
    public Participant[] players = new Participant[2];

    public Participant currentParticipant = null;

    public boolean isGameStarted = false;

    public boolean friendsLoaded = false;

    public boolean active = false;

    public HashSet invitedIds = new HashSet<>();

    public boolean processing = false;

    public boolean abortPending = false;

    public final int configCode;
    public final String configName;
    public FirebaseUser firebaseUser;
    public GameConfig authClient;
    public DatabaseReference gamesReference;
    public DatabaseReference onlineUsersRef;
    public DatabaseReference classicaTableRef;
    public DatabaseReference nrTableRef;
    public DatabaseReference classicaMatchmakerRef;
    public DatabaseReference matchesReference;
    public DatabaseReference assoMatchmakerRef;
    public DatabaseReference assoNrMatchmakerRef;
    public DatabaseReference participantsRef;
    public boolean removeGame;
    public int abortTransactionCount;
    public int deleteMatchMakerCounter;
    public int deleteMeInfoCount;
    public int deleteParticipantCount;
    public int counterAbortScopaClassicaTavolo;
    public int counterAbortScopaNRTavolo;
    public int cardsPlayed;
    public int bonusPoints;
    public int abortReadyCounter;
    public int addInfoPlayerCounter;
    public int closeRoomCounter;
    public int abortReadTimeRoomCounter;
    public int ackCount;
    public int abortSbarazzinoNRCounter;
    public int abortScopaAssoCounter;
    public String idGameMultiplayerString;
    public boolean isHost;
    public boolean topicSubscribed;
    public boolean hasPendingMove;
    public boolean isBusy;
    public String matchmakerKey;
    public int pendingCount;
    public String playerIndex;
    public List availableTables;

    public final void addParticipantInfo(String playerInfo) {
        try {
            // Null, "" and "none" mean there is no info to merge. Any other failure is caught
            // below and only logged.
            if (playerInfo != null && !playerInfo.equals("") && !playerInfo.equals("none")) {
                // Fields: [0] token, [1] display name, [3] app version, [4] level
                String[] split = playerInfo.split("_");

                // At least five fields are required, although field 2 is never read. Fields are
                // found by position, so an underscore inside the token or the name moves every
                // later field.
                if(split == null || split.length<5){
                    return;
                }

                String displayNameUserPlayer = split[1];

                // The participant is looked up by the name in field 1. If no match is found, the
                // whole string is ignored and nothing is stored for later.
                Participant participantMultiplayer = getParticipantByDisplayName(displayNameUserPlayer);

                AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer!=null));

                if(participantMultiplayer!=null) {

                    AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());

                    participantMultiplayer.setToken(split[0]);

                    participantMultiplayer.setDisplayName(split[1]);

                    // Version and level are parsed in separate try blocks, so a non-numeric
                    // version still lets the level be stored, and the reverse.
                    try {
                        participantMultiplayer.setVersion(Integer.parseInt(split[3]));
                    }catch (Exception e){
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer error setVersionApp");
                    }

                    try {
                        participantMultiplayer.setLevel(Integer.parseInt(split[4]));

                        // Role 1 marks this device's own participant, as set by addParticipant.
                        // Only the opponent's level is shown on screen.
                        if(getActivity()!=null && participantMultiplayer.getRole()!=1){
                            getActivity().setVisibilityLivelloOpponent(participantMultiplayer.getLevel());
                        }

                        AppLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLivello(): " + participantMultiplayer.getLevel());
                    }catch (Exception e){
                        Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                    }

                    // No notification is sent when the entry is this user's own, which is decided
                    // by comparing display names.
                    if (!participantMultiplayer.getDisplayName().equals(getDisplayName())) {
                        // Send a notification to the other participant
                        SessionManager.getInstance().sendNotification("", participantMultiplayer.getToken(), participantMultiplayer.getDisplayName());
                    }
                }
            }
        }catch(Exception e){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager addInfoParticipantMultiplayer");
        }
    }

    public final void signInFirebase(GoogleSignInAccount account) {

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        // The Play Games account supplies the ID token used for the Firebase credential. The
        // callbacks run on getActivity(), so that activity must be non-null here.
        auth.signInWithCredential(CredentialFactory.fromIdToken(account.M1()))
                .addOnCompleteListener(getActivity(), new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {

                            setFirebaseUser(GoogleGameManager.this, auth.getCurrentUser());

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + getFirebaseUser(GoogleGameManager.this).getDisplayName());

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + getFirebaseUser(GoogleGameManager.this).getPhotoUrl());

                            if(getFirebaseUser(GoogleGameManager.this)!=null){

                                // The Firebase display name is used as the stored id only when
                                // none is set yet, so an existing value is never overwritten.
                                if(getOpponentId(GoogleGameManager.this)==null || getOpponentId(GoogleGameManager.this).equals("")) {
                                    setOpponentId(GoogleGameManager.this, getFirebaseUser(GoogleGameManager.this).getDisplayName());
                                    storeOpponentId(GoogleGameManager.this);
                                }

                                onFirebaseSignedIn(GoogleGameManager.this);

                                // The flag is cleared before pending invites are loaded, so they
                                // load once per sign-in and not on every later auth completion.
                                if(isSignedInFlag(GoogleGameManager.this)){

                                    setSignedIn(GoogleGameManager.this, false);

                                    if(getActiveActivity(GoogleGameManager.this)!=null){
                                        getActiveActivity(GoogleGameManager.this).loadPendingInvite();
                                    }
                                }
                            }

                            // Online presence is published only when notifications are enabled,
                            // but FCM is enabled after every successful sign-in.
                            if (SettingsActivity.isNotificationEnabled()) {
                                // User is available
                                updateUserOnline("managerCredentialFirebase userFirebase");
                            }

                            enableFCM();

                            AppLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + getFirebaseUser(GoogleGameManager.this).getUid());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener(){
            @Override
            public void onFailure(Exception exception){

                AppLog.log("GoogleGameManager firebaseAuthWithPlayGames onFailure: "+exception.getMessage());

            }
        });
    }

    public void addTimeListener() {
        if(getActivity()!=null && getActivity().getApplication()!=null) {
            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.stopAbortReadTimeRoomTimer();
        }

        matchGameReference.child("time").addValueEventListener(new MatchMaker() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                onTimeReadFailed(GoogleGameManager.this);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node or a value that is not a long counts as a failed read, the same
                // as a cancelled listener.
                if (dataSnapshot != null && dataSnapshot.getValue(Long.class)!=null) {

                    // The hand size is reset before the new generator is installed, so the
                    // waiting-room step that follows starts from an empty hand.
                    setHandSize(GoogleGameManager.this, 0);
                    // The generator is seeded with the long stored under "time", so every client
                    // reading the same node builds a Random that yields the same sequence.
                    // Replacing the seed source or making an extra draw on one side gives the
                    // clients different sequences.
                    setRandom(GoogleGameManager.this, new Random(dataSnapshot.getValue(Long.class)));

                    if (getRandom(GoogleGameManager.this) != null) {
                        managerRcWaitingRoom(false, true);
                    } else {
                        deleteMe(true);
                    }

                } else {
                    onTimeReadFailed(GoogleGameManager.this);
                }
            }

        });
    }

    public void attachMatchListener(final boolean showToastFlag) {
        // This reference must be set before the player, ready and time listeners are attached,
        // since they all read from it. gamesReference and idGameMultiplayerString must already be
        // non-null.
        matchGameReference = this.gamesReference.child(this.idGameMultiplayerString);
        matchGameReference.child("info").runTransaction(new MatchInfoHandler(this, showToastFlag));
    }

    public final void subscribeToTopic() {
        try {
            AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic firebaseMessaggingSubscribeToTopicBool: " + topicSubscribed);
            AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic displayNameUserPlayer: " + displayName);
            // Subscribing happens once, and only with a non-blank name. The topic is
            // "scopaConAccuso" plus the trimmed name, so " abc " subscribes to
            // "scopaConAccusoabc".
            if(topicSubscribed==false && displayName!=null && !displayName.trim().equals("")){

                FirebaseMessaging.getInstance().subscribeToTopic("scopaConAccuso" + displayName.trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The outcome of the subscription is stored so that callers can
                                // see whether it succeeded.
                                setReady(GoogleGameManager.this, task.isSuccessful());
                                AppLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + isReady(GoogleGameManager.this));
                            }
                        });
            }
        }catch (Exception e){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager firebaseMessaggingSubscribeToTopic message: " + e.getStackTrace());
        }
    }

    public void addGameListener(){
        // Nothing is attached once the game is marked for removal or when there is no message
        // reference.
        if(messageRef!=null && !removeGame) {
            messageRef.addValueEventListener(new MatchMaker() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    onMessageCancelled(GoogleGameManager.this);
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    handleMessage(GoogleGameManager.this, dataSnapshot);
                }
            });
        }
    }

    public final void addMessageListener() {
        if (messageRef != null && !removeGame) {
            // Add new child listener on Firebase

            AppLog.log("GoogleGameManager addMessageListener != null");

            // The child listener is kept in infoListener so it can be identified later. It uses
            // the same handler as addGameListener.
            infoListener = new MatchMaker(){

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    onMessageCancelled(GoogleGameManager.this);
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot){
                    handleMessage(GoogleGameManager.this, dataSnapshot);
                }
            };

            messageRef.addChildEventListener(infoListener);
        }
    }

    public void addSlotListener(final int slot){
        if(removeGame){
            return;
        }

        DataQuery reference = null;

        // Slots 1 to 6 select a table or matchmaker reference. Any other value leaves the
        // reference null, and nothing is attached.
        switch(slot){
            case 1:
                reference = classicaTableRef;
                break;
            case 2:
                reference = nrTableRef;
                break;
            case 3:
                reference = classicaMatchmakerRef;
                break;
            case 4:
                reference = matchesReference;
                break;
            case 5:
                reference = assoMatchmakerRef;
                break;
            case 6:
                reference = assoNrMatchmakerRef;
                break;
        }

        if(reference != null) {
            reference.addValueEventListener(new MatchMaker() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    handleSlotData(GoogleGameManager.this, dataSnapshot, slot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Each slot reports cancellation through its own handler, so the slot numbers
                    // here must match the switch above.
                    switch(slot) {
                        case 1:
                            onClassicaTableCancelled(GoogleGameManager.this);
                            break;
                        case 2:
                            onNrTableCancelled(GoogleGameManager.this);
                            break;
                        case 3:
                            onClassicaMatchmakerCancelled(GoogleGameManager.this);
                            break;
                        case 4:
                            onMatchesCancelled(GoogleGameManager.this);
                            break;
                        case 5:
                            onAssoMatchmakerCancelled(GoogleGameManager.this);
                            break;
                        case 6:
                            onAssoNrMatchmakerCancelled(GoogleGameManager.this);
                            break;
                    }

                }
            });
        }
    }

    public final void addParticipant(int index, String idPlayer) {

        AppLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray != null: " + (players != null));
        AppLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray.length: " + players.length);
        AppLog.log("GoogleGameManager addParticipantMultiplayer index: " + index);
        AppLog.log("GoogleGameManager addParticipantMultiplayer token: " + idPlayer);

        // Entries with fewer than three underscore-separated fields are skipped. Every participant
        // starts with role 2.
        if(index >=0 && index <=3 && idPlayer!=null && !idPlayer.equals("")) {

            // Fields: [0] token, [1] display name, [2] local flag ("1")
            String[] participantSplit = idPlayer.split("_");

            AppLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

            if (participantSplit.length >= 3) {

                players[index] = new Participant(index, 2, participantSplit[2].equals("1"), participantSplit[0], participantSplit[1]);

                // The entry whose name matches this user's display name becomes currentParticipant
                // and is switched to role 1.
                if (participantSplit[1].equals(getDisplayName())) {

                    // This is you
                    currentParticipant = players[index];

                    currentParticipant.setRole(1);
                }
            }
        }
    }

    /**
     * Fallback order: the stored activity if it is not being destroyed, then the application's
     * current activity under the condition below, then the stored activity, then the current one.
     * It returns null only when both are null.
     */
    public final MainActivity getActivity() {

        if(this.activity!=null && !activity.isDestroying()){
            return activity;
        }

        if(CustomApplication.getCurrentActivity()!=null && CustomApplication.getCurrentActivity().isDestroying()){
            return CustomApplication.getCurrentActivity();
        }

        if(activity!=null){
            return activity;
        }

        if(CustomApplication.getCurrentActivity()!=null){
            return CustomApplication.getCurrentActivity();
        }

        return null;
    }

    /**
     * availableTables is emptied first. Each listener field is cleared even when its reference is
     * null, so a repeated call does no further work.
     */
    public void removeListeners() {

        if(availableTables!=null) {
            availableTables.clear();
        }

        if (classicaTableListener != null) {
            if (classicaTableRef != null) {
                classicaTableRef.removeEventListener(classicaTableListener);
            }
            classicaTableListener = null;
        }
        if (nrTableListener != null) {
            if (nrTableRef != null) {
                nrTableRef.removeEventListener(nrTableListener);
            }
            nrTableListener = null;
        }
        if (assoTableListener != null) {
            if (classicaMatchmakerRef != null) {
                classicaMatchmakerRef.removeEventListener(assoTableListener);
            }
            assoTableListener = null;
        }
        if (assoNrTableListener != null) {
            if (matchesReference != null) {
                matchesReference.removeEventListener(assoNrTableListener);
            }
            assoNrTableListener = null;
        }
        if (readyListener != null) {
            if (assoMatchmakerRef != null) {
                assoMatchmakerRef.removeEventListener(readyListener);
            }
            readyListener = null;
        }
        if (sbarazzinoNrTableListener != null) {
            if (assoNrMatchmakerRef != null) {
                assoNrMatchmakerRef.removeEventListener(sbarazzinoNrTableListener);
            }
            sbarazzinoNrTableListener = null;
        }
    }

    public final void addPlayersBisListener() {
        try {
            AppLog.log("GoogleGameManager addPlayersBisListener *Players* removeGameBoolean: " + removeGame);
            AppLog.log("GoogleGameManager addPlayersBisListener *Players* matchGameReference == null: " + (matchGameReference == null));
            if (!removeGame && matchGameReference != null) {

                // Add new child listener on Firebase
                AppLog.log("GoogleGameManager addPlayersBisListener *Players* creazione");
                deleteCallback = new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {

                            // Updates are dropped once the game is removed or play is no longer
                            // multiplayer. Exceptions from the handler are swallowed so the
                            // listener stays attached.
                            if (isGameRemoved(GoogleGameManager.this) || !CardGameManager.getInstance().isMultiplayer()) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player1: " + CardGameManager.getInstance().isMultiplayer());
                                AppLog.log("GoogleGameManager addPlayersBisListener player1 RETURN");
                                return;
                            }

                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));
                                // player1Bis is reported as index 0, and player2Bis below as index
                                // 1.
                                handlePlayerBis(GoogleGameManager.this, dataSnapshot.getValue(String.class), 0);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };

                // The listener is attached as a child listener, so it fires for entries under
                // player1Bis and not for the node's own value.
                matchGameReference.child("player1Bis").addChildEventListener(deleteCallback);

                player2BisListener = new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (isGameRemoved(GoogleGameManager.this) || !CardGameManager.getInstance().isMultiplayer()) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player2: " + CardGameManager.getInstance().isMultiplayer());
                                AppLog.log("GoogleGameManager addPlayersBisListener player2 RETURN");
                                return;
                            }

                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));
                                handlePlayerBis(GoogleGameManager.this, dataSnapshot.getValue(String.class), 1);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };

                matchGameReference.child("player2Bis").addChildEventListener(player2BisListener);
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    public void loadFriends(final boolean forceLogin) {
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());

        AppLog.log("GoogleGameManager getAllFriends googleSignInAccount != null: "+(googleSignInAccount!=null));

        if(googleSignInAccount != null) {

            // Load friends. A resolution error means the user has to authorize access to the friends list.
            LeaderboardClient.getClient(getActivity(), googleSignInAccount).loadFriends(20, true)
                    .addOnSuccessListener(new OnSuccessListener() {

                        public void handleFriends(LeaderboardData data) {

                            AppLog.log("GoogleGameManager getAllFriends addOnSuccessListener data != null: "+(data!=null));

                            // A null result is ignored and leaves the profile view unchanged.
                            if(data==null){
                                return;
                            }

                            if (CustomApplication.getCurrentActivity() != null) {
                                CustomApplication.getCurrentActivity().showProfilePlayer((PlayerProfile) data.getProfile(), true, false);
                            }
                        }

                        @Override
                        public void onSuccess(Object leaderboardData) {
                            handleFriends((LeaderboardData) leaderboardData);
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {

                            AppLog.log("GoogleGameManager getAllFriends addOnFailureListener: "+exception.getMessage());

                            // A resolution error means access to the friends list still needs the
                            // user's consent. The profile is shown with the third flag set to mark
                            // that case.
                            if (exception instanceof ResolutionException) {

                                if (CustomApplication.getCurrentActivity() != null) {
                                    CustomApplication.getCurrentActivity().showProfilePlayer(null, false, true);
                                }

                                // Let the user authorize access to the friends list.
                                if (forceLogin) {
                                    try {
                                        PendingIntent pendingIntent = ((ResolutionException) exception).getResolution();
                                        CustomApplication.getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException sendIntentException) {
                                        sendIntentException.printStackTrace();
                                    }
                                }
                            } else {
                                // Any other failure shows the profile with every flag false.
                                if (CustomApplication.getCurrentActivity() != null) {
                                    CustomApplication.getCurrentActivity().showProfilePlayer(null, false, false);
                                }
                            }
                        }
                    });

        }
    }

    public void removeUserOnline(String fonte){
        try {

            AppLog.log("GoogleGameManager removeUserOnline sorgente: "+fonte);
            AppLog.log("GoogleGameManager updateUserOnline idUserOnlineString: "+playerIndex);
            AppLog.log("GoogleGameManager removeUserOnline isAuthFirebase(): "+isAuthFirebase());

            // An empty id means there is no online entry to remove. Clearing the id below makes a
            // second call a no-op.
            if (playerIndex==null || playerIndex.equals("")) {
                return;
            }

            if (onlineUsersRef != null && playerIndex!=null && !playerIndex.equals("")) {
                onlineUsersRef.child(playerIndex).removeValue();

                AppLog.log("GoogleGameManager removeUserOnline idPlayerString: " + playerIndex);
            }

            playerIndex = "";
        }catch(Exception exception){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager removeUserOnline");
            exception.printStackTrace();
        }
    }

    public final void addPlayersListener() {
        try {
            AppLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGame);
            AppLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (matchGameReference == null));

            if (!removeGame && matchGameReference != null) {

                AppLog.log("GoogleGameManager addPlayersListener != null");

                turnListener = new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Values are handled only while the game is live and multiplayer.
                        // Otherwise the update is just logged.
                        if (!isGameRemoved(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayer()) {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                                handlePlayer(GoogleGameManager.this, dataSnapshot.getValue(String.class));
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

                matchGameReference.child("player1").addChildEventListener(turnListener);

                cardListener = new MatchMaker() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!isGameRemoved(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayer()) {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                                AppLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                                handlePlayer(GoogleGameManager.this, dataSnapshot.getValue(String.class));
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

                matchGameReference.child("player2").addChildEventListener(cardListener);

                // The "Bis" listeners are attached only after both player listeners succeed, under
                // the same removal and reference checks.
                addPlayersBisListener();
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    public String getDisplayName() {
        try{
            // The name is filled from the Firebase user only while the cached value is blank. Once
            // set, it is never refreshed here.
            if (displayName == null || displayName.trim().equals("")) {
                if(firebaseUser!=null && firebaseUser.getDisplayName()!=null && !firebaseUser.getDisplayName().equals("")){
                    displayName = firebaseUser.getDisplayName();
                }

                traceCall("getDisplayNameUserPlayer");
            }
            return displayName;
        }catch(Exception exception){
            Log.e("ScopaConAccuso", "Exception GoogleGameManager getDispalyNameUserPlayer");
            // An unexpected error yields "" rather than null.
            return "";
        }
    }

    public void resetTurnState() {
        // Only the states 0, 2 and 5 are cleared
        if(this.currentPlayerIndex ==2 || this.currentPlayerIndex ==0 || this.currentPlayerIndex==5){
            this.currentPlayerIndex =-1;
        }
    }

    public void addReadyToPlayListener() {
        // matchGameReference is set by attachMatchListener, and nothing is attached before that
        // call.
        if (matchGameReference == null) {
            return;
        }
        // Each call adds one to the integer at readyToPlay, for example 1 becomes 2. When the node
        // holds no integer, nothing is incremented and the empty outcome is returned.
        matchGameReference.child("readyToPlay").runTransaction(new ProtocolOutcome.ProtocolHandler() {
            @Override
            public ProtocolOutcome.ProtocolResult process(MutableData mutableData) {
                // The ready-to-play abort timer is stopped as soon as the update is processed,
                // before the outcome is known.
                if(getActiveActivity(GoogleGameManager.this)!=null && getActiveActivity(GoogleGameManager.this).getApplication()!=null) {
                    CustomApplication customApplication = (CustomApplication) getActiveActivity(GoogleGameManager.this).getApplication();
                    customApplication.stopAbortReadyToPlayTimer();
                }
                if(mutableData!=null && mutableData.getValue(Integer.class) != null){
                    int counter = ((Integer) mutableData.getValue(Integer.class)).intValue();
                    counter++;
                    mutableData.setValue(Integer.valueOf(counter));
                    return ProtocolOutcome.fromMessage(mutableData);
                }
                return ProtocolOutcome.empty();
            }

            @Override
            public void send(DatabaseError drc, boolean b, DataSnapshot dS) {
                AppLog.log("GoogleGameManager addReadyToPlay onComplete commit: " + b);
                AppLog.log("GoogleGameManager addReadyToPlay onComplete dataSnapshot: " + dS);
                // Only a committed increment resets the deck size. A rejected one is treated as a
                // failure only when the snapshot carries no integer.
                if(b){
                    setDeckSize(GoogleGameManager.this, 0);
                }else{
                    if(dS == null || dS.getValue(Integer.class) == null){
                        onReadyToPlayFailed(GoogleGameManager.this);
                    }
                }
            }
        });
    }

    public String getPlayerToken(){
        return idGameMultiplayer;
    }

    /**
     * Steps 0, 1, 2 and 4 reset their counters. Step 3 and any other value do nothing.
     */
    public final void resetStep(int passo) {
        switch (passo) {
            case 0:
                deleteMatchMakerCounter = 0;
                break;
            case 1:
                deleteMeInfoCount = 0;
                break;
            case 2:
                deleteParticipantCount = 0;
                break;
            case 4:
                cardsPlayed = 0;
                break;
        }
    }

    public class Participant {

        public int state;

        public String displayName;

        public String playerId;

        public int score;

        public Uri photoUri;

        public int level = -1;

        public String token;

        public int role;

        public int index;

        public String signature;

        public String status;

        public boolean local;

        public boolean connected;

        public int version = -1;

        /**
         * The fifth argument becomes the display name, and the signature field is left null.
         * Score, level and version stay at -1 until they are set.
         */
        public Participant(int index,int role, boolean local, String token, String signature) {
            setIndex(index);
            setRole(role);
            setLocal(local);
            setToken(token);
            setDisplayName(signature);
            setState(0);
            this.signature = null;
            score = -1;
            this.status = "";
            connected = false;
            version = -1;
            level = -1;
        }

        public int getState(){
            return state;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPlayerId(){
            return playerId;
        }

        public int getScore() {
            return score;
        }

        public Uri getPhotoUri(){
            return photoUri;
        }

        public int getLevel(){
            return level;
        }

        public String getToken(){
            return token;
        }

        public int getRole(){
            return role;
        }

        public int getIndex(){
            return index;
        }

        public String getSignature() {
            return signature;
        }

        public String getStatus() {
            return status;
        }

        public boolean isConnected(){
            return connected;
        }

        public boolean isLocal(){
            return local;
        }

        public void setConnected(boolean connected){
            this.connected = connected;
        }

        public void setState(int state){
            this.state = state;
        }

        public void setDisplayName(String displayName){
            this.displayName = displayName;
        }

        public void setPlayerId(String playerId){
            this.playerId = playerId;
        }

        public void setScore(int score){
            this.score = score;
        }

        public void setLevel(int livello){
            this.level = livello;
        }

        /**
         * Every token passes through formatToken, including the one given to the constructor.
         */
        public void setToken(String token){
            this.token = formatToken(GoogleGameManager.this, token);
        }

        public void setLocal(boolean local){
            this.local = local;
        }

        public void setRole(int role){
            this.role = role;
        }

        public void setIndex(int index){
            this.index = index;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setVersion(int version){
            this.version = version;
        }
    }
}
