package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Job 25: the menu of a device song's row in the music library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineSongActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File baha;
    private OfflineMusicActivity library;

    @Before
    public void setUp() throws Exception {
        AppState.playlist.clear();
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.adsEnabled = true;
        AppState.debugMode = false;
        AppState.downloadCount = "0";
        DeviceMedia media = DeviceMedia.install();
        AppRun.startServer();
        baha = media.addSong(11, "Baha Sagun", "Ramesh Hansda", 1, "Sohrae", 7);
        media.addSong(12, "Dahar Sereng", "Ramesh Hansda", 1, "Sohrae", 7);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        AppRun.settle(500);
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    @Test
    public void setAsToneSendsToTheSettingsPermissionFirstThenSetsRingtoneNotificationAndAlarm() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.id.popup_off_setas);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(library).getNextStartedActivity().getAction());
        assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertEquals(app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
        assertToneIsTheSong(Settings.System.RINGTONE);
        sheet.findViewById(R.id.ll_set_noti).performClick();
        assertEquals(app.getString(R.string.noti_set), ShadowToast.getTextOfLatestToast());
        assertToneIsTheSong(Settings.System.NOTIFICATION_SOUND);
        ShadowMediaMetadataRetriever.addMetadata(baha.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        sheet.findViewById(R.id.ll_set_alarm).performClick();
        assertEquals(app.getString(R.string.alarm_set), ShadowToast.getTextOfLatestToast());
        assertToneIsTheSong(Settings.System.ALARM_ALERT);
    }

    @Test
    public void rowMenuAddsToPlaylistAndQueueSharesSearchesYouTubeAndDeletes() {
        // no playlist yet: nothing to choose
        choose(0, R.id.popup_off_add_song);
        assertEquals(app.getString(R.string.err_no_playlist_found), ShadowToast.getTextOfLatestToast());
        SongDatabase db = new SongDatabase(app);
        String evening = db.createPlaylist("Evening", false).get(0).getTitle();
        choose(0, R.id.popup_off_add_song);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.settle(100);
        RecyclerView playlists = find(dialog.getWindow().getDecorView());
        playlists.getChildAt(0).findViewById(R.id.textView_playlist_dialog).performClick();
        assertEquals("Baha Sagun", db.getPlaylistSongs(evening, false).get(0).getMp3Title());
        assertFalse(dialog.isShowing());

        // the queue entry shows once device songs play
        assertFalse(rowMenu(0).getMenu().findItem(R.id.popup_off_add_queue).isVisible());
        row(1).findViewById(R.id.ll_off_songlist).performClick();
        assertEquals(2, AppState.songList.size());
        choose(0, R.id.popup_off_add_queue);
        assertEquals(3, AppState.songList.size());
        assertEquals("Baha Sagun", AppState.songList.get(2).getMp3Title());

        choose(0, R.id.popup_off_share);
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(baha), send.getParcelableExtra(Intent.EXTRA_STREAM));

        assertFalse(rowMenu(0).getMenu().findItem(R.id.popup_off_youtube).isVisible());
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        choose(0, R.id.popup_off_youtube);
        Intent search = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Baha Sagun", search.getStringExtra(SearchManager.QUERY));

        choose(0, R.id.popup_off_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertFalse(baha.exists());
        assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(AppRun.texts(songs()).contains("Baha Sagun"));
        assertTrue(AppRun.texts(songs()).contains("Dahar Sereng"));
    }

    private void assertToneIsTheSong(String setting) {
        Uri tone = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor c = app.getContentResolver().query(tone, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(baha.getAbsolutePath(), c.getString(0));
        }
    }

    private RecyclerView songs() {
        ViewPager pager = library.findViewById(R.id.container);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.rv_song_by_cat);
    }

    private View row(int position) {
        return songs().getLayoutManager().findViewByPosition(position);
    }

    private PopupMenu rowMenu(int position) {
        row(position).findViewById(R.id.iv_off_songlist_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(int position, int item) {
        rowMenu(position).getMenu().performIdentifierAction(item, 0);
        AppRun.settle(100);
    }

    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
