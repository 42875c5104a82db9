// Stand-in for Firebase Auth (com.google.firebase.auth): not served here, and no Firebase server.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Firebase Auth's FirebaseAuth, without a server: signing in with a Google credential
 * reads the user (name, email, picture) from the claims of its ID token, as the server would after
 * checking it; a token that is not a JWT with a claims part fails the task. No user is signed in
 * at first. signOut() (a real member) also resets the state between tests.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            String[] parts = credential.idToken.split("\\.");
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
        String picture = claims.optString("picture", null);
        currentUser = new FirebaseUser(claims.optString("name", null), claims.optString("email", null),
                picture == null ? null : Uri.parse(picture));
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        currentUser = null;
    }
}
