// Stand-in for Firebase Auth (com.google.firebase.auth): not served here, and no Firebase server.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for Firebase Auth's FirebaseUser: the signed-in user's profile, taken from the claims
 * of the Google ID token that signed in.
 */
public class FirebaseUser {

    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    FirebaseUser(String displayName, String email, Uri photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
