// Stand-in for Firebase Auth (com.google.firebase.auth): not served here, and no Firebase server.
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's GoogleAuthProvider: turns a Google ID token into a credential.
 */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken) {
        };
    }
}
