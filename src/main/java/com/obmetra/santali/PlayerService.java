package com.obmetra.santali;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.SongDatabase;

import app.model.Album;
import app.model.EqualizerEvent;
import app.model.Song;
import app.model.ToggleOption;

import java.io.File;
import java.util.Random;

/**
 * Plays AppState.songList at AppState.currentIndex. The screens send it one action per intent and
 * learn its state from the sticky events it posts: the Song on every change, ToggleOption "buffer"
 * while loading and ToggleOption "play" for play/pause, Album and EqualizerEvent so the lists
 * redraw the row that plays.
 */
public class PlayerService extends Service implements Player.Listener {

    private static final String ACTION_PLAY = "action.ACTION_PLAY";
    private static final String ACTION_NEXT = "action.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "action.ACTION_PREVIOUS";
    private static final String ACTION_TOGGLE = "action.ACTION_TOGGLE";
    private static final String ACTION_STOP = "action.ACTION_STOP";
    private static final String ACTION_SEEKTO = "action.ACTION_SEEKTO";

    private static final String CHANNEL_ID = "player";
    /**
     * Ids 1 and 2 belong to PausedNotifier and CountdownNotifier.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Null while the service is not running.
     */
    public static ExoPlayer player;
    private static PlayerService instance;

    private SongDatabase songDb;
    private Boolean buffering = false;
    private Random random = new Random();

    public static PlayerService getInstance() {
        return instance;
    }

    /**
     * True while a song is meant to play, including while it is still loading.
     */
    public static boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Posts the current buffer and play state again, for an activity that has just become the
     * foreground one. Does nothing while the service is not running.
     */
    public static void refreshPlayerState() {
        if (instance != null) {
            instance.postState();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        songDb = new SongDatabase(this);
        player = new ExoPlayer.Builder(this).build();
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_PLAY:
                playCurrent();
                break;
            case ACTION_NEXT:
                playNext();
                break;
            case ACTION_PREVIOUS:
                playPrevious();
                break;
            case ACTION_TOGGLE:
                togglePlay();
                break;
            case ACTION_SEEKTO:
                // The sender may put the position as an int or a long, so it is read as a number.
                Bundle extras = intent.getExtras();
                if (extras != null && extras.get("seekto") instanceof Number) {
                    player.seekTo(((Number) extras.get("seekto")).longValue());
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts AppState.songList[AppState.currentIndex] from the beginning. An online queue streams
     * the song's URL; an offline one plays the downloaded file (AppState.downloadsQueue) or the device
     * song by its MediaStore id.
     */
    private void playCurrent() {
        if (AppState.songList.size() == 0) {
            return;
        }
        if (AppState.currentIndex < 0 || AppState.currentIndex >= AppState.songList.size()) {
            AppState.currentIndex = 0;
        }
        Song song = AppState.songList.get(AppState.currentIndex);
        AppState.songLoaded = true;
        PausedNotifier.getInstance(this).cancel();

        player.setMediaItem(MediaItem.fromUri(getSongUri(song)));
        player.prepare();
        player.setPlayWhenReady(true);

        // Posted once the player was asked to play: the screens start the cover spin only when
        // isPlaying() is already true as the song arrives.
        EventBus.getBus().postSticky(song);
        setBuffering(true);
        postEqualizer();

        // Downloaded files are left out: the recent lists are read back as online songs (image
        // URLs) or device songs (album ids), and a download is neither.
        if (AppState.onlineQueue || !AppState.downloadsQueue) {
            songDb.addToRecent(song, AppState.onlineQueue);
        }
        startForeground(NOTIFICATION_ID, buildNotification(song));
    }

    private Uri getSongUri(Song song) {
        if (AppState.onlineQueue) {
            return Uri.parse(song.getMp3Url());
        } else if (AppState.downloadsQueue) {
            return Uri.fromFile(new File(song.getMp3Url()));
        } else {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(song.getId()));
        }
    }

    /**
     * With shuffle on any song of the queue may come next; otherwise the queue wraps round.
     */
    private void playNext() {
        if (AppState.songList.size() == 0) {
            return;
        }
        if (AppState.shuffleEnabled) {
            AppState.currentIndex = random.nextInt(AppState.songList.size());
        } else {
            AppState.currentIndex = (AppState.currentIndex + 1) % AppState.songList.size();
        }
        playCurrent();
    }

    private void playPrevious() {
        if (AppState.songList.size() == 0) {
            return;
        }
        if (AppState.shuffleEnabled) {
            AppState.currentIndex = random.nextInt(AppState.songList.size());
        } else if (AppState.currentIndex <= 0 || AppState.currentIndex > AppState.songList.size()) {
            AppState.currentIndex = AppState.songList.size() - 1;
        } else {
            AppState.currentIndex = AppState.currentIndex - 1;
        }
        playCurrent();
    }

    /**
     * Pausing swaps the player notification for PausedNotifier's; playing again swaps it back.
     * With no song loaded the current one is started.
     */
    private void togglePlay() {
        if (!AppState.songLoaded) {
            playCurrent();
            return;
        }
        if (player.getPlayWhenReady()) {
            player.pause();
            stopForeground(true);
            PausedNotifier.getInstance(this).show();
        } else {
            player.play();
            PausedNotifier.getInstance(this).cancel();
            startForeground(NOTIFICATION_ID, buildNotification(AppState.songList.get(AppState.currentIndex)));
        }
        postState();
        postEqualizer();
    }

    /**
     * Stopping music that was playing (the sleep timer) tells the user so through PausedNotifier.
     */
    private void stop() {
        boolean wasPlaying = isPlaying();
        player.stop();
        player.setPlayWhenReady(false);
        AppState.songLoaded = false;
        buffering = false;
        postState();
        postEqualizer();
        stopForeground(true);
        if (wasPlaying) {
            PausedNotifier.getInstance(this).show();
        } else {
            PausedNotifier.getInstance(this).cancel();
        }
        stopSelf();
    }

    private void setBuffering(Boolean value) {
        buffering = value;
        postState();
    }

    /**
     * Sticky events keep only the last one of a class, so the state that matters most is posted
     * last: the buffering flag while loading, the play state otherwise.
     */
    private void postState() {
        if (buffering) {
            EventBus.getBus().postSticky(new ToggleOption(isPlaying(), "play"));
            EventBus.getBus().postSticky(new ToggleOption(true, "buffer"));
        } else {
            EventBus.getBus().postSticky(new ToggleOption(false, "buffer"));
            EventBus.getBus().postSticky(new ToggleOption(isPlaying(), "play"));
        }
    }

    private void postEqualizer() {
        EventBus.getBus().postSticky(new Album("", "", "", ""));
        EventBus.getBus().postSticky(new EqualizerEvent());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
            setBuffering(true);
        } else if (state == Player.STATE_READY) {
            setBuffering(false);
        } else if (state == Player.STATE_ENDED) {
            // Repeat-one (AppState.repeatOne) plays the same song again.
            if (AppState.repeatOne) {
                player.seekTo(0);
                player.play();
            } else {
                playNext();
            }
        }
    }

    /**
     * A song that cannot be played leaves nothing loaded, so the next play button sends
     * ACTION_PLAY and loads it again.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        player.setPlayWhenReady(false);
        AppState.songLoaded = false;
        setBuffering(false);
        postEqualizer();
    }

    private PendingIntent getActionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shown while a song plays; a paused song has PausedNotifier's notification instead.
     */
    private android.app.Notification buildNotification(Song song) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.scr_player_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(song.getMp3Title());
        builder.setContentText(song.getMp3Artist());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.scr_previous), getActionIntent(ACTION_PREVIOUS, 1));
        builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.scr_pause), getActionIntent(ACTION_TOGGLE, 2));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.scr_next), getActionIntent(ACTION_NEXT, 3));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.scr_stop), getActionIntent(ACTION_STOP, 4));
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        player.removeListener(this);
        player.release();
        player = null;
        instance = null;
        songDb.close();
        AppState.songLoaded = false;
        super.onDestroy();
    }
}
