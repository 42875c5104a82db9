// Stand-in for Firebase Auth (com.google.firebase.auth): not served here, and no Firebase server.
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential: what a sign-in presents. Here it holds the Google
 * ID token that GoogleAuthProvider wrapped.
 */
public abstract class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
