// Stand-in for the Google Sign-In account: the local account's id, name and photo, and an id token carrying them.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isExpired() {
        return false;
    }

    /** The account's claims (sub, name, picture) as JSON, unsigned: what Firebase Auth signs in with. */
    public String getIdToken() {
        return new JSONObject(Map.of("sub", id, "name", displayName, "picture", String.valueOf(photoUrl))).toString();
    }
}
