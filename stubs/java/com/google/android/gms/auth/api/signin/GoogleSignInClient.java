// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no Google account service here; the run supplies the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient: hands out the intent of the sign-in screen.
 * No sign-in screen exists here: the caller starts the intent for result, and the run answers it
 * with GoogleSignInAccount.toResultIntent (signed in) or an intent without account (cancelled).
 */
public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
