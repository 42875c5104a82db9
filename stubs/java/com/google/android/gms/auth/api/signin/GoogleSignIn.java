// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no Google account service here; the run supplies the account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn: makes the client and reads the account out of the
 * sign-in screen's result. The result carries the account that the run put there with
 * GoogleSignInAccount.toResultIntent; a result without one fails with ApiException, as a
 * cancelled sign-in does.
 */
public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    static final int SIGN_IN_CANCELLED = 12501;
    /** Status code of a missing result (CommonStatusCodes.INTERNAL_ERROR). */
    static final int INTERNAL_ERROR = 8;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(INTERNAL_ERROR)));
        }
        String idToken = data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
