/*
 * Drives app screens under Robolectric at a fixed phone screen size, against a stub API server
 * started before and stopped after each test. The tests open About from Settings and read fields
 * filled from the server, then again with the network gone and AppState.appInfo cleared; check
 * that About survives an HTTP 500; follow the drawer header to Login or Profile by sign-in state;
 * and check that banner and native ad places stay empty while ad errors are toasted and reported.
 * Static AppState fields are set directly to put the app in the state each case needs.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.obmetra.utils.AppState;
import com.obmetra.utils.UserSession;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.artistsearch.AllSongsFragment;
import stubapi.ApiStubServer;

/** Job 29 (About, from Settings), Profile from the drawer header, and the ads of job 34. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutProfileAdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    /**
     * Clicks the About row of a fully set-up Settings screen and builds the activity that click
     * started; the cast throws if some other activity was started.
     */
    private AboutActivity openAboutFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_setting_about).performClick();
        return (AboutActivity) AppRun.next(settings);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheServerDetailsOrTheSavedCopyOffline() {
        AboutActivity about = openAboutFromSettings();
        // The app name is the sign that the server's answer is on screen; the other fields are
        // read only after it.
        AppRun.await(() -> text(about, R.id.textView_about_appname).equals("Santali Music"));
        assertEquals("2.0", text(about, R.id.textView_about_appversion));
        assertEquals("contact@music.example", text(about, R.id.textView_about_email));
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_email).getVisibility());
        assertEquals("music.example", text(about, R.id.textView_about_site));
        // One app_detail request so far; the offline visit below must not add a second.
        assertEquals(1, ApiStubServer.received("app_detail").size());
        // the logo, under the host that the code names, comes from the server that the setting names
        AppRun.await(() -> ApiStubServer.received("/images/app-logo.png").size() == 1);

        // offline: the copy saved by the visit above
        AppState.appInfo = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        AboutActivity offline = openAboutFromSettings();
        assertEquals("Santali Music", text(offline, R.id.textView_about_appname));
        assertEquals("Stub Server", text(offline, R.id.textView_about_company));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ll_website).getVisibility());
        // Still one request, so the offline screen did not ask the server.
        assertEquals(1, ApiStubServer.received("app_detail").size());
    }

    @Test
    public void aboutStaysOpenWhenTheServerAnswersAnError() throws Exception {
        // Every request now gets status 500 and no body; five simulated seconds let the request
        // fail and be handled before the screen is checked.
        AppRun.serverAnswers(500);
        AboutActivity about = openAboutFromSettings();
        AppRun.settle(5000);
        assertFalse(about.isFinishing());
    }

    @Test
    public void drawerHeaderOpensProfileWhenSignedInElseLogin() {
        // With no saved session the header hides the signed-in details, and the sign-in row starts
        // LoginActivity with the extra from set to app.
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = ((NavigationView) loggedOut.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.GONE, header.findViewById(R.id.sing_in_details).getVisibility());
        header.findViewById(R.id.sing_in_request).performClick();
        Intent login = shadowOf(loggedOut).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("app", login.getStringExtra("from"));

        // The saved session and the static signed-in flag are set before a second MainActivity is
        // built, whose header then leads to the profile.
        UserSession session = new UserSession(app);
        session.saveUser("7", "Asha Murmu", "asha@example.com", null, true);
        session.setLoggedIn(true);
        AppState.signedIn = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        header.findViewById(R.id.sing_in_details).performClick();
        Activity profile = AppRun.next(main);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("Asha Murmu", text(profile, R.id.tv_profile_name));
        assertEquals("asha@example.com", text(profile, R.id.tv_profile_email));
    }

    /**
     * The container must hold exactly one child, an AdView, and that AdView no children, so no ad
     * content was drawn; the cast throws if the child is another view.
     */
    private static AdView adIn(View main, int containerId) {
        ViewGroup container = main.findViewById(containerId);
        assertEquals(1, container.getChildCount());
        AdView ad = (AdView) container.getChildAt(0);
        assertEquals("the ad place stays empty", 0, ad.getChildCount());
        return ad;
    }

    @Test
    public void bannerPlacesStayEmptyAndAnAdErrorIsReported() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 500 ms of simulated time for the main screen to add its four banners before they are
        // checked.
        AppRun.settle(500);
        View root = main.getWindow().getDecorView();
        AdView banner = adIn(root, R.id.banner_container);
        adIn(root, R.id.banner_container1);
        adIn(root, R.id.banner_container2);
        adIn(root, R.id.banner_container3);

        // A failed banner must both show a toast with the message and send an ad_error request
        // with the message and the code as strings; await covers the network trip.
        banner.simulateError(new AdError(1001, "No fill"));
        assertEquals("Error: No fill", ShadowToast.getTextOfLatestToast());
        AppRun.await(() -> !ApiStubServer.received("ad_error").isEmpty());
        Map<String, String> report = ApiStubServer.received("ad_error").get(0);
        assertEquals("No fill", report.get("error"));
        assertEquals("1001", report.get("code"));
    }

    @Test
    public void nativeAdRowsStayEmpty() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the server's app info before the native-ad flag is set by hand.
        AppRun.await(() -> AppState.appInfo != null);
        AppState.nativeAdOn = true; // the server's native_ad switched on
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_allsongs, 0);
        AppRun.settle(300);
        // The all-songs fragment is found by the tag equal to its string resource.
        AllSongsFragment songs = (AllSongsFragment) main.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.all_songs));
        RecyclerView list = songs.getView().findViewById(R.id.rv_song_by_cat);
        // The first page brings 10 rows; scrolling 5000 px down asks for the next page, making 20.
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 5000);
        AppRun.await(() -> list.getAdapter().getItemCount() == 20);

        // the ad network says its ads loaded (the pool holds none), later that it failed
        songs.onAdsLoaded();
        list.scrollToPosition(19);
        AppRun.settle(300);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(19);
        // After onAdsLoaded, position 19 is expected to hold the ad row, view type 900, with its
        // native-ad container gone and no visible text; the message lists any text found.
        assertEquals(900, row.getItemViewType());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.fb_native_ad_container).getVisibility());
        List<String> shown = AppRun.texts(row.itemView);
        assertTrue(shown.toString(), shown.isEmpty());

        songs.onAdError(new AdError(1001, "No fill"));
        AppRun.settle(300);
        // An ad error after loading leaves 21 rows and, unlike the banner error, sends no ad_error
        // report.
        assertEquals(21, list.getAdapter().getItemCount()); // the twenty songs and the empty ad row between them
        assertTrue(ApiStubServer.received("ad_error").isEmpty());
    }
}
