/*
 * Runs the app's main screen: a navigation drawer whose items either swap fragments in the content
 * area through showFragment or start other activities, plus a sliding player panel. On create it
 * loads remote settings into the static AppState, or falls back to offline songs, then shows the
 * dashboard and asks the Play update and review services to run their flows. showFragment and
 * onBackPressed share the fragment manager's back stack and use fragment tags equal to screen
 * titles to restore the action bar title. onActivityResult tells in-app update results from sleep
 * timer results by request code, and onDestroy stops the player service only while playback is
 * paused.
 */
package com.obmetra.santali;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.artistsearch.AllSongsFragment;
import app.artistsearch.CategoriesFragment;
import app.artistsearch.DashboardFragment;
import app.artistsearch.DownloadsFragment;
import app.artistsearch.FavouritesFragment;
import app.artistsearch.MyPlaylistFragment;
import app.artistsearch.MyPlaylistFragment2;
import app.model.AppConfig;
import app.model.Song;
import app.api.CompletionListener;
import app.model2.OnlineMp3List;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.tasks.Task;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.ConsentManager;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.UserSession;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.EventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener, UpdateChecker.UpdateListener {

    /**
     * Sets the status bar colour and reports network availability; onCreate uses it to choose
     * between the online and offline data load.
     */
    PlaybackHelper screenHelper;
    FragmentManager fragmentManager;
    /**
     * Created in onCreate before any data load, because both the success and failure paths of
     * fetchAppDetails call requestConsentInfo on it.
     */
    ConsentManager adHelper;

    UserSession headerSession;
    /**
     * Looked up in onCreate before the first updateHeader call, which hides it when sign-in is
     * disabled.
     */
    MenuItem suggestMenuItem;
    com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    ReviewManager reviewManager;
    /**
     * Request code for the immediate in-app update flow; onActivityResult checks it first so
     * update results never reach the sleep timer branch, whose screens are started with request
     * code 0.
     */
    private int updateRequestCode = 11;

    /**
     * Called from onCreate and again from onResume, so a sign-in change made while another screen
     * was in front appears when this one returns.
     */
    private void updateHeader() {
        // Unless AppState.signInEnabled is set, the suggest menu item is hidden and the header is not
        // filled in.
        if (AppState.signInEnabled) {
            if (AppState.signedIn) {
                pro_name.setText(headerSession.getUserName());
                pro_email.setText(headerSession.getUserEmail());

                sing_in_request.setVisibility(View.GONE);
                sing_in_details.setVisibility(View.VISIBLE);

                // The same user image is loaded twice: once as the avatar and once, blurred, as
                // the header background, each with its own placeholder shown while loading.
                RequestCreator avatarLoad = Picasso.get().load(headerSession.getUserImage());
                avatarLoad.placeholder(R.drawable.user);
                avatarLoad.into(pro_image);

                RequestCreator backgroundLoad = Picasso.get().load(headerSession.getUserImage());
                backgroundLoad.placeholder(R.drawable.nav_header_bg);
                backgroundLoad.transform(new jp.wasabeef.picasso.transformations.BlurTransformation(getApplicationContext(), 100, 1));
                backgroundLoad.into(headerImage);

            } else {
                sing_in_details.setVisibility(View.GONE);
                sing_in_request.setVisibility(View.VISIBLE);
            }

        } else {
            suggestMenuItem.setVisible(false);
        }
    }

    /*Show Dialog Before Exit Application*/
    private void showExitDialog() {
        AlertDialog.Builder builder;
        // The themed dialog style is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        // Only the positive button finishes the activity; cancel just closes the dialog.
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /*Show Home Dashboard View*/
    private void showDashboard() {
        // Because the title equals the dashboard string, showFragment replaces the container
        // content instead of stacking, and the drawer's home item is marked.
        showFragment(new DashboardFragment(),getResources().getString(R.string.dashboard), fragmentManager);
        nav_view.setCheckedItem(R.id.nav_home);
    }


    private void openUrl(String url) {

        // If no app can handle the URL, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Chooses the countdown screen only when an end time exists and is still ahead; with now at
     * 1000 ms and an end at 1300 ms it gives CountdownActivity, while a null end or one at 900 ms
     * gives SetTimerActivity. CLEAR_TOP reuses an instance already in the task.
     */
    Intent getTimerIntent(Date now, Date endTime) {
        return new Intent(this, endTime != null && endTime.getTime() > now.getTime() ? CountdownActivity.class : SetTimerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public final void startSleepTimer() {
        Date endTime = SleepTimerStore.getInstance(this).getEndTime();
        // Started for a result with request code 0, so its outcome is handled by the switch in
        // onActivityResult.
        startActivityForResult(getTimerIntent(new Date(), endTime), 0);
    }

    /*Fetch Data and Setting From Web Server*/
    public void fetchAppDetails() {
        // enqueue runs the request in the background, so onCreate goes on to showDashboard before
        // any settings arrive and the callbacks run later.
        Call<OnlineMp3List> call = ApiClient.getApi().getAppDetails("https://music.example/newapi.php?method_name=app_detail&page=0");
        call.enqueue(new Callback<OnlineMp3List>() {
            @Override
            public void onResponse(Call<OnlineMp3List> call, Response<OnlineMp3List> response) {
                // Reads only the first config entry; an empty data list or a null body counts
                // as a failure.
                if (response.body() == null || response.body().getOnlineMp3List().isEmpty()) {
                    onFailure(call, null);
                    return;
                }
                AppConfig appDetails = response.body().getOnlineMp3List().get(0);
                String app_name = appDetails.getAppName();
                String app_logo = appDetails.getAppLogo();
                String app_version = appDetails.getAppVersion();
                String app_description = appDetails.getAppDescription();
                String app_author = appDetails.getAppAuthor();
                String app_contact = appDetails.getAppContact();
                String app_email = appDetails.getAppEmail();
                String app_website = appDetails.getAppWebsite();
                String app_privacy_policy = appDetails.getAppPrivacyPolicy();
                String app_developed_by = appDetails.getAppDevelopedBy();

                // Stored in the static AppState so other screens can read the ad settings once
                // this callback has run.
                AppState.bannerAdUnit = appDetails.getBannerAdId();
                AppState.interstitialAdUnit = appDetails.getInterstitialAdId();
                AppState.nativeAdUnit = appDetails.getNativeAdId();

                // parseBoolean yields true only for "true" in any letter case; null or any other
                // text turns the feature off.
                AppState.bannerAdOn = Boolean.parseBoolean(appDetails.getBannerAd());
                AppState.interstitialAdOn = Boolean.parseBoolean(appDetails.getInterstitialAd());
                AppState.nativeAdOn = Boolean.parseBoolean(appDetails.getNativeAd());
                // parseInt throws NumberFormatException on null or non-numeric text, which would
                // end this callback before the consent request and song refresh below.
                AppState.nativeAdCount = Integer.parseInt(appDetails.getNativeAds());
                AppState.publisherId =  appDetails.getPublisherId();
                AppState.interstitialAdClicks = Integer.parseInt(appDetails.getInterstitialAdClick());

                AppState.songDownloadOn = Boolean.parseBoolean(appDetails.getSongDownload());
                AppState.appPackageName = appDetails.getPackageName();

                // The constructor takes the description before the version, as AboutActivity passes them.
                AppState.appInfo = new AppConfig(app_name, app_logo, app_description, app_version, app_author, app_contact, app_email, app_website, app_privacy_policy, app_developed_by);
                // Consent is requested only after the ad settings above are stored, then the song
                // list is reloaded from the server.
                adHelper.requestConsentInfo();
                songDb.refresh();
            }

            @Override
            public void onFailure(Call<OnlineMp3List> call, Throwable t) {
                // Also reached from onResponse with a null throwable when the body is null or
                // empty, in which case the log reads "Failed null".
                Log.wtf("App Details", "Failed " + t);
                adHelper.requestConsentInfo();
                // Same fallback onCreate uses when there is no network.
                songDb.loadOffline();
            }
        });
    }

    public void showFragment(Fragment fragment, String title,FragmentManager fragmentManager) {
        /*For Clearing Fragment Stack (Backstack)*/
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // The dashboard title selects replace, which drops whatever is in the container; any other
        // title hides the fragment at the index equal to the back stack count and adds the new one
        // on top with a back stack entry and tag named by the title, which onBackPressed reads
        // back.
        if (!title.equals(getString(R.string.dashboard))) {
            fragmentTransaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, fragment, title);
            fragmentTransaction.addToBackStack(title);
        } else {
            fragmentTransaction.replace(R.id.fragment, fragment, title);
        }
        fragmentTransaction.commit();
        getSupportActionBar().setTitle(title);

        // Opening a screen collapses an expanded player panel so the new fragment is visible.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onUpdateAvailable(String newestVersion) {
        // The string passed in is treated as a URL: UPDATE opens it through openUrl, while SKIP
        // only dismisses, so the user can keep using the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Version Available");
        builder.setIcon(R.drawable.playstore);
        builder.setMessage("Please Update Your App To Continue Use");
        builder.setPositiveButton("UPDATE", ((dialog, which) -> {
            openUrl(newestVersion);
        }));
        builder.setNegativeButton("SKIP", ((dialog, which) -> {
            dialog.dismiss();
        }));
        builder.create().show();
    }

    /*Navigation View Drawer Items on Click Listeners*/
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.nav_favourite:
                /*To check if user successfully logged in*/
                if (AppState.signedIn) {
                    showFragment(new FavouritesFragment(), getString(R.string.favourite), fragmentManager);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("from", "");
                    startActivity(intent);
                }
                break;
            case R.id.nav_downloads:
                //Check If Storage Permission Allowed by User Or Not
                if (checkStoragePermission()) {
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }
                break;
            case R.id.nav_music_library:
                startActivity(new Intent(this, OfflineMusicActivity.class));
                break;
            case R.id.nav_myplaylist:
                showFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
                break;
            case R.id.nav_myplaylist_online:
                showFragment(new MyPlaylistFragment2(), getString(R.string.scr_online_playlists), fragmentManager);
                break;
            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_sleep_timer:
                startSleepTimer();
                break;
            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.nav_allsongs:
                showFragment(new AllSongsFragment(), getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_category:
                showFragment(new CategoriesFragment(), getString(R.string.categories), fragmentManager);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            default:
                break;
        }

        // The drawer is closed for every item, including unknown ids, and returning true marks the
        // item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }



    @Override
    public Boolean checkStoragePermission() {
        // The result depends on WRITE_EXTERNAL_STORAGE alone; READ_PHONE_STATE is asked for in the
        // same request, and request code 1 ties the reply to onRequestPermissionsResult.
        int storageCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storageCheck != PackageManager.PERMISSION_GRANTED) {
            // Below Marshmallow no request is made and the method just returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        } else {
            return true;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == updateRequestCode) {
            // This toast shows for every result with the update request code; a result other than
            // RESULT_OK adds a second toast with the code.
            Toast.makeText(this, "Start Downloading", Toast.LENGTH_SHORT).show();
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Update flow failed! Result code: " + resultCode, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Runs for the sleep timer's result: a cancelled result closes the activity (the timer
        // screens open a new one), and any other non-OK code throws.
        switch (resultCode) {
            case RESULT_OK:
                break;
            case RESULT_CANCELED:
                finish();
                break;
            default:
                throw new IllegalArgumentException("Argument resultCode must be be either RESULT_OK or RESULT_CANCELED");
        }
    }

    /*When back button pressed*/
    @Override
    public void onBackPressed() {
        // Back is taken by the first match in this order: open drawer, showing description dialog,
        // expanded player panel, fragment back stack; only when none applies does the exit dialog
        // appear.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // The tag read here is the title showFragment stored; for the dashboard, home,
            // categories or latest titles the drawer marks home again.
            String title = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()).getTag();
            if (title.equals(getString(R.string.dashboard)) || title.equals(getString(R.string.home)) ||  title.equals(getString(R.string.categories)) ||  title.equals(getString(R.string.latest))) {
                nav_view.setCheckedItem(R.id.nav_home);
            }
            getSupportActionBar().setTitle(title);
            // The superclass call pops the top back stack entry.
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    /*Activity Life Cycle on Create()*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*Create Notification Channel*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("general", "Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("EDMT Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The checker reports through onUpdateAvailable because this activity is set as its
        // listener.
        UpdateChecker.UpdateCheckerBuilder updateCheckerBuilder = UpdateChecker.builder(this);
        updateCheckerBuilder.setListener(this);
        updateCheckerBuilder.check();

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        // content_main goes into the content_frame view before the header, fragment manager and
        // dashboard are set up.
        getLayoutInflater().inflate(R.layout.content_main, contentFrameLayout);


        // headerSession and suggestMenuItem must be set before updateHeader, which reads both.
        headerSession = new UserSession(this);
        suggestMenuItem = nav_view.getMenu().findItem(R.id.nav_suggest);
        updateHeader();

        // Static flag, cleared again in onDestroy.
        AppState.mainActivityOpen = true;
        screenHelper = new PlaybackHelper(this);
        screenHelper.setStatusColor(getWindow());
        // Must be assigned before showDashboard and any drawer selection, since showFragment works
        // on this manager.
        fragmentManager = getSupportFragmentManager();


        nav_view.setNavigationItemSelectedListener(this);


        // The completion callback does nothing, so a finished consent request triggers no further
        // step here.
        adHelper = new ConsentManager(this, new CompletionListener() {
            @Override
            public void onComplete() {

            }
        });


        // Both branches request consent; only the song source differs, an online refresh after
        // settings load or the offline list.
        if (screenHelper.isNetworkAvailable()) {
            fetchAppDetails();
        } else {
            adHelper.requestConsentInfo();
            songDb.loadOffline();

        }

        /*Show Dashboarad On First Time*/
        showDashboard();

        // Creates instance of the manager.
        appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);

        // The immediate update starts only when no download is running and the immediate type is
        // allowed; its result returns to onActivityResult with updateRequestCode.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // DOWNLOADING is checked so a flow that is already running is left alone here; onResume
            // handles only that case, so a started update resumes when the user comes back.
            if (appUpdateInfo.installStatus() != InstallStatus.DOWNLOADING) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                                this,
                                updateRequestCode);
                    } catch (IntentSender.SendIntentException e) {
                        // A failure to start the flow is only printed, and the app carries on
                        // without updating.
                        e.printStackTrace();
                    }
                }
            }
        });


        reviewManager = ReviewManagerFactory.create(this);
        // A review flow is requested on each creation of this activity; if the request fails
        // nothing is shown, and the empty success listener means the outcome is not used.
        Task<ReviewInfo> flow = reviewManager.requestReviewFlow();
        flow.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(this, reviewInfo).addOnSuccessListener(task1 -> {
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        AppState.mainActivityOpen = false;
        // Static player held by PlayerService; null means there is no player to stop.
        com.google.android.exoplayer2.ExoPlayer player = PlayerService.player;
        if (player != null) {
            // The service is told to stop only when playback is paused, so music that is playing
            // continues after this activity is destroyed.
            if (!player.getPlayWhenReady()) {
                Intent stopIntent = new Intent(getApplicationContext(), PlayerService.class);
                stopIntent.setAction("action.ACTION_STOP");
                startService(stopIntent);
            }
        }
        super.onDestroy();
    }

    /*Call after request permission if true Or False*/
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one checkStoragePermission uses.
        if (requestCode == 1) {
            // Only the first result decides, which is WRITE_EXTERNAL_STORAGE as it is requested
            // first; an empty array, which arrives when the request is interrupted, counts as
            // denied.
            boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isPermissionGranted) {
                Fragment fragment = new DownloadsFragment();
                showFragment(fragment, getString(R.string.downloads), fragmentManager);
            }
            if (!isPermissionGranted) {
                Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHeader();
        // Resumes an immediate update whose download is already running, the only case the
        // onCreate check leaves alone.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                            this,
                            updateRequestCode);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*Shows the given song in the player panel; HomeFragment calls this after filling the queue*/
    public void playSong(Song song, String pageName) {
        // Delegates to updateSongUi with the page name passed through unchanged.
        updateSongUi(song, pageName);
    }


}
