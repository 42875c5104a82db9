/*
 * Exercises MainActivity's shell under Robolectric. It covers drawer navigation to fragments and
 * activities, the back stack and exit prompt, and app details loaded from the server with a saved
 * copy used when the server fails or is unreachable. It also covers ad consent through
 * ConsentManager, a failed in-app update result, and the update prompt driven by remote config.
 * openMain clears AppState.appInfo and waits until it is set again, so each check sees details
 * from that launch. Consent and remote config are staged through ConsentInformation, ConsentForm
 * and FirebaseRemoteConfig and reset in tearDown. A screen is identified by its fragment tag,
 * which equals its title string.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ConsentManager;
import com.obmetra.utils.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Job 3 and the update check of job 35: the drawer, the back stack, app details, consent and the update prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainShellTest {
    private Application app;

    /** The app as it starts while the remote config server says that version 3.0 is out. */
    public static class NewVersionOutApp extends TestMyApplication {
        /**
         * Values are staged before super.onCreate so that they are present when startup reads
         * them; the three UpdateChecker keys mark an update as available and give its version and
         * store address.
         */
        @Override
        public void onCreate() {
            Map<String, Object> remote = new HashMap<>();
            remote.put(UpdateChecker.KEY_IS_UPDATE, true);
            remote.put(UpdateChecker.KEY_VERSION, "3.0");
            remote.put(UpdateChecker.KEY_UPDATE_URL, "https://play.example/santali");
            FirebaseRemoteConfig.stageRemoteValues(remote);
            super.onCreate();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppRun.startServer();
        // Closes any form still open from earlier work, so that later closeShownForm calls report
        // only forms shown in this test.
        ConsentForm.closeShownForm(ConsentStatus.UNKNOWN, false);
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
        // Clearing the staged consent info, load error and remote values keeps each test starting
        // with nothing staged.
        ConsentInformation.stageConsentInfo(null, false);
        ConsentForm.stageLoadError(null);
        FirebaseRemoteConfig.reset();
    }

    /** Opens Main as Splash does and waits until its app details have arrived. */
    private MainActivity openMain() {
        // Cleared so that the wait below ends only after this launch has fetched or restored the
        // details.
        AppState.appInfo = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.await(() -> AppState.appInfo != null);
        AppRun.settle(500);
        return main;
    }

    private static void select(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        AppRun.settle(300);
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /**
     * A fragment counts only when it is both found by its tag and visible.
     */
    private static boolean shows(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible();
    }

    /**
     * Takes the next recorded activity intent and returns its class name, or null when none is
     * left.
     */
    private static String startedClass(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The drawer item must set the action bar title and show a fragment tagged with that same
     * title.
     */
    private void assertScreen(MainActivity main, int itemId, int titleRes) {
        select(main, itemId);
        String title = app.getString(titleRes);
        assertEquals(title, title(main));
        assertTrue(title + " shown", shows(main, title));
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        MainActivity main = openMain();
        // Nothing is staged in remote config here, so no dialog of any kind may have been shown.
        assertNull("no update prompt by default", ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.home), title(main));
        assertTrue(shows(main, app.getString(R.string.home)));

        assertScreen(main, R.id.nav_myplaylist, R.string.myplaylist);
        assertScreen(main, R.id.nav_allsongs, R.string.all_songs);
        assertScreen(main, R.id.nav_category, R.string.categories);
        select(main, R.id.nav_home);
        assertEquals(app.getString(R.string.home), title(main));
        // Going back to Home leaves both the dashboard and the home fragment visible.
        assertTrue(shows(main, app.getString(R.string.dashboard)) && shows(main, app.getString(R.string.home)));

        // Downloads asks for storage first, and opens once it is granted
        select(main, R.id.nav_downloads);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(shows(main, app.getString(R.string.downloads)));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertScreen(main, R.id.nav_downloads, R.string.downloads);

        select(main, R.id.nav_music_library);
        // Items that open activities are checked through the class of the intent that each
        // selection records.
        assertEquals(OfflineMusicActivity.class.getName(), startedClass(main));
        select(main, R.id.nav_sleep_timer);
        assertEquals(SetTimerActivity.class.getName(), startedClass(main));
        select(main, R.id.nav_suggest);
        assertEquals(SuggestionActivity.class.getName(), startedClass(main));
        select(main, R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), startedClass(main));

        // Favourites: logged out it asks for a login, logged in it opens
        select(main, R.id.nav_favourite);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries an empty from extra.
        assertEquals("", login.getStringExtra("from"));
        assertFalse(shows(main, app.getString(R.string.favourite)));
        // Login state is written both to the saved session and to the AppState flag before
        // Favourite is selected again.
        new UserSession(app).saveUser("1", "Asha Murmu", "asha@example.com", null, true);
        AppState.signedIn = true;
        assertScreen(main, R.id.nav_favourite, R.string.favourite);
        // The favourites screen asks the server for favourite_songs; the first request must carry
        // the saved user id.
        AppRun.await(() -> !ApiStubServer.received("favourite_songs").isEmpty());
        assertEquals("1", ApiStubServer.received("favourite_songs").get(0).get("user_id"));
    }

    @Test
    public void backGoesToHomeThenAsksBeforeExit() {
        MainActivity main = openMain();
        assertScreen(main, R.id.nav_allsongs, R.string.all_songs);
        assertScreen(main, R.id.nav_myplaylist, R.string.myplaylist);

        // After two screens, back leads to Home rather than the previous screen, and the drawer's
        // checked item follows.
        main.onBackPressed();
        AppRun.settle(300);
        assertEquals(app.getString(R.string.home), title(main));
        assertTrue(shows(main, app.getString(R.string.home)));
        assertFalse(shows(main, app.getString(R.string.myplaylist)));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button keeps Main open; a second back and the positive button then finish
        // it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(0);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void appDetailsAreRefreshedAndRestoredOffline() {
        openMain();
        assertEquals("Santali Music", AppState.appInfo.getAppName());
        // The app details also fill the banner ad unit and the native ad count in AppState.
        assertEquals("0000000000_0000000000", AppState.bannerAdUnit);
        assertEquals(3, AppState.nativeAdCount);

        // Details are cleared and the network is removed before Main is relaunched; a count of one
        // app_detail request means the offline launch sent none and restored the saved copy.
        AppState.appInfo = null;
        AppState.bannerAdUnit = "";
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.settle(1000);
        assertEquals(1, ApiStubServer.received("app_detail").size());
        assertEquals("Santali Music", AppState.appInfo.getAppName());
        assertEquals("0000000000_0000000000", AppState.bannerAdUnit);
    }

    /** Points the app at a loopback server that fails app_detail with an HTTP error and sends the rest on to the stub. */
    private static void appDetailFails() throws Exception {
        String stub = System.getProperty("santali.api");
        AppRun.serve(exchange -> {
            String path = exchange.getRequestURI().toString();
            exchange.getResponseHeaders().add("Location", stub + path.substring(1));
            exchange.sendResponseHeaders(path.contains("app_detail") ? 500 : 307, -1);
            exchange.close();
        });
    }

    @Test
    public void withoutAppDetailsFromTheServerTheSavedOnesAreUsedAndConsentIsAsked() throws Exception {
        // The first launch saves details; the next two launches meet an HTTP error and then no
        // server, and must still show the saved name and ask for consent.
        openMain();
        ConsentInformation.stageConsentInfo(ConsentStatus.UNKNOWN, true);
        appDetailFails();
        openMain();
        assertEquals("Santali Music", AppState.appInfo.getAppName());
        assertTrue("form shown", ConsentForm.closeShownForm(ConsentStatus.NON_PERSONALIZED, false));

        AppRun.serverUnreachable();
        openMain();
        assertEquals("Santali Music", AppState.appInfo.getAppName());
        assertTrue("form shown", ConsentForm.closeShownForm(ConsentStatus.NON_PERSONALIZED, false));
    }

    @Test
    public void aFailedInAppUpdateIsToldAndMainStays() {
        MainActivity main = openMain();
        // Request code 11 is the one Main treats as the update flow.
        main.onActivityResult(11, 1, null); // 1: the update flow failed
        assertEquals("Update flow failed! Result code: 1", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void consentFormOnlyForAnUnknownStatusInTheEea() {
        // Only UNKNOWN inside the EEA shows the form; UNKNOWN outside the EEA and PERSONALIZED
        // inside it must not.
        ConsentInformation.stageConsentInfo(ConsentStatus.UNKNOWN, true);
        openMain();
        assertTrue("form shown", ConsentForm.closeShownForm(ConsentStatus.NON_PERSONALIZED, false));

        ConsentInformation.stageConsentInfo(ConsentStatus.UNKNOWN, false);
        openMain();
        assertFalse(ConsentForm.closeShownForm(ConsentStatus.NON_PERSONALIZED, false));

        ConsentInformation.stageConsentInfo(ConsentStatus.PERSONALIZED, true);
        openMain();
        assertFalse(ConsentForm.closeShownForm(ConsentStatus.NON_PERSONALIZED, false));
    }

    @Test
    public void consentCompletesWhenItsRequestOrFormFails() {
        // A one-slot array lets the lambda count calls; the callback must run once per request
        // whichever step fails.
        int[] completed = {0};
        ConsentManager consent = new ConsentManager(app, () -> completed[0]++);
        consent.requestConsentInfo(); // nothing staged: the consent server is unreachable
        AppRun.settle(0);
        assertEquals(1, completed[0]);

        ConsentInformation.stageConsentInfo(ConsentStatus.UNKNOWN, true);
        // The consent info says a form is needed, but the form fails to load, which must still
        // complete.
        ConsentForm.stageLoadError("form page not found");
        consent.requestConsentInfo();
        AppRun.settle(0);
        assertEquals(2, completed[0]);
    }

    @Test
    public void inEeaFollowsTheRequestLocation() {
        ConsentInformation.stageConsentInfo(ConsentStatus.PERSONALIZED, true);
        // isInEea must report the staged location flag.
        assertTrue(new ConsentManager(app, () -> { }).isInEea());
    }

    @Test
    @Config(application = NewVersionOutApp.class)
    public void newerVersionPromptsToUpdateOrSkip() {
        // Settles once after the application's onCreate has staged the remote values, before Main
        // is opened.
        AppRun.settle(0);
        MainActivity main = openMain();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("SKIP", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(0);
        assertFalse(prompt.isShowing());
        // Skip closes the prompt without starting any activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A second launch shows the prompt again, so skipping is not remembered between launches.
        MainActivity again = openMain();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("UPDATE", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0);
        Intent open = shadowOf(again).getNextStartedActivity();
        // Update must open the configured store address with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://play.example/santali", open.getDataString());
    }
}
