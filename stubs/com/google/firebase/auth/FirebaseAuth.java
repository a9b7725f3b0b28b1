// Stand-in for Firebase Auth: signing in with a Google id token makes the current user from the token's claims.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        try {
            // This parses the token as plain JSON claims, unlike Firebase, which verifies a signed
            // token remotely.
            JSONObject claims = new JSONObject(credential.idToken);
            currentUser = new FirebaseUser("uid" + claims.getString("sub"), claims.getString("name"), Uri.parse(claims.getString("picture")));
            return Tasks.forResult(currentUser);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
