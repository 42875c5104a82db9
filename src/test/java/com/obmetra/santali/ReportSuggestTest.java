/*
 * Drives the report and suggestion screens under Robolectric against the stub API server that
 * setUp starts, and reads back each form the server got through ApiStubServer.received. Tests
 * enter either through MainActivity, via the player's option menu or the drawer, with a user that
 * logIn has stored. Otherwise they build a screen alone while signed out. Every tap goes through
 * click, which settles pending work before the assertions run. A submit that is incomplete or
 * signed out must show a toast and send nothing; when signed out it must also start LoginActivity.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obmetra.utils.AppState;
import com.obmetra.utils.UserSession;

import app.model.Song;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Reporting the playing song and suggesting a song: what reaches the server, and what is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportSuggestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    /** What signing in leaves behind. */
    private void logIn() {
        // Sets both the stored session and the in-memory AppState flag; the id u12 saved here is
        // the user_id each sent form is expected to carry.
        new UserSession(app).saveUser("u12", "Sita Hembrom", "sita@example.com", null, true);
        new UserSession(app).setLoggedIn(true);
        AppState.signedIn = true;
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs after every tap so that work the click started, such as a request to the stub
        // server, can finish before the test looks at toasts, dialogs or received forms.
        AppRun.settle(2000);
    }

    private void assertLoginAsked(Activity screen) {
        // The login screen must be the next activity the screen started, and it must carry the
        // extra from=app.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("app", login.getStringExtra("from"));
    }

    @Test
    public void reportFromThePlayerMenuSendsTheTextForThePlayingSong() {
        logIn();
        MainActivity main = AppRun.startMain();
        main.findViewById(R.id.iv_max_option).performClick();
        AppRun.choose(main.getString(R.string.lbl_report));
        Activity report = AppRun.next(main);
        assertEquals(ReportActivity.class, report.getClass());
        // The song at currentIndex in the shared queue that starting MainActivity filled; its
        // title must appear on the report screen and its id in the sent form.
        Song playing = AppState.songList.get(AppState.currentIndex);
        assertTrue(AppRun.texts(report.getWindow().getDecorView()).contains(playing.getMp3Title()));

        type(report, R.id.et_report, "Wrong title & cover");
        click(report, R.id.button_report_submit);
        Map<String, String> sent = ApiStubServer.received("song_report").get(0);
        // Map equality means the form holds exactly these four fields and nothing more, with the
        // report text sent as typed, ampersand included.
        assertEquals(Map.of("method_name", "song_report", "report", "Wrong title & cover", "user_id", "u12",
                "song_id", playing.getId()), sent);
        // A successful send closes the screen and confirms with a toast.
        assertTrue(report.isFinishing());
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportRefusesAnEmptyTextAndAsksLoggedOutUsersToSignIn() {
        // MainActivity is never started in this test, so the queue is filled by hand with one song
        // for the report screen to refer to.
        AppState.songList.add(new Song("17", "1", "Folk", "Mina Tudu", "http://127.0.0.1:9/a.wav",
                "http://127.0.0.1:9/a.png", "http://127.0.0.1:9/a.png", "Gate Lagit", "00:13", "", "2", "4", "222", "9"));
        Activity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // Whitespace only counts as empty: the enter_report message is shown and no request is
        // made.
        type(report, R.id.et_report, "   ");
        click(report, R.id.button_report_submit);
        assertEquals(report.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());

        // Valid text while signed out gets past the empty check but stops at sign-in: a toast, the
        // login screen, and no song_report request at the server.
        type(report, R.id.et_report, "Wrong title");
        click(report, R.id.button_report_submit);
        assertEquals("Please Log IN First", ShadowToast.getTextOfLatestToast());
        assertLoginAsked(report);
        assertTrue(ApiStubServer.received("song_report").isEmpty());
    }

    @Test
    public void suggestionFromTheMenuSendsTitleDescriptionAndPickedImage() throws Exception {
        logIn();
        MainActivity main = AppRun.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_suggest, 0);
        Activity suggest = AppRun.next(main);
        assertEquals(SuggestionActivity.class, suggest.getClass());
        type(suggest, R.id.et_sugg_title, "Baha Geet");
        type(suggest, R.id.et_sugg_desc, "An old song for Baha");
        File picture = pickPicture(suggest);

        click(suggest, R.id.button_sugg_submit);
        Map<String, String> sent = ApiStubServer.received("song_suggest").get(0);
        // The picked picture shows up in the form as its local file path under name, next to the
        // typed title and description.
        assertEquals(Map.of("method_name", "song_suggest", "user_id", "u12", "song_title", "Baha Geet",
                "message", "An old song for Baha", "name", picture.getPath()), sent);
        // The success dialog's texts are gathered from its whole view tree; both the upload
        // message and the thanks line must be among them.
        List<String> dialog = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog.toString(), dialog.containsAll(List.of(suggest.getString(R.string.upload_success),
                "Thanks for your suggestion")));
        // After success the title field is emptied.
        assertEquals("", ((TextView) suggest.findViewById(R.id.et_sugg_title)).getText().toString());
    }

    @Test
    public void suggestionRefusesEmptyFieldsInTurnAndAsksLoggedOutUsersToSignIn() throws Exception {
        // Signed out and with nothing filled in, each submit stops at the first missing item, in
        // the order title, description, picture, each with its own toast.
        Activity suggest = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        click(suggest, R.id.button_sugg_submit);
        assertEquals(suggest.getString(R.string.enter_song_title), ShadowToast.getTextOfLatestToast());
        type(suggest, R.id.et_sugg_title, "Baha Geet");
        click(suggest, R.id.button_sugg_submit);
        assertEquals(suggest.getString(R.string.enter_song_desc), ShadowToast.getTextOfLatestToast());
        type(suggest, R.id.et_sugg_desc, "An old song");
        click(suggest, R.id.button_sugg_submit);
        assertEquals(suggest.getString(R.string.select_song_image), ShadowToast.getTextOfLatestToast());

        pickPicture(suggest);
        // With all three filled in, sign-in is the only check left, so this submit asks for login
        // and still sends nothing.
        click(suggest, R.id.button_sugg_submit);
        assertEquals("Please Log In First", ShadowToast.getTextOfLatestToast());
        assertLoginAsked(suggest);
        assertTrue(ApiStubServer.received("song_suggest").isEmpty());
    }

    @Test
    public void suggestionWithAPictureThatHasNoPathAsksForAnotherOne() throws Exception {
        logIn();
        Activity suggest = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        type(suggest, R.id.et_sugg_title, "Baha Geet");
        type(suggest, R.id.et_sugg_desc, "An old song");
        // Storage is granted before the tap so the picture box opens the chooser, as in
        // pickPicture.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(suggest, R.id.ll_sugg);
        ShadowActivity.IntentForResult chooser = shadowOf(suggest).getNextStartedActivityForResult();
        // The chooser is answered with a URI that has no file path behind it; the pick is
        // accepted, but submit still asks for a picture and nothing is sent.
        shadowOf(suggest).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("picture:cover")));
        click(suggest, R.id.button_sugg_submit);
        assertEquals(suggest.getString(R.string.select_song_image), ShadowToast.getTextOfLatestToast());
        assertTrue(ApiStubServer.received("song_suggest").isEmpty());
    }

    /** Taps the picture box (storage allowed) and picks a picture in the chooser it opens. */
    private File pickPicture(Activity suggest) throws Exception {
        // Writes a real 8x8 PNG into the cache dir so the picked URI points at a decodable file on
        // disk whose path the form can carry.
        File picture = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(suggest, R.id.ll_sugg);
        // The chooser was started for a result; the test answers that same intent with RESULT_OK
        // and the file URI, as if the user had picked it.
        ShadowActivity.IntentForResult chooser = shadowOf(suggest).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(suggest).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }
}
