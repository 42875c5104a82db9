/*
 * Checks the user's own playlists under Robolectric, both those of device songs (the false flag to
 * SongDatabase) and those of online songs (true). Before each test, device media with three songs
 * is installed and storage permission is granted. Tests create playlists either through the add
 * dialog or directly in SongDatabase, fill them through SelectSongActivity from all device songs,
 * the recently played ones or another playlist, remove songs, and check that screens refresh on
 * resume. The helpers chain screens: libraryPage builds OfflineMusicActivity and keeps its
 * controller for lifecycle calls, createPlaylist drives the name dialog, select and texts settle
 * before reading, and choose fires an options item by its title.
 */
package com.obmetra.santali;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.artistsearch.MyPlaylistFragment2;

import com.google.android.material.tabs.TabLayout;
import com.obmetra.utils.AppState;
import com.obmetra.utils.SongDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubapi.ApiStubServer;

/** Jobs 22 and 24: the user's playlists of device songs and of online songs, and adding songs to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalPlaylistsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the tests both to seed playlists without the UI and to check what the UI stored.
     */
    private final SongDatabase db = new SongDatabase(app);
    private OfflineMusicActivity library;
    /**
     * Set by libraryPage; a test pauses and resumes it to make the library reload.
     */
    private ActivityController<OfflineMusicActivity> libraryRun;

    @Before
    public void setUp() throws Exception {
        // Three device songs get ids 11, 12 and 13 in that order; the item lists asserted later,
        // such as 12 then 11, refer to these ids.
        DeviceMedia media = DeviceMedia.install();
        media.addSong(11, "Baha Sagun", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(12, "Dahar Sereng", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(13, "Enech Sereng", "Sita Tudu", 2, "Karam", 8);
        AppRun.startServer();
        // Granted before any screen opens, so the library reads device media without asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
        com.obmetra.utils.EventBus.getBus().removeAllStickyEvents();
    }

    @Test
    public void playlistIsCreatedOpenedFilledWithAllDeviceSongsAndEmptiedInEditMode() {
        // Page 1 of the library is the playlists tab; Robolectric starts each test with empty app
        // data, so it shows the no-playlist message.
        View tab = libraryPage(1);
        assertTrue(AppRun.texts(tab).contains(app.getString(R.string.err_no_playlist_found)));
        // The new playlist is the grid's only item; the playlist screen is built from the intent
        // that the tap recorded, so it gets the same extras.
        createPlaylist(tab, "Evening").getChildAt(0).performClick();
        ActivityController<SongByOFFPlaylistActivity> screen = Robolectric.buildActivity(SongByOFFPlaylistActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        Activity playlist = screen.get();
        assertTrue(texts(playlist).containsAll(asList("Evening", app.getString(R.string.err_no_songs_found))));

        choose(playlist, R.string.add_songs);
        Activity add = AppRun.next(playlist);
        // This source offers every device song.
        add.findViewById(R.id.ll_local).performClick();
        SelectSongActivity select = select(add);
        // The action bar title counts checked rows; the toolbar's select-all checkbox checks all
        // three device songs, turning 0 into 3.
        assertEquals("0 Selected", String.valueOf(select.getSupportActionBar().getTitle()));
        ((CheckBox) toolbar(select).getMenu().findItem(R.id.menu_cb).getActionView()).performClick();
        assertEquals("3 Selected", String.valueOf(select.getSupportActionBar().getTitle()));
        select.findViewById(R.id.tv_select_add).performClick();
        // Adding finishes the picker; the playlist screen is paused and resumed before its texts
        // are read, so that it reloads its songs.
        assertTrue(select.isFinishing());
        screen.pause().resume();
        assertTrue(texts(playlist).containsAll(asList("Baha Sagun", "Dahar Sereng", "Enech Sereng")));
        // the last song plays and is paused from the panel
        ((RecyclerView) playlist.findViewById(R.id.rv_song_by_cat)).getChildAt(2).findViewById(R.id.ll_off_songlist).performClick();
        // Each panel tap records a new service intent, which is fed to the same controller with a
        // rising startId, so one service instance handles the play and then the toggle.
        ServiceController<PlayerService> player = AppRun.player(shadowOf(playlist).getNextStartedService()).startCommand(0, 1);
        playlist.findViewById(R.id.iv_min_play).performClick();
        player.withIntent(shadowOf(playlist).getNextStartedService()).startCommand(0, 2);

        choose(playlist, R.string.scr_remove_songs);
        select = select(playlist);
        // Remove mode reuses SelectSongActivity, and its action button then reads Remove instead
        // of Add.
        assertEquals(app.getString(R.string.remove), ((TextView) select.findViewById(R.id.tv_select_add)).getText().toString());
        ((RecyclerView) select.findViewById(R.id.rv_select)).getChildAt(0).findViewById(R.id.ll_select).performClick();
        assertEquals("1 Selected", String.valueOf(select.getSupportActionBar().getTitle()));
        select.findViewById(R.id.tv_select_add).performClick();
        screen.pause().resume();
        assertFalse(texts(playlist).contains("Baha Sagun"));
        assertTrue(texts(playlist).containsAll(asList("Dahar Sereng", "Enech Sereng")));
        // play in the panel goes on with a song of the shortened playlist
        playlist.findViewById(R.id.iv_min_play).performClick();
        player.withIntent(shadowOf(playlist).getNextStartedService()).startCommand(0, 3);
        // The current index must still point at the song that played before the removal, even
        // though the list it indexes has shrunk.
        assertTrue(PlayerService.player.getPlayWhenReady());
        assertEquals("Enech Sereng", AppState.songList.get(AppState.currentIndex).getMp3Title());
        // tearDown does not destroy this service, so the test does it.
        player.destroy();
    }

    @Test
    public void aPlaylistMadeElsewhereShowsWhenTheLibraryComesBack() {
        View tab = libraryPage(1);
        assertTrue(AppRun.texts(tab).contains(app.getString(R.string.err_no_playlist_found)));
        // Written straight to the database while the library is showing, so only the resume below
        // can bring it on screen.
        db.createPlaylist("Morning", false);
        libraryRun.pause().resume();
        AppRun.settle(200);
        assertTrue(AppRun.texts(tab).contains("Morning"));
        assertFalse(AppRun.texts(tab).contains(app.getString(R.string.err_no_playlist_found)));
    }

    @Test
    public void songsToAddComeFromTheRecentOnesOrAnotherPlaylistAndNothingSelectedAddsNothing() {
        // createPlaylist returns every playlist after the insert, so index 0 is the first created
        // and index 1 the second; their group ids are what addToPlaylist and the pid extra expect.
        String morning = db.createPlaylist("Morning", false).get(0).getGroupId();
        String evening = db.createPlaylist("Evening", false).get(1).getGroupId();
        db.createPlaylist("Empty", false);
        // Dahar Sereng is played, so it is a recent device song
        ((RecyclerView) libraryPage(0).findViewById(R.id.rv_song_by_cat)).getChildAt(1).findViewById(R.id.ll_off_songlist).performClick();
        // The service is started and destroyed at once; only the record of the play matters here.
        AppRun.player(shadowOf(library).getNextStartedService()).startCommand(0, 1).destroy();
        // The first device song goes into Morning without the UI, so that Morning can later be a
        // source for Evening.
        db.addToPlaylist(AppState.deviceSongs.get(0), morning, false);

        // pid names the playlist to fill; the source screen still lists every playlist, including
        // the target and the empty one.
        Intent intent = new Intent(app, Add2OfflinePlaylistActivity.class).putExtra("pid", evening);
        Activity add = Robolectric.buildActivity(Add2OfflinePlaylistActivity.class, intent).setup().get();
        AppRun.settle(200);
        assertTrue(texts(add).containsAll(asList("Morning", "Evening", "Empty")));
        add.findViewById(R.id.ll_recent).performClick();
        SelectSongActivity select = select(add);
        // The recent source holds only the played song, read from the row views as title, artist
        // and a 00:00 duration.
        assertEquals(asList("Dahar Sereng", "Ramesh Hansda", "00:00"), AppRun.texts(select.findViewById(R.id.rv_select)));
        select.findViewById(R.id.tv_select_add).performClick();
        // Add with nothing checked must toast select_song and keep the picker open rather than add
        // an empty selection.
        assertEquals(app.getString(R.string.select_song), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        ((RecyclerView) select.findViewById(R.id.rv_select)).getChildAt(0).findViewById(R.id.cb_select).performClick();
        select.findViewById(R.id.tv_select_add).performClick();

        RecyclerView grid = add.findViewById(R.id.rv_add_2_offplay);
        // Item 0 is Morning, whose only song is the one added behind the UI above.
        grid.getChildAt(0).performClick();
        select = select(add);
        assertEquals(asList("Baha Sagun", "Ramesh Hansda", "00:00"), AppRun.texts(select.findViewById(R.id.rv_select)));
        ((CheckBox) toolbar(select).getMenu().findItem(R.id.menu_cb).getActionView()).performClick();
        select.findViewById(R.id.tv_select_add).performClick();
        // Evening, the second playlist created, now holds 12 from the recent source and then 11
        // from Morning, in the order they were added.
        assertEquals(asList("12", "11"), db.getPlaylists(false).get(1).getItems());

        // Item 2 is the empty playlist, whose picker shows the no-songs message.
        grid.getChildAt(2).performClick();
        assertTrue(texts(select(add)).contains(app.getString(R.string.err_no_songs_found)));
    }

    @Test
    public void aPlaylistMadeWhileAwayShowsOnReturn() {
        // Built without a pid; with no playlists, the grid is hidden.
        ActivityController<Add2OfflinePlaylistActivity> add = Robolectric.buildActivity(Add2OfflinePlaylistActivity.class).setup();
        assertEquals(View.GONE, add.get().findViewById(R.id.rv_add_2_offplay).getVisibility());
        db.createPlaylist("Morning", false);
        // The lifecycle runs through stop and restart, as on a return from another screen, and the
        // grid must then be visible and show the new playlist.
        add.pause().stop().restart().start().resume();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.rv_add_2_offplay).getVisibility());
        assertTrue(texts(add.get()).contains("Morning"));
    }

    @Test
    public void onlineSongPlaylistIsCreatedFilledFromThePlayerOpenedAndEmptiedFromTheRowMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
        MyPlaylistFragment2 fragment = new MyPlaylistFragment2();
        // The fragment is shown directly under the myplaylist tag instead of through the drawer.
        main.showFragment(fragment, app.getString(R.string.myplaylist), main.getSupportFragmentManager());
        AppRun.settle(200);
        // The shared helper works here because this fragment uses the same button, dialog and grid
        // ids; the playlist it makes is an online one, as getPlaylists(true) below shows.
        RecyclerView grid = createPlaylist(fragment.getView(), "Road");

        // the player's add-to-playlist button offers the online playlists
        String playing = AppState.songList.get(0).getMp3Title();
        main.findViewById(R.id.iv_music_add2playlist).performClick();
        AppRun.settle(200);
        // The player's dialog lists the online playlists; row 0 is the only one, just created.
        AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).getChildAt(0)
                .findViewById(R.id.textView_playlist_dialog).performClick();
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());

        grid.getChildAt(0).performClick();
        // Tapping the grid item starts the playlist's songs screen, obtained here as the next
        // activity.
        Activity songs = AppRun.next(main);
        AppRun.settle(200);
        assertTrue(texts(songs).containsAll(asList("Road", playing)));
        ((RecyclerView) songs.findViewById(R.id.rv_song_by_cat)).getChildAt(0).findViewById(R.id.iv_songlist_option).performClick();
        AppRun.settle(100);
        // the row's popup is the androidx one: a list in a window of its own
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(songs.getWindowManager())).getViews();
        // The newest root view held by the window manager is the popup; its ListView's adapter
        // items are MenuItems.
        ListView menu = AppRun.find(windows.get(windows.size() - 1), ListView.class);
        // Adapter positions are scanned for id popup_add_song; on this screen that item removes
        // the song, as the toast below confirms, and the position is passed as both position and
        // row id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.popup_add_song) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        assertEquals(app.getString(R.string.remove_from_playlist), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(songs).contains(app.getString(R.string.err_no_songs_found)));
        // The online playlist (flag true) is left with no items.
        assertEquals(0, db.getPlaylists(true).get(0).getItems().size());
    }

    /** The given page of the music library. */
    private View libraryPage(int position) {
        // A fresh library is built on every call; its controller and activity are kept in fields
        // for later lifecycle calls and shadow reads.
        libraryRun = Robolectric.buildActivity(OfflineMusicActivity.class).setup();
        library = libraryRun.get();
        AppRun.settle(500);
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(position).select();
        AppRun.settle(200);
        ViewPager pager = library.findViewById(R.id.container);
        // instantiateItem gives the fragment object for that page, and its view is what the
        // callers read texts from.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The add-playlist dialog of a playlists screen: a blank name is refused, a name is added to the grid. */
    private RecyclerView createPlaylist(View screen, String name) {
        // A name of only spaces must leave the dialog open; the real name is then typed and
        // accepted.
        screen.findViewById(R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText("  ");
        dialog.findViewById(R.id.button_addplay_add).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        // Success is seen as the playlist_added toast, then as the name in the grid after a
        // settle.
        assertEquals(app.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
        AppRun.settle(200);
        RecyclerView grid = screen.findViewById(R.id.rv_myplaylist);
        assertTrue(AppRun.texts(grid).contains(name));
        return grid;
    }

    private static SelectSongActivity select(Activity from) {
        // The cast means callers may use this only where the next started activity is the song
        // picker.
        SelectSongActivity select = (SelectSongActivity) AppRun.next(from);
        AppRun.settle(200);
        return select;
    }

    /**
     * Settles first, so text read from the whole decor view reflects work queued by the last
     * action.
     */
    private static List<String> texts(Activity a) {
        AppRun.settle(200);
        return AppRun.texts(a.getWindow().getDecorView());
    }

    private static Toolbar toolbar(Activity a) {
        return AppRun.find(a.getWindow().getDecorView(), Toolbar.class);
    }

    /** Selects the options menu item with that title, as the action bar overflow does. */
    private static void choose(Activity a, int title) {
        // Each item whose title equals the resource string is passed to onOptionsItemSelected, as
        // a tap in the overflow would be; a title that matches no item does nothing.
        Menu menu = toolbar(a).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                a.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }
}
