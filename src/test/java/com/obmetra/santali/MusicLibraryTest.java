package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obmetra.utils.AppState;

import java.io.File;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Job 23: the music library of the device, its artists and albums, and playing a song from its file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicLibraryTest {
    private DeviceMedia media;
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() {
        AppState.playlist.clear();
        AppState.artistList.clear();
        AppState.albumList.clear();
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.adsEnabled = true;
        AppState.debugMode = false;
        AppState.downloadCount = "0";
        media = DeviceMedia.install();
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ApiStubServer.stop();
    }

    @Test
    public void tabsListDeviceSongsArtistsAndAlbumsWhichOpenTheirSongsThatPlayFromFile() throws Exception {
        media.addSong(11, "Baha Sagun", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(12, "Dahar Sereng", "Ramesh Hansda", 1, "Sohrae", 7);
        File enech = media.addSong(13, "Enech Sereng", "Sita Tudu", 2, "Karam", 8);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OfflineMusicActivity library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        AppRun.settle(500);
        assertTrue(page(library, 0).containsAll(Arrays.asList("Baha Sagun", "Dahar Sereng", "Enech Sereng")));

        TabLayout tabs = library.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        AppRun.settle(500);
        assertTrue(page(library, 2).containsAll(Arrays.asList("Ramesh Hansda", "Sita Tudu")));
        tap(list(library, 2), 1);
        Activity artist = AppRun.next(library);
        AppRun.settle(500);
        List<String> texts = AppRun.texts(artist.getWindow().getDecorView());
        assertTrue(texts.contains("Sita Tudu") && texts.contains("Enech Sereng"));
        assertFalse(texts.contains("Baha Sagun"));

        tabs.getTabAt(3).select();
        AppRun.settle(500);
        assertTrue(page(library, 3).containsAll(Arrays.asList("Sohrae", "Karam")));
        tap(list(library, 3), 0);
        Activity album = AppRun.next(library);
        AppRun.settle(500);
        texts = AppRun.texts(album.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("Sohrae", "Baha Sagun", "Dahar Sereng")));
        assertFalse(texts.contains("Enech Sereng"));

        // a song of the artist plays from its file, by its media store uri
        ((RecyclerView) artist.findViewById(R.id.rv_song_by_cat)).getChildAt(0).findViewById(R.id.ll_off_songlist).performClick();
        Intent play = shadowOf(artist).getNextStartedService();
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals("Enech Sereng", AppState.songList.get(AppState.currentIndex).getMp3Title());
        assertFalse(AppState.adsEnabled);
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        Uri uri = PlayerService.player.getCurrentMediaItem().localConfiguration.uri;
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "13"), uri);
        // the player has read the file through the media store: the WAV header gives its length
        for (int i = 0; i < 25 && PlayerService.player.getDuration() != 500; i++) {
            AppRun.settle(200);
        }
        assertEquals(500, PlayerService.player.getDuration());
    }

    @Test
    public void withoutStoragePermissionTheLibraryWaitsAndAnEmptyDeviceShowsNoSongs() {
        OfflineMusicActivity library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        ViewPager pager = library.findViewById(R.id.container);
        assertNull(pager.getAdapter());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(library).getLastRequestedPermission().requestedPermissions[0]);
        library.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(library.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertNull(pager.getAdapter());

        library.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        AppRun.settle(500);
        assertTrue(page(library, 0).contains(library.getString(R.string.err_no_songs_found)));
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(2).select();
        AppRun.settle(500);
        assertTrue(page(library, 2).contains(library.getString(R.string.err_no_artist_found)));
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(3).select();
        AppRun.settle(500);
        assertTrue(page(library, 3).contains(library.getString(R.string.err_no_albums_found)));
    }

    private static Fragment fragment(OfflineMusicActivity library, int position) {
        ViewPager pager = library.findViewById(R.id.container);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static List<String> page(OfflineMusicActivity library, int position) {
        return AppRun.texts(fragment(library, position).getView());
    }

    private static RecyclerView list(OfflineMusicActivity library, int position) {
        View view = fragment(library, position).getView();
        return view.findViewById(position == 2 ? R.id.rv_cat : R.id.rv_albums);
    }

    /** A finger tap on the grid's cell, as ItemClickListener reads it. */
    private static void tap(RecyclerView grid, int position) {
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
