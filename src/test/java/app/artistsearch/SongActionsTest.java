/*
 * Checks the popup menus on song rows: with the server running, a test opens a list through the
 * drawer or a search, opens a row's menu, chooses an entry by its label and asserts on the result
 * (a chooser or search intent, a toast, the shared queue, the downloads list or a playlist
 * screen). Robolectric's shadows supply the started intents, the latest dialog and toast, and the
 * permissions and installed packages the menus depend on.
 */
package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.santali.AppRun;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByMyPlaylistActivity;
import com.obmetra.utils.AppState;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** The row menu of the streamed song lists: share, download, playlists, queue, YouTube. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongActionsTest {
    /**
     * The application context, used to grant permissions, check activity resolution and install
     * packages.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        AppRun.startServer();
        main = AppRun.startMain();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private void select(int navItem) {
        AppRun.drawer(main, navItem);
    }

    private View screen(int tag) {
        return AppRun.screen(main, tag);
    }

    /** Opens the menu of the song row at that position of the All Songs screen. */
    private void openAllSongsMenu(int position) {
        // Positions count from the top of the list, so 0 is the first song; the row must already
        // be laid out, because findViewByPosition returns null otherwise.
        RecyclerView list = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_songlist_option).performClick();
        AppRun.settle(300);
    }

    @Test
    public void rowMenuSharesTheSongAndAddsItToTheQueue() {
        select(R.id.nav_allsongs);
        openAllSongsMenu(0);
        // Without YouTube installed, the menu holds exactly these four entries in this order.
        assertEquals(List.of(main.getString(R.string.lbl_add_to_queue_action), main.getString(R.string.lbl_add_to_playlist),
                main.getString(R.string.lbl_download), main.getString(R.string.lbl_share)), AppRun.popupMenu());
        AppRun.choose(main.getString(R.string.lbl_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is read from the inner intent the chooser wraps, and it must name both
        // the song and the app's package id.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Rimil Dak") && text.contains("details?id=com.obmetra.santali"));

        // The size is read before adding, so the check holds whatever earlier plays left in the
        // static queue.
        int queued = AppState.songList.size();
        openAllSongsMenu(1);
        AppRun.choose(main.getString(R.string.lbl_add_to_queue_action));
        assertEquals(queued + 1, AppState.songList.size());
        // The queued song is appended at the old end, index queued.
        assertEquals("Ipil Ninda", AppState.songList.get(queued).getMp3Title());
        assertEquals(main.getString(R.string.add_to_queue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsTheSongAndItShowsUnderDownloads() {
        // Both permissions are granted first, so the download starts without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        select(R.id.nav_allsongs);
        openAllSongsMenu(2);
        AppRun.choose(main.getString(R.string.lbl_download));
        // Polls up to 100 times at 200 ms, about 20 seconds in all, until the completion toast
        // names the song.
        for (int i = 0; i < 100 && !"Downloaded Dular Gate".equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppRun.settle(200);
        }
        assertEquals("Downloaded Dular Gate", ShadowToast.getTextOfLatestToast());

        select(R.id.nav_downloads);
        AppRun.settle(2000);
        assertTrue(AppRun.texts(screen(R.string.downloads)).contains("Dular Gate"));
    }

    @Test
    public void rowMenuAddsToACreatedPlaylistAndThePlaylistRowMenuRemovesIt() {
        select(R.id.nav_allsongs);
        openAllSongsMenu(0);
        AppRun.choose(main.getString(R.string.lbl_add_to_playlist));
        // With no playlist yet, choosing the entry shows a toast instead of a picker.
        assertEquals(main.getString(R.string.err_no_playlist_found), ShadowToast.getTextOfLatestToast());

        select(R.id.nav_myplaylist_online);
        screen(R.string.scr_online_playlists).findViewById(R.id.button_add_myplaylist).performClick();
        // The create dialog is the latest one shown; its text field and add button are reached
        // through it.
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_dialog_addplay)).setText("Road Songs");
        create.findViewById(R.id.button_addplay_add).performClick();
        AppRun.settle(300);
        assertEquals(main.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());

        select(R.id.nav_allsongs);
        openAllSongsMenu(0);
        AppRun.choose(main.getString(R.string.lbl_add_to_playlist));
        Dialog pick = ShadowDialog.getLatestDialog();
        RecyclerView playlists = AppRun.find(pick.getWindow().getDecorView(), RecyclerView.class);
        // The new playlist is the only row in the picker, so the first child is "Road Songs".
        playlists.getChildAt(0).findViewById(R.id.textView_playlist_dialog).performClick();
        AppRun.settle(300);
        assertEquals("Added to Road Songs", ShadowToast.getTextOfLatestToast());

        select(R.id.nav_myplaylist_online);
        RecyclerView grid = screen(R.string.scr_online_playlists).findViewById(R.id.rv_myplaylist);
        grid.getChildAt(0).performClick();
        Activity playlist = AppRun.next(main);
        assertEquals(SongByMyPlaylistActivity.class, playlist.getClass());
        RecyclerView songs = playlist.findViewById(R.id.rv_song_by_cat);
        // The playlist screen lists the added song first, and its row menu carries a remove entry
        // that the All Songs menu above lacks.
        assertEquals("Rimil Dak", AppRun.texts(songs.getChildAt(0)).get(0));
        songs.getChildAt(0).findViewById(R.id.iv_songlist_option).performClick();
        AppRun.settle(300);
        assertTrue(AppRun.popupMenu().toString(), AppRun.popupMenu().contains(main.getString(R.string.remove)));
        AppRun.choose(main.getString(R.string.remove));
        assertEquals(main.getString(R.string.remove_from_playlist), ShadowToast.getTextOfLatestToast());
        // After its only song is removed, the playlist shows the empty view with the no-songs
        // message.
        assertTrue(AppRun.texts(playlist.findViewById(R.id.fl_empty)).contains(main.getString(R.string.err_no_songs_found)));
    }

    @Test
    public void youTubeSearchIsOfferedWhenInstalledAndAMissingAppIsHandled() {
        // search results use the other row menu, which keeps the entry and catches the missing app
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, as on a device without YouTube; the search result menu must then show the
        // not-installed toast.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("rimil", true);
        AppRun.settle(3000);
        RecyclerView found = screen(R.string.search).findViewById(R.id.rv_search_songs);
        found.getChildAt(0).findViewById(R.id.iv_recent_more).performClick();
        AppRun.settle(300);
        AppRun.choose(main.getString(R.string.lbl_youtube));
        assertEquals(main.getString(R.string.youtube_not_installed), ShadowToast.getTextOfLatestToast());
        // Switching it off again lets later startActivity calls be recorded even when no activity
        // resolves them.
        shadowOf(app).checkActivities(false);

        select(R.id.nav_allsongs);
        openAllSongsMenu(0);
        // The All Songs menu leaves the entry out until the YouTube package is installed.
        assertFalse(AppRun.popupMenu().contains(main.getString(R.string.lbl_youtube)));
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // Installing a package with that name is enough for the menu to offer the entry the next
        // time it opens.
        shadowOf(app.getPackageManager()).installPackage(youTube);
        openAllSongsMenu(0);
        AppRun.choose(main.getString(R.string.lbl_youtube));
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The intent targets that package with the search action and carries the song title as its
        // "query" extra.
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Rimil Dak", search.getStringExtra("query"));
    }
}
