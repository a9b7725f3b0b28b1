package unnamed;

/**
 * The join-room transaction on games/<id>/info: puts this player's entry (getRoomPrefix,
 * "nick_displayName_1") among the room's entries, joined by "_scopaconaccuso_". Once it commits,
 * the room's listeners are attached as createRoom attaches them; otherwise abortAddInfoPlayer
 * retries it. A room already full is not entered.
 */
public class MatchInfoHandler implements Transaction.Handler {
    private static final String SEPARATOR = "_scopaconaccuso_";

    private final GoogleGameManager manager;
    private final boolean randomMatch;

    public MatchInfoHandler(GoogleGameManager manager, boolean randomMatch) {
        this.manager = manager;
        this.randomMatch = randomMatch;
    }

    @Override
    public Transaction.Result doTransaction(MutableData data) {
        AppLog.log("GoogleGameManager attachMatchListener doTransaction: " + data);
        // No value: the room is gone
        if (data == null || data.getValue(String.class) == null) {
            return Transaction.abort();
        }
        String info = data.getValue(String.class);
        String me = manager.getRoomPrefix();
        if (info.equals(GoogleGameManager.NONE) || info.equals("")) {
            data.setValue(me);
            return Transaction.success(data);
        }
        // An entry of this player already there (e.g. left offline) is replaced in its place
        String[] entries = info.split(SEPARATOR);
        String displayName = manager.getDisplayName();
        boolean found = false;
        for (int i = 0; i < entries.length; i++) {
            String[] fields = entries[i].split("_");
            if (fields.length >= 3 && fields[1].equals(displayName)) {
                entries[i] = me;
                found = true;
            }
        }
        // A room whose seats are all taken is not entered (abortAddInfoPlayer retries, then gives up)
        if (!found && entries.length >= manager.getRequiredPlayers()) {
            return Transaction.abort();
        }
        data.setValue(found ? String.join(SEPARATOR, entries) : info + SEPARATOR + me);
        return Transaction.success(data);
    }

    @Override
    public void onComplete(DatabaseError error, boolean committed, DataSnapshot current) {
        AppLog.log("GoogleGameManager attachMatchListener onComplete commit: " + committed);
        if (!committed) {
            manager.abortAddInfoPlayer(randomMatch);
            return;
        }
        manager.addInfoPlayerCounter = 0;
        DatabaseReference game = manager.matchGameReference;

        manager.messageRef = game.child("message");
        manager.addMessageListener();

        manager.setMyInfoPlayerValue();

        manager.addPlayersListener();

        manager.infoListener = manager.createInfoListener();
        game.child("info").addValueEventListener(manager.infoListener);

        manager.readyListener = manager.getReadyToPlayValueEventListener();
        game.child("readyToPlay").addValueEventListener(manager.readyListener);

        // Only a friend room counts its invited players
        if (!randomMatch) {
            manager.invitedPlayersListener = manager.getInvitedPlayersValueEventListener();
            game.child("invitedPlayers").addValueEventListener(manager.invitedPlayersListener);
        }

        manager.addGameListener();

        CardGameManager.getInstance().setMultiplayer(true);
    }
}
