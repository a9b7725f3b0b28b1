// Stand-in for the Play Games PlayersClient: the account's player, with the account's id, name and photo.
package unnamed;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Tasks.forException(new IllegalStateException("Accesso a Google richiesto"));
        }
        return Tasks.forResult(new Player(account.getId(), account.getDisplayName(), account.getDisplayName(), account.getPhotoUrl()));
    }
}
