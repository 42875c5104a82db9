/*
 * Drives MainActivity under Robolectric to check the downloads screen. A song saved with the
 * player's download button must appear in the Downloads fragment, play from its local file through
 * PlayerService, and be removed by its row menu, which deletes both the file and the database
 * record. A second test checks that opening Downloads first requests storage permission and, once
 * it is granted, shows the empty-list message. setUp calls AppRun.startServer before each test,
 * and tearDown destroys any started service, stops ApiStubServer and clears sticky bus events so
 * nothing carries into the next test.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Song;

import com.google.android.material.navigation.NavigationView;
import com.obmetra.utils.AppState;
import com.obmetra.utils.SongDatabase;

import java.io.File;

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

/** Job 21: songs downloaded from the player are listed in Downloads, play offline and can be deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsTest {
    /**
     * Robolectric's application for the current test; it is used to grant permissions and to open
     * the SongDatabase that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned only in the first test once playback is started by hand; JUnit makes a new instance
     * per test, so in the second test it stays null.
     */
    private ServiceController<PlayerService> service;
    private MainActivity main;

    @Before
    public void setUp() {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        // The guard skips destroy in tests that never started the service.
        if (service != null) {
            service.destroy();
        }
        ApiStubServer.stop();
        // Sticky events stay on the shared bus after the activity is gone; removing them keeps one
        // test's posted state away from the next activity.
        com.obmetra.utils.EventBus.getBus().removeAllStickyEvents();
    }

    @Test
    public void songDownloadedInThePlayerIsListedPlaysOfflineAndDeleteRemovesFileAndRow() {
        // Granted before the activity is built, so neither the download nor the Downloads screen
        // stops at a permission request as the second test does.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
        // home has put the trending songs in the queue; the player's download button saves the current one
        Song song = AppState.songList.get(0);
        main.findViewById(R.id.iv_music_download).performClick();
        SongDatabase db = new SongDatabase(app);
        // The download completes asynchronously, so the database is polled for up to 30 rounds of
        // settle(200); if it never completes, the toast assertion below is the one that fails.
        for (int i = 0; i < 30 && !db.isDownloaded(song.getId()); i++) {
            AppRun.settle(200);
        }
        assertEquals("Downloaded " + song.getMp3Title(), ShadowToast.getTextOfLatestToast());

        Fragment downloads = openDownloads();
        assertTrue(AppRun.texts(downloads.getView()).contains(song.getMp3Title()));
        RecyclerView list = downloads.getView().findViewById(R.id.rv_song_by_cat);
        // Tapping the first row's body starts playback of the downloads list; it is the only
        // download, so it is the song just saved.
        list.getChildAt(0).findViewById(R.id.ll_off_songlist).performClick();
        // Robolectric records startService intents instead of running them; the newest one is the
        // play request that the tap sent.
        Intent play = lastStartedService();
        assertTrue(AppState.downloadsQueue);
        // In the downloads queue the current song's mp3 URL is a path on disk, so the file must
        // exist before playback is checked.
        File file = new File(AppState.songList.get(AppState.currentIndex).getMp3Url());
        assertTrue(file.exists());
        // The service is built from the captured intent and started by hand with startId 1,
        // because Robolectric does not start services on its own.
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        // The player's current item must point at the file URI, which shows that playback uses the
        // local copy rather than the network.
        assertEquals(Uri.fromFile(file), PlayerService.player.getCurrentMediaItem().localConfiguration.uri);

        list.getChildAt(0).findViewById(R.id.iv_off_songlist_option).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Offline rows must hide both the set-as and the add-song items, so the OR of their
        // visibilities must be false.
        assertFalse(menu.findItem(R.id.popup_off_setas).isVisible() || menu.findItem(R.id.popup_off_add_song).isVisible());
        menu.performIdentifierAction(R.id.popup_off_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the file, the downloaded flag and the row must all be
        // gone; the same fragment view is read again to see the refreshed list.
        AppRun.settle(500);
        assertFalse(file.exists());
        assertFalse(db.isDownloaded(song.getId()));
        assertFalse(AppRun.texts(downloads.getView()).contains(song.getMp3Title()));
    }

    @Test
    public void downloadsAskForStoragePermissionAndShowNoSongsWhenNoneAreDownloaded() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
        // Without storage permission the drawer item requests it instead of showing the fragment,
        // so no fragment with the Downloads tag exists yet.
        assertNull(openDownloads());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Request code 1 with both results at -1 (PERMISSION_DENIED) must toast that features
        // cannot be used.
        main.onRequestPermissionsResult(1, asked, new int[]{-1, -1});
        assertEquals(main.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());

        // With both results at 0 (PERMISSION_GRANTED), the activity opens Downloads by itself
        // without another drawer tap; with nothing downloaded, it lists the no-songs message.
        main.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        AppRun.settle(500);
        Fragment downloads = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.downloads));
        assertTrue(AppRun.texts(downloads.getView()).contains(main.getString(R.string.err_no_songs_found)));
    }

    /** Taps Downloads in the drawer; the fragment shown, or null. */
    private Fragment openDownloads() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        AppRun.settle(500);
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.downloads));
    }

    /**
     * Drains the shadow's queue of started services and returns the last intent, or null if none
     * was started; because the queue is drained, later calls see only newer intents.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent i = shadowOf(main).getNextStartedService(); i != null; i = shadowOf(main).getNextStartedService()) {
            last = i;
        }
        return last;
    }
}
