// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no Google account service here; the run supplies the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account, of which the app reads
 * the ID token. As a real Google ID token does, the token carries the account's name, email and
 * picture as claims (an unsigned JWT here), and the Firebase Auth stand-in reads them from it.
 * toResultIntent is the test and run hook that stands for the user picking an account.
 */
public class GoogleSignInAccount {

    static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * Test/run hook: the result intent of a successful sign-in with the given account. Pass it back
     * to the activity that started GoogleSignInClient.getSignInIntent(), with RESULT_OK. Any
     * argument may be null (then the claim is left out).
     */
    public static Intent toResultIntent(String displayName, String email, String photoUrl) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", email == null ? "0" : email);
            claims.put("name", displayName);
            claims.put("email", email);
            claims.put("picture", photoUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
        return new Intent().putExtra(EXTRA_ID_TOKEN, idToken);
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
