/*
 * Signs a user in with Google, turns the Google ID token into a Firebase credential, then
 * registers that Firebase user with the app's server before leaving for the main screen. onCreate
 * builds the views and the Google client kept in AppState. Tapping the sign-in button launches
 * Google's picker, and onActivityResult hands the returned token to Firebase. Once Firebase
 * succeeds, the server reply decides whether the user is saved in UserSession and AppState.
 * onStart skips the screen when Firebase already holds a user, and the skip button opens the main
 * screen without signing in.
 */
package com.obmetra.santali;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.UserSession;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result from any
     * other activity result.
     */
    private static final int RC_SIGN_IN = 123;
    private FirebaseAuth firebaseAuth;
    Toolbar loginToolbar;
    MaterialButton signInButton;
    ProgressDialog progressDialog;
    CircularProgressBar progressBar;
    MaterialButton skipButton;
    UserSession userPrefs;
    PlaybackHelper statusBarHelper;
    String serverStatus;
    String serverMessage;
    /**
     * Copied from the "from" extra in onCreate, so it becomes null when the extra is absent. Only
     * the value "app" stops a successful login from launching MainActivity.
     */
    private String fromScreen = "";
    /**
     * Replaced by the server's user_id in registerUserOnServer before it is saved.
     */
    String userId = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for every view in this
        // screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void configureGoogleSignIn() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting an ID token for the web client id is what makes account.getIdToken() return a
        // token Firebase can verify.
        builder.requestIdToken(getString(R.string.default_web_client_id));
        builder.requestEmail();
        // Kept in shared AppState rather than a field, and startGoogleSignIn reads it from there,
        // so this must run before the button can be used.
        AppState.googleSignInClient = GoogleSignIn.getClient(this, builder.build());
    }

    private void signInWithGoogleToken(String idToken) {
        // Google's ID token alone is enough for the Firebase credential, so no access token is
        // passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                registerUserOnServer(firebaseAuth);
            } else {
                Toast.makeText(this, "Sing In Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void registerUserOnServer(FirebaseAuth firebaseAuth) {
        // Hides the spinner shown by startGoogleSignIn before the server request starts.
        progressBar.setVisibility(View.GONE);
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // Each value is percent-encoded on its own. A user with no photo sends the literal text
        // "null", because String.valueOf turns a null Uri into that word.
        String url = "https://app.example/newapi.php?method_name=user_register&email=" + Uri.encode(user.getEmail()) + "&image=" + Uri.encode(String.valueOf(user.getPhotoUrl())) + "&name=" + Uri.encode(user.getDisplayName()) + "&model=" + Uri.encode(Build.MODEL) + "&osversion=" + Uri.encode(Build.VERSION.RELEASE);
        Call<JsonObject> call = ApiClient.getApiService().getByUrl(url.replace(" ", "%20"));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // The Gson body is re-parsed with org.json. The reply must be an object
                        // whose "ONLINE_MP3" array holds, as its first element, the success, msg
                        // and user_id fields.
                        JSONArray jsonArray = new JSONObject(String.valueOf(response.body())).getJSONArray("ONLINE_MP3");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        serverStatus = jsonObject.getString("success");
                        serverMessage = jsonObject.getString("msg");
                        userId = String.valueOf(jsonObject.getInt("user_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply is sent to the same handler as a network error, so the
                        // user sees the connection-failure toast.
                        onFailure(call, e);
                        return;
                    }
                    // Only the string "1" counts as success. Any other value shows the server's
                    // message and keeps the user on this screen, though Firebase is already signed
                    // in.
                    if (!"1".equals(serverStatus)) {
                        Toast.makeText(LoginActivity.this, serverMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    userPrefs.saveUser(userId, user.getDisplayName(), user.getEmail(), user.getPhotoUrl(), true);
                    userPrefs.setLoggedIn(true);
                    AppState.signedIn = true;
                    Toast.makeText(LoginActivity.this, "Google Sign In Successful", Toast.LENGTH_SHORT).show();
                    // With no "from" extra, null fails the "app" test and MainActivity opens. With
                    // "from" set to "app", the activity just finishes back to its caller.
                    if (!"app".equals(fromScreen)) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    // signedIn was set just above, so this effectively runs a deferred action
                    // stored in UserSession once, then clears the flag so it does not repeat.
                    if (AppState.signedIn && userPrefs.isLoginActionPending()) {
                        statusBarHelper.runLoginAction();
                        userPrefs.setLoginActionPending(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Failed To Server Connect", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Reading the result throws ApiException when the user cancels or Google sign-in
            // fails.
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogleToken(account.getIdToken());
            } catch (ApiException ignored) {
                // Google sign-in failed or was cancelled; nothing else is done
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button) {
            startGoogleSignIn();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        firebaseAuth = FirebaseAuth.getInstance();
        // May be null, which later counts as "not from app".
        fromScreen = getIntent().getStringExtra("from");
        loginToolbar = findViewById(R.id.toolbar_login);
        setSupportActionBar(loginToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        userPrefs = new UserSession(this);
        statusBarHelper = new PlaybackHelper(this);
        statusBarHelper.setStatusBarColor(getWindow());
        statusBarHelper.setStatusBarIcons(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressBar = findViewById(R.id.progressBar);
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        skipButton = findViewById(R.id.button_skip);
        skipButton.setOnClickListener(view -> openMainActivity());
        configureGoogleSignIn();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any existing Firebase user sends this screen straight to MainActivity, so no server
        // registration or UserSession update happens on this path.
        if (firebaseAuth.getCurrentUser() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void startGoogleSignIn() {
        // Stays visible until registerUserOnServer hides it after Firebase accepts the credential.
        progressBar.setVisibility(View.VISIBLE);
        Intent signInIntent = AppState.googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
