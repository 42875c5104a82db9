// Stand-in for Firebase Auth (com.google.firebase.auth): not served here, and no Firebase server.
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult: the result of a sign-in. The app only waits for its
 * task and then reads FirebaseAuth.getCurrentUser(), so it has no members here.
 */
public interface AuthResult {
}
