// Stand-in for the Firebase Auth credential: the Google id token it signs in with.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    public AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
