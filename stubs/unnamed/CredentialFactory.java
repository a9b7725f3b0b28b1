// Stand-in for Firebase Auth's GoogleAuthProvider: the credential of a Google id token.
package unnamed;

import com.google.firebase.auth.AuthCredential;

public final class CredentialFactory {

    private CredentialFactory() {
    }

    public static AuthCredential fromIdToken(String idToken) {
        return new AuthCredential(idToken);
    }
}
