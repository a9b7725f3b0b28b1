// Stand-in for Google Sign-In's Auth.GoogleSignInApi: a returned sign-in result signs in the one local account.
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {

        /** Signs in when the sign-in returned data; without data (cancelled) the result fails. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, new Status("Accesso annullato"));
            }
            GoogleSignInAccount account = new GoogleSignInAccount("100000000000000000001", "Giocatore",
                    Uri.parse("android.resource://it.dt.scopaconaccuso.ui/" + android.R.drawable.sym_def_app_icon));
            GoogleSignIn.setAccount(account);
            return new GoogleSignInResult(account, new Status(null));
        }
    }
}
