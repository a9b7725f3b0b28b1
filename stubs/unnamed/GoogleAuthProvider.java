// Stand-in for Firebase Auth's GoogleAuthProvider: the credential of a Google id token.
package unnamed;

import com.google.firebase.auth.AuthCredential;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The stand-in signs in with the id token alone; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
