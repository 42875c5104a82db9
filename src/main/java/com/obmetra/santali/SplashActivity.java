/*
 * Picks the app's first screen after a short splash. onCreate builds the session, network and
 * storage helpers. On a first open it calls fetchAppDetails, which copies remote settings into
 * static AppState fields, stores them with detailsStore and hands off to launchHomeOrLogin. On
 * later opens it reads push extras into AppState and, after two seconds, routes by auto-login,
 * saved login data and network state. Failures end in showErrorDialog, whose retry button calls
 * fetchAppDetails again, and every route finishes this activity once the next one starts.
 */
package com.obmetra.santali;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.model.AppConfig;
import app.model2.OnlineMp3List;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;
import com.obmetra.utils.UserSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate; the methods below rely on these helpers already existing, so none of them
     * may run before onCreate.
     */
    UserSession userSession;
    PlaybackHelper networkChecker;
    SongDatabase detailsStore;

    /**
     * The retry button is added only when errTitle equals one of the two connection or server
     * title strings, so the match depends on the displayed title text; any other title gets only
     * Exit. Since the dialog cannot be cancelled, the user must pick a button.
     */
    private void showErrorDialog(String errTitle, String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        builder.setTitle(errTitle);
        builder.setMessage(errMsg);
        builder.setCancelable(false);

        if (errTitle.equals(getString(R.string.err_internet_not_conn)) ||
                errTitle.equals(getString(R.string.server_error))) {
            builder.setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Retrying repeats both the network check and the request, so a second failure
                    // opens a fresh dialog.
                    fetchAppDetails();
                }
            });
        }

        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.show();
    }

    private void launchHomeOrLogin() {
        Intent i;
        // The login screen opens only when AppState.signInEnabled is true and this is the first
        // open; clearing the flag first means it is shown once, and later starts go to
        // MainActivity.
        if (AppState.signInEnabled && userSession.isFirstOpen()) {
            userSession.setFirstOpen(false);
            i = new Intent(SplashActivity.this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("from", "");
        } else {
            // Reached when sign-in is disabled or the first-open flag has already been cleared.
            i = new Intent(SplashActivity.this, MainActivity.class);
        }
        startActivity(i);
        finish();
    }

    // Opens the category, artist or album named by a push notification, otherwise the main screen
    private void launchFromNotification() {
        Intent i;
        // An id of "0" means no target of that kind. Categories are checked before artists and
        // albums, so a push carrying several ids opens the category. For example, category "0"
        // with artist "12" opens SongByArtistActivity with id "12".
        if (AppState.openedFromPush && !AppState.pushCategoryId.equals("0")) {
            i = new Intent(SplashActivity.this, SongByCatActivity.class);
            i.putExtra("isPush", true);
            i.putExtra("type", getString(R.string.categories));
            i.putExtra("id", AppState.pushCategoryId);
            i.putExtra("name", AppState.pushCategoryName);
        } else if (AppState.openedFromPush && !AppState.pushArtistId.equals("0")) {
            i = new Intent(SplashActivity.this, SongByArtistActivity.class);
            i.putExtra("isPush", true);
            i.putExtra("type", getString(R.string.artist));
            i.putExtra("id", AppState.pushArtistId);
            i.putExtra("name", AppState.pushArtistName);
        } else if (AppState.openedFromPush && !AppState.pushAlbumId.equals("0")) {
            i = new Intent(SplashActivity.this, SongByAlbumActivity.class);
            i.putExtra("isPush", true);
            i.putExtra("type", getString(R.string.albums));
            i.putExtra("id", AppState.pushAlbumId);
            i.putExtra("name", AppState.pushAlbumName);
        } else {
            i = new Intent(SplashActivity.this, MainActivity.class);
        }
        // CLEAR_TOP is applied to every branch here, while launchHomeOrLogin sets it only on the
        // login intent.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    void hideSystemUi() {
        // Only the fullscreen flag is set, which hides the status bar while the splash layout
        // shows.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void fetchAppDetails() {
        // With no connection no request is made, and the retryable no-internet dialog opens at
        // once.
        if (networkChecker.isNetworkAvailable()) {
            Call<OnlineMp3List> call = ApiClient.getApiService()
                    .getAppDetails("https://api.example/newapi.php?method_name=app_detail&page=0");

            // enqueue sends the request off the main thread, and Retrofit on Android delivers both
            // callbacks on the main thread, so showing dialogs and starting activities inside them
            // is allowed.
            call.enqueue(new Callback<OnlineMp3List>() {
                @Override
                public void onResponse(Call<OnlineMp3List> call, final Response<OnlineMp3List> response) {
                    // A missing body or an empty list goes through onFailure, so the user sees the
                    // same server-error dialog. After this check only the first list entry is
                    // read.
                    if (response.body() == null || response.body().getOnlineMp3List().isEmpty()) {
                        onFailure(call, null);
                        return;
                    }
                    AppConfig appDetails = response.body().getOnlineMp3List().get(0);
                    String appName = appDetails.getAppName();
                    String appLogo = appDetails.getAppLogo();
                    String appDescription = appDetails.getAppDescription();
                    String appVersion = appDetails.getAppVersion();
                    String appAuthor = appDetails.getAppAuthor();
                    String appContact = appDetails.getAppContact();
                    String appEmail = appDetails.getAppEmail();
                    String appWebsite = appDetails.getAppWebsite();
                    String appPrivacyPolicy = appDetails.getAppPrivacyPolicy();
                    String appDevelopedBy = appDetails.getAppDevelopedBy();

                    AppState.bannerAdUnit = appDetails.getBannerAdId();
                    AppState.interstitialAdUnit = appDetails.getInterstitialAdId();
                    AppState.nativeAdUnit = appDetails.getNativeAdId();

                    // Boolean.parseBoolean gives true only for "true" in any letter case. "1",
                    // "yes" or null give false, which leaves that ad kind off.
                    AppState.bannerAdOn = Boolean.parseBoolean(appDetails.getBannerAd());
                    AppState.interstitialAdOn = Boolean.parseBoolean(appDetails.getInterstitialAd());
                    AppState.nativeAdOn = Boolean.parseBoolean(appDetails.getNativeAd());

                    AppState.publisherId = appDetails.getPublisherId();
                    // Unlike the boolean fields, these counts are parsed as decimal integers.
                    AppState.interstitialAdClicks = Integer.parseInt(appDetails.getInterstitialAdClick());
                    AppState.nativeAdCount = Integer.parseInt(appDetails.getNativeAds());
                    AppState.songDownloadOn = Boolean.parseBoolean(appDetails.getSongDownload());
                    AppState.appPackageName = appDetails.getPackageName();
                    // The descriptive fields are bundled into a new AppConfig for
                    // AppState.appInfo, while ad and download settings sit in their own AppState
                    // fields.
                    AppState.appInfo = new AppConfig(appName, appLogo, appDescription, appVersion,
                            appAuthor, appContact, appEmail, appWebsite, appPrivacyPolicy, appDevelopedBy);

                    // Runs once every AppState field above has been assigned and before navigation
                    // leaves this screen.
                    detailsStore.saveAppDetails();

                    launchHomeOrLogin();

                }

                @Override
                public void onFailure(Call<OnlineMp3List> call, Throwable t) {
                    // onResponse also calls this directly with t as null, and then the log reads
                    // "Failed null".
                    Log.wtf("App Details", "Failed " + t);
                    showErrorDialog(getString(R.string.server_error), getString(R.string.err_server));
                }
            });

        } else {

            showErrorDialog(getString(R.string.err_internet_not_conn), getString(R.string.error_connect_net_tryagain));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        hideSystemUi();

        networkChecker = new PlaybackHelper(this);
        userSession = new UserSession(this);
        detailsStore = new SongDatabase(this);

        // Only a first open requests app details here; on later opens this activity never calls
        // fetchAppDetails.
        if (userSession.isFirstOpen()) {
            fetchAppDetails();
        } else {
            try {
                // getExtras() returns null when the intent carries no extras; the resulting
                // exception is caught and the flag falls back to false.
                AppState.openedFromPush = getIntent().getExtras().getBoolean("ispushnoti", false);
            } catch (Exception e) {
                AppState.openedFromPush = false;
            }

            try {
                AppState.openedFromNotification = getIntent().getExtras().getBoolean("isnoti", false);
            } catch (Exception e) {
                AppState.openedFromNotification = false;
            }

            // Without auto-login the saved login data is never checked, and the push target or the
            // main screen opens after the two-second splash.
            if (!userSession.isAutoLogin()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchFromNotification();
                    }
                }, 2000);
            } else {
                if (networkChecker.isNetworkAvailable()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Saved login data marks the user signed in before routing by
                            // notification. Without it the login-or-home choice is made instead.
                            if (userSession.getLoginData() != null) {
                                AppState.signedIn = true;
                                launchFromNotification();
                            } else {
                                launchHomeOrLogin();
                            }
                        }
                    }, 2000);
                } else {
                    // With auto-login but no network, the toast gives the reason and the offline
                    // player opens after the delay instead of any online screen.
                    Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, OfflineMusicActivity.class));
                            finish();
                        }
                    }, 2000);
                }
            }
        }
    }
}
