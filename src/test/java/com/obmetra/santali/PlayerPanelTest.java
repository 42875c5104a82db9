/*
 * Robolectric tests of the player panel on SongByAlbumActivity. open() builds the screen for album
 * id 3 and waits until the stub server's six songs are listed. Taps on rows and controls make the
 * screen send intents to PlayerService; Robolectric only records these, so run() builds the
 * service on the first intent, delivers each intent with a rising start id, and then reports
 * STATE_READY as if the player had loaded. Assertions read the mini player, and after slideUp the
 * full player, along with AppState fields, requests the stub server received, toasts, dialogs and
 * popups.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.SongDatabase;
import com.obmetra.utils.UserSession;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/**
 * The player panel of a song list screen (album "Rimil Disom", 6 songs from the stub server), driven by taps; the
 * intents it sends are run by the player service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by run() on the first intent and reused for later ones.
     */
    private ServiceController<PlayerService> service;
    /**
     * Raised before each command, so every start id differs, as the system's do.
     */
    private int startId;
    private SongByAlbumActivity screen;

    @Before
    public void setUp() {
        // The server must answer before open() can see any songs.
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Only destroyed when a song was played and the service exists.
        if (PlayerService.getInstance() != null) {
            service.destroy();
        }
        EventBus.getBus().unregister(screen); // as its onStop would
        ApiStubServer.stop();
    }

    private void open() {
        // The extras name the album, id "3" and "Rimil Disom" with six records, which the screen
        // uses for its request.
        Intent intent = new Intent(app, SongByAlbumActivity.class).putExtra("type", app.getString(R.string.albums))
                .putExtra("id", "3").putExtra("name", "Rimil Disom").putExtra("records", "6");
        screen = Robolectric.buildActivity(SongByAlbumActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_song_by_artist);
        // Waits for all six items and at least two laid-out rows, because tapSong(1) needs a view
        // holder at position 1.
        settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && list.getChildCount() > 1);
    }

    /** Lets the app run until the server's answers have had their effect. */
    private static void settleUntil(BooleanSupplier done) {
        // Up to 20 rounds of 500 ms, 10 s of app time; if the condition still fails, the
        // assertTrue below fails the test.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            AppRun.settle(500);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the song row at the position and lets the service run what the screen sent. */
    private void tapSong(int position) {
        RecyclerView list = screen.findViewById(R.id.rv_song_by_artist);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_songlist).performClick();
        Intent sent = shadowOf(screen).getNextStartedService();
        // The row must target PlayerService with the play action before the intent is run.
        assertEquals(PlayerService.class.getName(), sent.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", sent.getAction());
        run(sent);
    }

    /** The service runs the next intent the screen sent, which must have the action. */
    private void runNext(String action) {
        Intent sent = shadowOf(screen).getNextStartedService();
        assertEquals(action, sent.getAction());
        run(sent);
    }

    private void run(Intent intent) {
        if (PlayerService.getInstance() == null) {
            // AppRun.player builds the service from the first intent; later intents go to the same
            // controller.
            service = AppRun.player(intent);
        }
        // the song counts as loaded once the service has run the intent
        service.withIntent(intent).startCommand(0, ++startId);
        // Without this ready state the song would not count as loaded in the service.
        service.get().onPlaybackStateChanged(Player.STATE_READY);
    }

    /** Slides the panel up to the full player. */
    private void slideUp() {
        SlidingUpPanelLayout panel = screen.findViewById(R.id.sliding_layout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // the slide runs on drawn frames, which Robolectric does not draw: the panel is scrolled frame by frame
        for (int i = 0; i < 50 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            // Each round moves the main looper on by 20 ms and computes one scroll step, up to 50
            // rounds, 1 s in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    /** A user's tap: only on a shown, enabled view. */
    private void click(int id) {
        View view = screen.findViewById(id);
        // Makes a tap on a hidden or disabled control fail the test, since a user could not make
        // it.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // The drawable's source resource id, so the expected icon can be compared by id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list of the popup (menu) shown last. */
    private AbsListView popupList() {
        // Lets the popup appear before its list is searched.
        AppRun.settle(100);
        // The first AbsListView inside the latest popup's content view.
        return AppRun.find(shadowOf(app).getLatestPopupWindow().getContentView(), AbsListView.class);
    }

    @Test
    public void tappedSongPlaysInMiniPlayerAndFullPlayerOpensOnSlide() {
        open();
        // With no song selected, play only shows a toast and sends no intent.
        click(R.id.iv_min_play);
        assertEquals(app.getString(R.string.err_no_songs_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedService());
        tapSong(1);
        // Tapping row 1 makes the album's six songs the queue, with index 1 as the current one.
        assertEquals(6, AppState.songList.size());
        assertEquals(1, AppState.currentIndex);
        assertTrue(PlayerService.isPlaying());
        assertEquals("Ipil Ninda", text(R.id.tv_min_title));
        assertEquals("Sona Murmu", text(R.id.tv_min_artist));
        assertNotNull(screen.findViewById(R.id.iv_min_song).getAnimation()); // the cover spins while it plays

        slideUp();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_max_header).getVisibility());
        assertEquals("Ipil Ninda", text(R.id.tv_max_title));
        assertEquals("Ipil Ninda", text(R.id.tv_music_title));
        // Index 1 is shown one-based out of six, as "2/6".
        assertEquals("2/6", text(R.id.tv_music_song_count));

        // swiping the cover pager shows that song; its play button plays it
        ViewPager pager = screen.findViewById(R.id.viewPager_song);
        // Swiping the pager updates the full player's title and count, while the mini player keeps
        // the playing song.
        pager.setCurrentItem(3);
        assertEquals("Disom Dular", text(R.id.tv_music_title));
        assertEquals("4/6", text(R.id.tv_music_song_count));
        assertEquals("Ipil Ninda", text(R.id.tv_min_title));
        // Pages are tagged "myview" plus their position, so this is the play button of page 3.
        pager.findViewWithTag("myview3").findViewById(R.id.iv_vp_play).performClick();
        runNext("action.ACTION_PLAY");
        assertEquals(3, AppState.currentIndex);
        assertEquals("Disom Dular", text(R.id.tv_min_title));
    }

    @Test
    public void controlsSendTheirActionsToTheService() {
        open();
        // Row 0 is Rimil Dak, and next moves to index 1, Ipil Ninda.
        tapSong(0);
        click(R.id.iv_min_next);
        runNext("action.ACTION_NEXT");
        assertEquals("Ipil Ninda", text(R.id.tv_min_title));
        click(R.id.iv_min_play);
        runNext("action.ACTION_TOGGLE");
        assertFalse(PlayerService.isPlaying());
        // Paused, the mini button shows the play icon; after the next toggle it shows pause.
        assertEquals(R.drawable.ic_play_arrow_white, icon(R.id.iv_min_play));
        click(R.id.iv_min_play);
        runNext("action.ACTION_TOGGLE");
        assertTrue(PlayerService.isPlaying());
        assertEquals(R.drawable.ic_pause_white, icon(R.id.iv_min_play));

        slideUp();
        // downloads are off unless the app details allow them
        assertEquals(View.GONE, screen.findViewById(R.id.iv_music_download).getVisibility());
        click(R.id.iv_music_next);
        runNext("action.ACTION_NEXT");
        // Next from index 1 gives index 2, Chando Marsal, shown as "3/6".
        assertEquals("Chando Marsal", text(R.id.tv_music_title));
        assertEquals("3/6", text(R.id.tv_music_song_count));
        click(R.id.iv_music_previous);
        runNext("action.ACTION_PREVIOUS");
        assertEquals(1, AppState.currentIndex);
        assertEquals("Ipil Ninda", text(R.id.tv_max_title));
        click(R.id.iv_music_play);
        runNext("action.ACTION_TOGGLE");
        assertFalse(PlayerService.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_white, icon(R.id.iv_music_play));

        // dropping the seek bar at half of "Ipil Ninda" (00:06) seeks to 3 s
        SeekBar bar = screen.findViewById(R.id.seekbar_music);
        bar.setProgress(50);
        // Calls the stop-tracking callback as a lifted finger would, and runNext then expects the
        // SEEKTO intent.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        runNext("action.ACTION_SEEKTO");
        // Half of 6 s is 3000 ms.
        assertEquals(3000, PlayerService.player.getCurrentPosition());

        // Shuffle and repeat change AppState flags without sending any intent to the service.
        click(R.id.iv_music_shuffle);
        assertTrue(AppState.shuffleEnabled);
        click(R.id.iv_music_shuffle);
        assertFalse(AppState.shuffleEnabled);
        click(R.id.iv_music_repeat);
        assertTrue(AppState.repeatOne);
        assertEquals(R.drawable.ic_repeat_one_white, icon(R.id.iv_music_repeat));
        click(R.id.iv_music_repeat);
        assertFalse(AppState.repeatOne);
        assertEquals(R.drawable.ic_repeat_white, icon(R.id.iv_music_repeat));
    }

    @Test
    public void favouriteTogglesOnTheServerWhenLoggedIn() {
        // Saves user id "u7" and marks the app signed in, so the heart goes to the server instead
        // of to the login screen.
        new UserSession(app).saveUser("u7", "Ann", "ann@example.com", null, false);
        AppState.signedIn = true;
        open();
        tapSong(0);
        slideUp();
        SongDatabase db = new SongDatabase(app);
        click(R.id.iv_max_fav);
        // Waits until the server's answer has marked song "1", Rimil Dak, as a favourite in the
        // local database.
        settleUntil(() -> db.isFavourite("1"));
        // The first request to user_favourite_songs carries the user id and the song id.
        Map<String, String> sent = ApiStubServer.received("user_favourite_songs").get(0);
        assertEquals("u7", sent.get("user_id"));
        assertEquals("1", sent.get("song_ids"));
        assertEquals("Added to favourite", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_white, icon(R.id.iv_max_fav));

        // The second heart view sends a second request, which removes the favourite again.
        click(R.id.iv_max_fav2);
        settleUntil(() -> !db.isFavourite("1"));
        assertEquals(2, ApiStubServer.received("user_favourite_songs").size());
        assertEquals(R.drawable.ic_favorite_border_white, icon(R.id.iv_max_fav));

        // logged out, the heart asks for a login instead
        AppState.signedIn = false;
        click(R.id.iv_max_fav);
        // Signed out, the heart opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AppRun.settle(1000);
        // A second of app time later there is still no third request.
        assertEquals(2, ApiStubServer.received("user_favourite_songs").size());
    }

    @Test
    public void ratingReachesTheServerAndTheAverageShows() {
        open();
        tapSong(0);
        slideUp();
        RatingBar average = screen.findViewById(R.id.rb_music);
        assertEquals(5f, average.getRating(), 0f); // "Rimil Dak": 4 and 5
        click(R.id.iv_music_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = dialog.findViewById(R.id.rb_add);
        // The stars are filled once the single_song request for song "1" is answered.
        settleUntil(() -> stars.getRating() > 0);
        assertEquals("1", ApiStubServer.received("single_song").get(0).get("song_id"));
        assertEquals(5f, stars.getRating(), 0f); // not rated from this device yet
        stars.setRating(1);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        settleUntil(() -> !dialog.isShowing());
        Map<String, String> sent = ApiStubServer.received("song_rating").get(0);
        assertEquals("1", sent.get("rate"));
        assertEquals("1", sent.get("post_id"));
        assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast());
        // The panel's average is updated from the new rating.
        assertEquals(3f, average.getRating(), 0f); // (4 + 5 + 1) / 3
    }

    @Test
    public void songActionsPlaylistShareDownloadAndVolume() {
        AppState.songDownloadOn = true; // the app details allow downloads
        open();
        tapSong(0);
        slideUp();
        SongDatabase db = new SongDatabase(app);

        click(R.id.iv_music_add2playlist);
        assertEquals(app.getString(R.string.err_no_playlist_found), ShadowToast.getTextOfLatestToast());
        // The flag true matches the one getPlaylists and getPlaylistSongs are called with below.
        db.addPlaylist("Road", true);
        click(R.id.iv_music_add2playlist);
        AppRun.settle(100);
        RecyclerView playlists = AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The dialog's first row is the only playlist, Road.
        playlists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView_playlist_dialog).performClick();
        String playlistId = db.getPlaylists(true).get(0).getGroupId();
        assertEquals("Rimil Dak", db.getPlaylistSongs(playlistId, true).get(0).getMp3Title());

        click(R.id.iv_music_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text begins with the song title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to - Rimil Dak"));

        // Granted before the download tap, so the download can write to external storage.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(R.id.iv_music_download);
        // Waits until the database records song "1" as downloaded.
        settleUntil(() -> db.isDownloaded("1"));
        // where the downloads screen looks
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/temp");
        // The file name is the title with its space replaced by an underscore, then the song id.
        assertTrue(new File(folder, "Rimil_Dak_1.mp3").length() > 0);

        click(R.id.iv_music_volume);
        // The volume popup's seek bar sets the music stream directly, so a progress of 3 gives
        // volume 3.
        SeekBar volume = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seekbar_volume);
        volume.setProgress(3);
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void optionsOpenTheDescriptionSheetAndTheReport() {
        open();
        tapSong(0);
        slideUp();
        click(R.id.iv_max_option);
        AbsListView menu = popupList();
        // Two entries, the description sheet and the report.
        assertEquals(2, menu.getAdapter().getCount());
        // No view is passed, and position 0 and id 0 are used.
        menu.performItemClick(null, 0, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Rimil Dak", ((TextView) sheet.findViewById(R.id.tv_desc_title)).getText().toString());
        WebView web = sheet.findViewById(R.id.webView_bottom);
        // The sheet's WebView is given the song's HTML description.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Rimil Dak, sung by Sona Murmu.</p>"));
        sheet.findViewById(R.id.button_detail_close).performClick();
        assertFalse(sheet.isShowing());

        click(R.id.iv_max_option);
        // Entry 1 opens ReportActivity.
        popupList().performItemClick(null, 1, 1);
        assertEquals(ReportActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With reports turned off, only the description entry is left.
        AppState.reportEnabled = false;
        click(R.id.iv_max_option);
        AbsListView without = popupList();
        assertEquals(1, without.getAdapter().getCount());
    }
}
