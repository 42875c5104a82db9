package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

/**
 * The player panel of a song list screen (album "Rimil Disom", 6 songs from the stub server), driven by taps; the
 * intents it sends are run by the player service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private int startId;
    private SongByAlbumActivity screen;

    @Before
    public void setUp() {
        AppRun.startServer();
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.autoPlay = true;
        AppState.adsEnabled = true;
        AppState.debugMode = false;
        AppState.shuffleEnabled = false;
        AppState.notificationsEnabled = false;
        AppState.repeatEnabled = false;
        AppState.loginInProgress = false;
        AppState.nightMode = false;
        AppState.reportEnabled = true;
        AppState.downloadCount = "0";
        EventBus.getBus().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        if (PlayerService.getInstance() != null) {
            service.destroy();
        }
        ApiStubServer.stop();
    }

    private void open() {
        Intent intent = new Intent(app, SongByAlbumActivity.class).putExtra("type", app.getString(R.string.albums))
                .putExtra("id", "3").putExtra("name", "Rimil Disom").putExtra("records", "6");
        screen = Robolectric.buildActivity(SongByAlbumActivity.class, intent).setup().get();
        AppRun.settle(3000);
    }

    /** Taps the song row at the position and lets the service run what the screen sent. */
    private void tapSong(int position) {
        RecyclerView list = screen.findViewById(R.id.rv_song_by_artist);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_songlist).performClick();
        Intent sent = shadowOf(screen).getNextStartedService();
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
            service = Robolectric.buildService(PlayerService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedSongPlaysInMiniPlayerAndFullPlayerOpensOnSlide() {
        open();
        tapSong(1);
        assertEquals(6, AppState.songList.size());
        assertEquals(1, AppState.currentIndex);
        assertTrue(PlayerService.isPlaying());
        assertEquals("Ipil Ninda", text(R.id.tv_min_title));
        assertEquals("Sona Murmu", text(R.id.tv_min_artist));

        SlidingUpPanelLayout panel = screen.findViewById(R.id.sliding_layout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        AppRun.settle(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_max_header).getVisibility());
        assertEquals("Ipil Ninda", text(R.id.tv_max_title));
        assertEquals("Ipil Ninda", text(R.id.tv_music_title));
        assertEquals("2/6", text(R.id.tv_music_song_count));

        // swiping the cover pager shows that song; its play button plays it
        ViewPager pager = screen.findViewById(R.id.viewPager_song);
        pager.setCurrentItem(3);
        assertEquals("Disom Dular", text(R.id.tv_music_title));
        assertEquals("4/6", text(R.id.tv_music_song_count));
        assertEquals("Ipil Ninda", text(R.id.tv_min_title));
        pager.findViewWithTag("myview3").findViewById(R.id.iv_vp_play).performClick();
        runNext("action.ACTION_PLAY");
        assertEquals(3, AppState.currentIndex);
        assertEquals("Disom Dular", text(R.id.tv_min_title));
    }
}
