/*
 * The tests drive PlayerService directly through a ServiceController. setUp puts three songs in
 * AppState.songList; send() wraps an action name in an intent, and deliver() builds the service
 * when there is none and runs each intent as a new start command. Results are read from AppState,
 * from the sticky Song and ToggleOption events, from the recent-songs table, from the static
 * player and from shadowed notifications. onPlaybackStateChanged and onPlayerError are called by
 * hand in place of the player's own events.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.SongDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.Song;
import app.model.ToggleOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The player service as the screens drive it: one action per intent on AppState's queue, the sticky events it
 * posts, the recent list, and its notifications. What the service asked the player is checked, not the audio: the
 * player's own events are kept from the service, and the tests call its listener methods as the player would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;
    private int startId;

    /**
     * Song n has title "Song n", artist "Artist n" and audio at audio/n.wav; the tests check these
     * three fields.
     */
    static Song song(int n) {
        return new Song(String.valueOf(n), "1", "Cat", "Artist " + n, "http://127.0.0.1:9/audio/" + n + ".wav",
                "http://127.0.0.1:9/images/" + n + ".png", "http://127.0.0.1:9/images/thumb/" + n + ".png",
                "Song " + n, "03:20", "<p>About " + n + "</p>", "2", "4", "10", "3");
    }

    @Before
    public void setUp() {
        // Songs 1 to 3 go at queue indices 0 to 2.
        for (int n = 1; n <= 3; n++) {
            AppState.songList.add(song(n));
        }
    }

    @After
    public void tearDown() {
        if (PlayerService.getInstance() != null) {
            controller.destroy();
        }
    }

    private PlayerService send(String action) {
        Intent intent = new Intent(app, PlayerService.class).setAction(action);
        return deliver(intent);
    }

    private PlayerService deliver(Intent intent) {
        // The service is built again when it never existed or has stopped itself, as after a stop
        // action.
        if (controller == null || PlayerService.getInstance() == null) {
            controller = AppRun.player(intent);
        }
        // Each intent gets a new, higher start id.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    private Song playing() {
        // The last Song posted as a sticky event, or null when none has been posted.
        return EventBus.getBus().getStickyEvent(Song.class);
    }

    @Test
    public void playActionPlaysQueueSongWithPlayingNotificationAndRecentEntry() {
        AppState.currentIndex = 1;
        // Index 1 is Song 2, whose URL the player must be given.
        PlayerService service = send("action.ACTION_PLAY");

        // assertSame requires the very object from the queue, not a copy.
        assertSame(AppState.songList.get(1), playing());
        assertTrue(AppState.songLoaded);
        assertTrue(PlayerService.isPlaying());
        assertEquals("http://127.0.0.1:9/audio/2.wav",
                PlayerService.player.getCurrentMediaItem().localConfiguration.uri.toString());
        ToggleOption state = EventBus.getBus().getStickyEvent(ToggleOption.class);
        // While loading, the sticky toggle state is "buffer" and enabled.
        assertEquals("buffer", state.label);
        assertTrue(state.enabled);
        List<Song> recent = new SongDatabase(app).loadRecentSongs(true, "30");
        // The played song is first in the recent list.
        assertEquals("2", recent.get(0).getId());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist 2", n.extras.getString(Notification.EXTRA_TEXT));
        String[] actions = {"action.ACTION_PREVIOUS", "action.ACTION_TOGGLE", "action.ACTION_NEXT", "action.ACTION_STOP"};
        // Four actions, in order: previous, toggle, next, stop.
        assertEquals(actions.length, n.actions.length);
        for (int i = 0; i < actions.length; i++) {
            // The saved intent behind each PendingIntent must target the service.
            Intent sent = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], sent.getAction());
            assertEquals(PlayerService.class.getName(), sent.getComponent().getClassName());
        }
        // the notification's "next" goes to the service
        deliver(shadowOf(n.actions[2].actionIntent).getSavedIntent());
        // Next from index 1 gives index 2, and the notification is replaced with Song 3.
        assertEquals(2, AppState.currentIndex);
        assertEquals("Song 3", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void nextAndPreviousWrapAtQueueEndsShuffleAndRepeatOne() {
        AppState.currentIndex = 2;
        PlayerService service = send("action.ACTION_NEXT");
        // Next from the last index, 2, wraps to 0.
        assertEquals(0, AppState.currentIndex);
        assertEquals("1", playing().getId());
        send("action.ACTION_PREVIOUS");
        // Previous from 0 wraps to the last index, 2.
        assertEquals(2, AppState.currentIndex);
        send("action.ACTION_PREVIOUS");
        assertEquals(1, AppState.currentIndex);

        // repeat one: the song that ended starts again; otherwise the next one comes
        PlayerService.player.seekTo(60000);
        AppState.repeatOne = true;
        service.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals(1, AppState.currentIndex);
        assertEquals(0, PlayerService.player.getCurrentPosition());
        AppState.repeatOne = false;
        service.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals(2, AppState.currentIndex);
        assertEquals("3", playing().getId());

        // shuffle: any song of the queue may come next, in both directions
        AppState.shuffleEnabled = true;
        Set<Integer> seen = new HashSet<>();
        // Thirty alternating next and previous sends with shuffle on must land on each of the
        // three indices at least once.
        for (int i = 0; i < 30; i++) {
            send(i % 2 == 0 ? "action.ACTION_NEXT" : "action.ACTION_PREVIOUS");
            seen.add(AppState.currentIndex);
            assertSame(AppState.songList.get(AppState.currentIndex), playing());
        }
        assertEquals(3, seen.size());

        // an empty queue plays nothing
        AppState.songList.clear();
        // Sticky events are cleared, so playing() stays null unless something posts a new song.
        EventBus.getBus().removeAllStickyEvents();
        send("action.ACTION_NEXT");
        send("action.ACTION_PLAY");
        assertNull(playing());
    }

    @Test
    public void toggleSwapsPlayingAndPausedNotificationsAndSeekAndStopAskThePlayer() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // with nothing loaded, toggle starts the current song
        PlayerService service = send("action.ACTION_TOGGLE");
        assertTrue(PlayerService.isPlaying());
        assertEquals("1", playing().getId());

        // Marks the song as loaded, so the next toggle pauses instead of starting the song again.
        service.onPlaybackStateChanged(Player.STATE_READY);
        send("action.ACTION_TOGGLE");
        assertFalse(PlayerService.player.getPlayWhenReady());
        // Pausing leaves the foreground and posts the paused notification under id 1.
        assertTrue(shadowOf(service).isForegroundStopped());
        Notification paused = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.paused_music_notification_title), paused.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(nm.getNotificationChannel(String.valueOf(paused.getChannelId()))); // or Android 8+ drops it
        ToggleOption state = EventBus.getBus().getStickyEvent(ToggleOption.class);
        // Paused, the toggle state is "play" and disabled.
        assertEquals("play", state.label);
        assertFalse(state.enabled);

        send("action.ACTION_TOGGLE");
        assertTrue(PlayerService.isPlaying());
        // Resuming cancels notification 1 and brings back the foreground notification for Song 1.
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals("Song 1", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // the panel sends the position as an int
        deliver(new Intent(app, PlayerService.class).setAction("action.ACTION_SEEKTO").putExtra("seekto", 42000));
        assertEquals(42000, PlayerService.player.getCurrentPosition());

        // a song that cannot be played leaves nothing loaded: the next toggle loads it again
        service.onPlayerError(new PlaybackException("no stream", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        assertFalse(AppState.songLoaded);
        assertFalse(PlayerService.isPlaying());
        send("action.ACTION_TOGGLE");
        assertTrue(PlayerService.isPlaying());
        // The reload starts the song again from position 0.
        assertEquals(0, PlayerService.player.getCurrentPosition());

        // stopping music that plays (the sleep timer) leaves the paused notification
        send("action.ACTION_STOP");
        assertFalse(AppState.songLoaded);
        assertFalse(PlayerService.isPlaying());
        // Stop makes the service stop itself, while notification 1 stays.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void mediaButtonTogglesOnlyARunningPlayer() {
        // A press of the play/pause media key.
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        app.sendOrderedBroadcast(down, null);
        shadowOf(Looper.getMainLooper()).idle();
        // While no player runs, the broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        send("action.ACTION_PLAY");
        // A key-up event is ignored even when a player is running.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.sendOrderedBroadcast(down, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A key-down with a running player starts exactly one toggle, and the check that follows
        // confirms no second service start.
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals("action.ACTION_TOGGLE", toggle.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
