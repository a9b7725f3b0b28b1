// Stand-in for Play Games' client factory (PlayGames/Games): the players and saved-games clients of an account.
package unnamed;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class PlayGamesClients {

    private PlayGamesClients() {
    }

    public static PlayGamesPlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayGamesPlayersClient(account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient();
    }
}
