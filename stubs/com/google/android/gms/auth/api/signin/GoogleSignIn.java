// Stand-in for Google Sign-In: no key and no network; signed out until a sign-in completes with the one local account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import unnamed.GoogleSignInClient;

public class GoogleSignIn {
    private static volatile GoogleSignInAccount account;

    /** The signed-in account, or null when signed out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The stand-in's sign-in state: set when a sign-in completes, null on sign-out. */
    public static void setAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }
}
