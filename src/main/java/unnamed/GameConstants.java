package unnamed;

import com.google.android.gms.common.api.Scope;

public final class GameConstants {
    // Saved games live in the app-data folder of the player's account
    public static final Scope SIGN_IN_SCOPE = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private GameConstants() {
    }
}
