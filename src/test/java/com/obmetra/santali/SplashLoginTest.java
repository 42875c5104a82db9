/*
 * Robolectric tests that drive SplashActivity and LoginActivity against ApiStubServer, then check
 * which activity each one starts, which requests the stub received, and what UserSession,
 * SongDatabase and AppState hold afterwards. Each test starts with a running stub server, a
 * signed-out FirebaseAuth and no push target in AppState. It also keeps the network that was
 * active at that point, so setOnline can switch the device between offline and online.
 * Asynchronous work is awaited with AppRun.await, and delays are passed with AppRun.settle. The
 * helpers click, started and signIn each consume Robolectric's queues of started activities and
 * dialogs, so their order inside a test matters.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.obmetra.utils.AppState;
import com.obmetra.utils.SongDatabase;
import com.obmetra.utils.UserSession;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Jobs 1 and 2: the splash screen's routes and the login screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashLoginTest {
    private Application app;
    /**
     * The default active network, captured in setUp so that setOnline(true) can put it back after
     * a test has gone offline.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppRun.startServer();
        FirebaseAuth.getInstance().signOut();
        // The push fields go back to no target here, so the SplashActivity routes only send a test
        // to a push screen when that test sets them.
        AppState.openedFromPush = false;
        AppState.pushCategoryId = "0";
        AppState.pushArtistId = "0";
        AppState.pushAlbumId = "0";
        // Read before any test calls setOnline(false), so this is the online network the shadow
        // starts with.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
        FirebaseAuth.getInstance().signOut();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // A null active NetworkInfo is how these tests make the app see no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settling with no extra delay lets the button's handler finish before the caller looks
        // for a new dialog or started activity.
        AppRun.settle(0);
    }

    private Intent started(Activity from) {
        // Robolectric removes the intent it returns, so a second call gives the next start or
        // null.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void firstOpenFetchesDetailsSavesThemAndOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The details fetch runs asynchronously, so the test waits for a queued start; peek leaves
        // it in the queue for started() to take.
        AppRun.await(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(1, ApiStubServer.received("app_detail").size());
        Intent next = started(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A successful first open clears the first-open flag, so the next launch skips the fetch.
        assertFalse(new UserSession(app).isFirstOpen());
        // the details were saved: they come back from storage
        AppState.appInfo = null;
        // AppState.appInfo is nulled just before this call, so restoreAppDetails can only succeed
        // by reading storage.
        assertTrue(new SongDatabase(app).restoreAppDetails());
        assertEquals("Santali Music", AppState.appInfo.getAppName());
        assertEquals("0000000000_0000000000", AppState.bannerAdUnit);
    }

    @Test
    public void laterOpensGoToMainOrTheScreenThePushNames() {
        new UserSession(app).setFirstOpen(false);
        SplashActivity plain = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With first-open false, nothing is due after 1500 ms, and Main appears once 2500 ms have
        // passed, so the delay falls between those two times.
        AppRun.settle(1500);
        assertNull("the splash stays for two seconds", started(plain));
        AppRun.settle(1000);
        assertEquals(MainActivity.class.getName(), started(plain).getComponent().getClassName());
        // Later opens send no app_detail request.
        assertTrue(ApiStubServer.received("app_detail").isEmpty());

        // a push launch: the push code leaves the artist id in AppState, the extra says "from a push"
        AppState.pushArtistId = "4";
        AppState.pushArtistName = "Dular Soren";
        // The ispushnoti extra, together with a non-"0" pushArtistId, chooses the artist screen
        // over Main.
        Intent push = new Intent(app, SplashActivity.class).putExtra("ispushnoti", true);
        SplashActivity fromPush = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        AppRun.settle(2500);
        Intent next = started(fromPush);
        assertEquals(SongByArtistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.artist), next.getStringExtra("type"));
        assertEquals("4", next.getStringExtra("id"));
        assertEquals("Dular Soren", next.getStringExtra("name"));
        assertTrue(next.getBooleanExtra("isPush", false));

        // the same ids without the push extra: plain start
        SplashActivity notPush = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.settle(2500);
        assertEquals(MainActivity.class.getName(), started(notPush).getComponent().getClassName());
    }

    @Test
    public void autoLoginOpensMainOnlineAndTheMusicLibraryOffline() {
        UserSession session = new UserSession(app);
        session.setFirstOpen(false);
        // A saved user plus the logged-in flag make the splash sign the user in by itself, which
        // sets AppState.signedIn.
        session.saveUser("7", "Asha Murmu", "asha@example.com", null, true);
        session.setLoggedIn(true);

        SplashActivity online = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.settle(2500);
        assertEquals(MainActivity.class.getName(), started(online).getComponent().getClassName());
        assertTrue(AppState.signedIn);

        setOnline(false);
        SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The offline toast is checked before any settle, so it must be shown while setup() runs;
        // the offline library only opens after the delay.
        assertEquals(app.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        AppRun.settle(2500);
        assertEquals(OfflineMusicActivity.class.getName(), started(offline).getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void firstOpenWithoutNetworkAsksToRetryOrExit() {
        setOnline(false);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On a first open without network the positive button is Exit, and it finishes the splash.
        assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());

        // The first splash never fetched anything, so this launch is still a first open and shows
        // the dialog again.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.try_again), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // still offline: the retry asks again
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each retry that is still offline shows a new dialog object, not the one that was
        // clicked.
        assertTrue(again != dialog && again.isShowing());
        assertTrue(ApiStubServer.received("app_detail").isEmpty());

        // back online: the retry fetches the details and goes on to Login
        setOnline(true);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        AppRun.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(1, ApiStubServer.received("app_detail").size());
        assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void firstOpenWithTheServerDownOrFailingAsksToRetry() throws Exception {
        // The server is stopped while the device stays online, so the request fails at connection
        // rather than at the network check.
        ApiStubServer.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog down = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.try_again), down.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(started(splash));
        // A failed fetch leaves first-open set.
        assertTrue("the next open fetches again", new UserSession(app).isFirstOpen());

        // a server that answers an error asks again; once it is back, the retry goes on to Login
        AppRun.serverAnswers(500);
        click(down, DialogInterface.BUTTON_NEGATIVE);
        // An error status also counts as a failure, and the test waits for a dialog other than the
        // first one to show that.
        AppRun.await(() -> ShadowDialog.getLatestDialog() != down);
        AppRun.startServer();
        // After startServer the stub answers normally, so this retry goes on to Login.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        AppRun.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    private LoginActivity openLogin() {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("from", "");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void signIn(LoginActivity login, int resultCode, Intent result) {
        // The button starts the Google sign-in for a result, which is captured here as the
        // request.
        login.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(request);
        // The same start also sits in the plain queue, and is dropped there so started(login)
        // later sees only activities the login itself opens.
        shadowOf(login).getNextStartedActivity();
        // This delivers the chosen result code and intent back to the login screen, just as if
        // sign-in had returned.
        shadowOf(login).receiveResult(request.intent, resultCode, result);
    }

    @Test
    public void googleSignInRegistersTheUserAndShowsHimInTheDrawer() {
        LoginActivity login = openLogin();
        // The ampersand in the name checks that it passes unchanged through the registration form,
        // the session and the drawer.
        signIn(login, Activity.RESULT_OK, GoogleSignInAccount.toResultIntent("Asha Murmu & Co", "asha@example.com", null));
        // Registration is asynchronous, and the login finishes only after a successful reply.
        AppRun.await(login::isFinishing);

        Map<String, String> register = ApiStubServer.received("user_register").get(0);
        assertEquals("asha@example.com", register.get("email"));
        assertEquals("Asha Murmu & Co", register.get("name"));
        UserSession session = new UserSession(app);
        assertEquals("Asha Murmu & Co", session.getUserName());
        // The user id comes from the stub's registration reply, so it is not empty.
        assertFalse(session.getUserId().isEmpty());
        assertEquals("Google Sign In Successful", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        // The activity the login started, as AppRun.next returns it, with its drawer header filled
        // from the saved session.
        MainActivity main = (MainActivity) AppRun.next(login);
        View header = main.findViewById(R.id.nav_view).findViewById(R.id.sing_in_details);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Asha Murmu & Co", ((TextView) header.findViewById(R.id.pro_name)).getText().toString());
        assertEquals("asha@example.com", ((TextView) header.findViewById(R.id.pro_email)).getText().toString());
    }

    @Test
    public void cancelledSignInStaysAndSkipGoesToMain() {
        LoginActivity login = openLogin();
        signIn(login, Activity.RESULT_CANCELED, new Intent());
        AppRun.settle(1000);
        // A cancelled sign-in sends no registration and saves no login data.
        assertTrue(ApiStubServer.received("user_register").isEmpty());
        assertNull(started(login));
        assertFalse(login.isFinishing());
        assertNull(new UserSession(app).getLoginData());

        login.findViewById(R.id.button_skip).performClick();
        // Skip opens Main without a user, so AppState.signedIn stays false.
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(AppState.signedIn);
    }

    @Test
    public void signInWithTheServerDownSavesNobody() {
        ApiStubServer.stop();
        LoginActivity login = openLogin();
        signIn(login, Activity.RESULT_OK, GoogleSignInAccount.toResultIntent("Asha Murmu", "asha@example.com", null));
        AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // With no server, the registration request fails and its toast is shown; nothing is stored
        // and no screen opens.
        assertEquals("Failed To Server Connect", ShadowToast.getTextOfLatestToast());
        assertNull(new UserSession(app).getLoginData());
        assertNull(started(login));
        assertFalse(AppState.signedIn);
    }

    @Test
    public void aRefusedOrUnreadableRegistrationSavesNobody() throws Exception {
        // A reply whose success is "0" counts as a refusal, and its msg is shown as the toast.
        AppRun.serverReplies("{\"ONLINE_MP3\":[{\"success\":\"0\",\"msg\":\"Registration failed\",\"user_id\":0}]}");
        LoginActivity login = openLogin();
        signIn(login, Activity.RESULT_OK, GoogleSignInAccount.toResultIntent("Asha Murmu", "asha@example.com", null));
        // Counting toasts lets the second wait notice a new toast even when its text could match
        // the latest one.
        AppRun.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Registration failed", ShadowToast.getTextOfLatestToast());

        // A body-less 204 cannot be read as a reply, so it gets the same toast as a server that
        // cannot be reached.
        AppRun.serverAnswers(204); // success, without a body
        // The same login screen is used again, because the refusal left it open.
        signIn(login, Activity.RESULT_OK, GoogleSignInAccount.toResultIntent("Asha Murmu", "asha@example.com", null));
        AppRun.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Failed To Server Connect", ShadowToast.getTextOfLatestToast());
        assertNull(new UserSession(app).getLoginData());
        assertNull(started(login));
        assertFalse(AppState.signedIn);
    }
}
