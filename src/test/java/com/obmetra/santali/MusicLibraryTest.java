/*
 * Robolectric tests of the device-library screen, OfflineMusicActivity. Each test puts songs into
 * DeviceMedia, grants or withholds storage permission, builds the activity, and then reads page
 * texts or taps grid cells, song rows and row popup-menu entries. The helpers build on each other:
 * fragmentView reaches a pager page, page and tab read its texts, and grid, row, rowMenu and
 * choose reach the first page's list and run one of a row's menu items. Steps inside a test depend
 * on their order, because menu actions change AppState, the playlist database and the files on the
 * device.
 */
package com.obmetra.santali;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obmetra.utils.AppState;
import com.obmetra.utils.SongDatabase;

import java.io.File;
import java.util.List;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Jobs 23 and 25: the music library of the device, and the menu of its song rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicLibraryTest {
    /**
     * The Robolectric application, used for string resources, shadows, the content resolver and
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp before any activity is built, so the songs that openLibrary adds are already in
     * place when the screen loads.
     */
    private DeviceMedia media;
    /**
     * The file of song 11, kept so the share URI, the ringtone and alarm data paths and the
     * deletion can all be checked against it.
     */
    private File baha;
    private OfflineMusicActivity library;
    /**
     * Only the first test builds a service, so the field stays null in the other tests.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        media = DeviceMedia.install();
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ApiStubServer.stop();
        // The bus is static and outlives each test, so sticky events posted here would otherwise
        // reach the next test.
        com.obmetra.utils.EventBus.getBus().removeAllStickyEvents();
    }

    private void openLibrary() throws Exception {
        // Songs 11 and 12 are by Ramesh Hansda on album Sohrae, and song 13 is the only one by
        // Sita Tudu on Karam. The artist and album screens are checked against this split, and the
        // first argument is the media-store id that the play URI later ends with.
        baha = media.addSong(11, "Baha Sagun", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(12, "Dahar Sereng", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(13, "Enech Sereng", "Sita Tudu", 2, "Karam", 8);
        // Granted before the activity is built, so it loads at once; the second test shows that
        // without the grant the pager gets no adapter.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        // Gives the library's loading time to finish before any page is read.
        AppRun.settle(500);
    }

    @Test
    public void tabsListTheDeviceSongsArtistsAndAlbumsWhoseSongsPlayFromTheirFiles() throws Exception {
        openLibrary();
        assertTrue(page(0).containsAll(asList("Baha Sagun", "Dahar Sereng", "Enech Sereng")));
        assertTrue(tab(2).containsAll(asList("Ramesh Hansda", "Sita Tudu")));
        // Cell 1 of the artists grid is expected to be Sita Tudu, as the texts of the screen it
        // opens show.
        tap(grid(2, R.id.rv_cat), 1);
        Activity artist = AppRun.next(library);
        AppRun.settle(500);
        List<String> texts = AppRun.texts(artist.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(asList("Sita Tudu", "Enech Sereng")));
        // Baha Sagun belongs to the other artist, so the artist screen must leave it out.
        assertFalse(texts.contains("Baha Sagun"));

        assertTrue(tab(3).containsAll(asList("Sohrae", "Karam")));
        // Cell 0 of the albums grid is Sohrae, which holds songs 11 and 12 but not 13.
        tap(grid(3, R.id.rv_albums), 0);
        Activity album = AppRun.next(library);
        AppRun.settle(500);
        texts = AppRun.texts(album.getWindow().getDecorView());
        assertTrue(texts.containsAll(asList("Sohrae", "Baha Sagun", "Dahar Sereng")));
        assertFalse(texts.contains("Enech Sereng"));

        ((RecyclerView) artist.findViewById(R.id.rv_song_by_cat)).getChildAt(0).findViewById(R.id.ll_off_songlist).performClick();
        // Robolectric only records the started service, so the test builds PlayerService from that
        // intent itself.
        Intent play = shadowOf(artist).getNextStartedService();
        assertEquals("Enech Sereng", AppState.songList.get(AppState.currentIndex).getMp3Title());
        // Flags 0 and start id 1, as for the first command a fresh service gets.
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        // The player is given the media-store content URI for id 13, not the file's path.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "13"),
                PlayerService.player.getCurrentMediaItem().localConfiguration.uri);
        // the player reads the file through the media store: the WAV header gives its length
        for (int i = 0; i < 25 && PlayerService.player.getDuration() != 500; i++) {
            AppRun.settle(200);
        }
        assertEquals(500, PlayerService.player.getDuration());
    }

    @Test
    public void withoutStoragePermissionTheLibraryWaitsAndAnEmptyDeviceShowsNothingFound() {
        // No songs are added and no permission is granted, so the screen must ask for it.
        library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        ViewPager pager = library.findViewById(R.id.container);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(library).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1, and -1 is PackageManager.PERMISSION_DENIED.
        library.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(app.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        // After a refusal the pager never gets an adapter, so no page exists.
        assertNull(pager.getAdapter());

        // 0 is PERMISSION_GRANTED: the pages are built now, and with an empty media store each one
        // shows its empty-list text.
        library.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        AppRun.settle(500);
        assertTrue(page(0).contains(app.getString(R.string.err_no_songs_found)));
        assertTrue(tab(2).contains(app.getString(R.string.err_no_artist_found)));
        assertTrue(tab(3).contains(app.getString(R.string.err_no_albums_found)));
    }

    @Test
    public void setAsToneSendsToTheSettingsPermissionFirstThenSetsRingtoneAndAlarm() throws Exception {
        openLibrary();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Denies the write-settings app op, so the app may not change system settings yet.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0 is Baha Sagun.
        choose(0, R.id.popup_off_setas);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(library).getNextStartedActivity().getAction());
        // While denied, the ringtone setting stays unwritten.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // The same sheet is tapped again after the op is allowed.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertTone(Settings.System.RINGTONE, R.string.ringtone_set);
        // the file's metadata gives no duration here
        sheet.findViewById(R.id.ll_set_alarm).performClick();
        assertTone(Settings.System.ALARM_ALERT, R.string.alarm_set);
    }

    @Test
    public void rowMenuAddsToPlaylistAndQueueSharesSearchesYouTubeAndDeletes() throws Exception {
        openLibrary();
        choose(0, R.id.popup_off_add_song);
        // No playlist exists yet, so a toast is shown instead of the dialog.
        assertEquals(app.getString(R.string.err_no_playlist_found), ShadowToast.getTextOfLatestToast());
        SongDatabase db = new SongDatabase(app);
        // The id of the new playlist, read from the first item of the list createPlaylist returns.
        String evening = db.createPlaylist("Evening", false).get(0).getGroupId();
        choose(0, R.id.popup_off_add_song);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first row is the only playlist, Evening.
        AppRun.find(dialog.getWindow().getDecorView(), RecyclerView.class).getChildAt(0)
                .findViewById(R.id.textView_playlist_dialog).performClick();
        assertEquals("Baha Sagun", db.getPlaylistSongs(evening, false).get(0).getMp3Title());

        // the queue entry shows once device songs play
        assertFalse(rowMenu(0).findItem(R.id.popup_off_add_queue).isVisible());
        // Playing Dahar Sereng makes the three device songs the queue, so adding to the queue
        // appends Baha Sagun as the fourth entry, at index 3.
        row(1).findViewById(R.id.ll_off_songlist).performClick();
        choose(0, R.id.popup_off_add_queue);
        assertEquals(4, AppState.songList.size());
        assertEquals("Baha Sagun", AppState.songList.get(3).getMp3Title());

        choose(0, R.id.popup_off_share);
        // The share action starts a chooser, and the wrapped send intent carries the file URI of
        // song 11.
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(baha), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The YouTube entry stays hidden until the package manager reports that package as
        // installed.
        assertFalse(rowMenu(0).findItem(R.id.popup_off_youtube).isVisible());
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Adds a package record to the shadow package manager so the entry becomes visible.
        shadowOf(app.getPackageManager()).installPackage(youtube);
        choose(0, R.id.popup_off_youtube);
        Intent search = shadowOf(library).getNextStartedActivity();
        // The search intent targets that package, with the song title as the query.
        assertEquals(youtube.packageName, search.getPackage());
        assertEquals("Baha Sagun", search.getStringExtra(SearchManager.QUERY));

        // deleted while the list is filtered: gone once the filter is cleared
        androidx.appcompat.widget.SearchView box = AppRun.searchView(library, R.id.toolbar_offline);
        // With the filter "baha" set, row 0 is a row of the filtered list.
        box.setQuery("baha", false);
        AppRun.settle(500);
        choose(0, R.id.popup_off_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertFalse(baha.exists());
        assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        // Clearing the filter rebuilds the list from the full song list, so the deleted song must
        // not come back.
        box.setQuery("", false);
        AppRun.settle(500);
        assertFalse(page(0).contains("Baha Sagun"));
        assertTrue(page(0).contains("Dahar Sereng"));
    }

    /**
     * Checks that the setting holds a content URI whose _data column gives song 11's path, meaning
     * the tone points at that file's media entry.
     */
    private void assertTone(String setting, int toast) {
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        Uri tone = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        // Try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = app.getContentResolver().query(tone, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(baha.getAbsolutePath(), c.getString(0));
        }
    }

    private View fragmentView(int position) {
        ViewPager pager = library.findViewById(R.id.container);
        // Asks the adapter for the fragment at the position and returns its root view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private List<String> page(int position) {
        return AppRun.texts(fragmentView(position));
    }

    /** Taps the tab; the texts of its page. */
    private List<String> tab(int position) {
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(position).select();
        AppRun.settle(500);
        return page(position);
    }

    private RecyclerView grid(int position, int id) {
        return fragmentView(position).findViewById(id);
    }

    /** A finger tap on the grid's cell, as ItemClickListener reads it. */
    private static void tap(RecyclerView grid, int position) {
        // Sends a touch down and a touch up at the cell's centre, 50 ms apart; a listener that
        // works on touch events gets no such events from performClick.
        View cell = grid.getLayoutManager().findViewByPosition(position);
        // For a cell with left 180 and width 180, x is 180 + 90 = 270.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View row(int position) {
        // The songs page uses the same list id, rv_song_by_cat, as the artist screen; this returns
        // null for a row that has not been laid out.
        return grid(0, R.id.rv_song_by_cat).getLayoutManager().findViewByPosition(position);
    }

    private Menu rowMenu(int position) {
        // Tapping the row's options icon shows the popup, and Robolectric keeps it as the latest
        // popup menu.
        row(position).findViewById(R.id.iv_off_songlist_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void choose(int position, int item) {
        // Runs the item as if the user had picked it, with flags 0; the short settle lets posted
        // work run.
        rowMenu(position).performIdentifierAction(item, 0);
        AppRun.settle(100);
    }
}
