package com.obmetra.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistDialogAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.MediaGroup;
import app.model.Song;
import app.model2.FavouritesResponse;

import com.obmetra.santali.LoginActivity;
import com.obmetra.santali.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Helpers shared by the screens and adapters: the click dispatch of the lists (through the page
 * loader given to the constructor), the network check, window colours, time and count formats,
 * and the song actions (share, download, add to playlist) plus the login hand-off. Several
 * callers know the same step under different names; each name leads to one body.
 */
public class PlaybackHelper {

    /** One client for all downloads, so that they share its connections and threads. */
    private static final OkHttpClient DOWNLOADS = new OkHttpClient();

    private Context context;
    private PageLoader pageLoader;

    public PlaybackHelper(Context context) {
        this.context = context;
    }

    public PlaybackHelper(Context context, PageLoader pageLoader) {
        this.context = context;
        this.pageLoader = pageLoader;
    }

    // ---------------------------------------------------------------- list clicks

    /**
     * Where an interstitial ad would show before the click goes on. The ad network never fills, so
     * the click goes straight on to the page loader.
     */
    public void showInterstitialAd(int position, String type) {
        pageLoader.loadPage(position, type);
    }

    public void playSong(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void onSongClick(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void handleItemClick(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void handleClick(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void openPage(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void openItem(int position, String type) {
        showInterstitialAd(position, type);
    }

    public void playSongAt(int position, String type) {
        showInterstitialAd(position, type);
    }

    // ---------------------------------------------------------------- network

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isOnline() {
        return isNetworkAvailable();
    }

    // ---------------------------------------------------------------- window

    /**
     * Paints the status bar in the app's primary colour.
     */
    public void prepareWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Paints the navigation bar to match and keeps the bar icons light on the dark colour.
     */
    public void styleWindow(Window window) {
        window.setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public void applyStatusBarStyle(Window window) {
        prepareWindow(window);
    }

    public void applyWindowStyle(Window window) {
        styleWindow(window);
    }

    public void setStatusBarColor(Window window) {
        prepareWindow(window);
    }

    public void setStatusBarIcons(Window window) {
        styleWindow(window);
    }

    /**
     * Both steps at once.
     */
    public void setStatusColor(Window window) {
        prepareWindow(window);
        styleWindow(window);
    }

    public void setupWindow(Window window) {
        setStatusColor(window);
    }

    // ---------------------------------------------------------------- times and counts

    /**
     * A duration written as "mm:ss" or "hh:mm:ss", in milliseconds; "03:25" gives 205000.
     */
    public long parseDuration(String duration) {
        long seconds = 0;
        for (String part : duration.trim().split(":")) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    /**
     * The position in milliseconds that a progress of 0 to 100 stands for.
     */
    public int progressToTimer(int progress, long totalDuration) {
        return (int) (totalDuration * progress / 100);
    }

    /**
     * The position as a progress of 0 to 100; 0 while the total is unknown.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A count as shown on a list row: 950 stays "950", 1200 becomes "1.2K", 3400000 "3.4M".
     */
    public String formatCount(double count) {
        if (count < 1000) {
            return String.valueOf((long) count);
        }
        int exp = (int) (Math.log(count) / Math.log(1000));
        if (exp > 3) {
            exp = 3;
        }
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "KMB".charAt(exp - 1));
    }

    // ---------------------------------------------------------------- device songs

    /**
     * The device's music by title, narrowed by the condition when one is given. Runs on a
     * background thread. Each song keeps its MediaStore id as id (the player plays it by that id),
     * its file path as URL, and its album id in both thumbnail fields (the adapters turn it into
     * the album-art URI).
     */
    public ArrayList<Song> readDeviceSongs(String condition, String... args) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" + (condition == null ? "" : " AND " + condition);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, args.length == 0 ? null : args, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                String id = String.valueOf(cursor.getLong(0));
                String albumId = String.valueOf(cursor.getLong(4));
                songs.add(new Song(id, "", cursor.getString(3), cursor.getString(2), cursor.getString(5), albumId,
                        albumId, cursor.getString(1), milliSecondsToTimer(cursor.getLong(6)), "", "0", "0", "0", "0"));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    // ---------------------------------------------------------------- images and layout

    /**
     * The album art of a song on the device, by its album id.
     */
    public Uri getAlbumArtUri(int albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public Uri getThumbnailUri(int albumId) {
        return getAlbumArtUri(albumId);
    }

    /**
     * The width in pixels of one column when the screen width is shared by that many columns with
     * the spacing (in dp) before, between and after them.
     */
    public int getColumnWidth(int columns, int spacingDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, metrics);
        return (int) ((metrics.widthPixels - (columns + 1) * spacing) / columns);
    }

    /**
     * The file path behind a picked image, or the uri's own path when the media store has none.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * A rounded button background in the colour.
     */
    public Drawable createButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics()));
        drawable.setColor(color);
        return drawable;
    }

    public Drawable createBackground(int color) {
        return createButtonBackground(color);
    }

    /**
     * The heart grows from small back to full size with a little overshoot.
     */
    public void animateHeartButton(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.2f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new OvershootInterpolator(4));
        animatorSet.start();
    }

    // ---------------------------------------------------------------- song actions

    public boolean isYoutubeAvailable() {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isYoutubeInstalled() {
        return isYoutubeAvailable();
    }

    /**
     * A streamed song is shared as a text with its title and the app's store link; a song on the
     * device is shared as its audio file with the same text.
     */
    public void shareSong(Song song, boolean online) {
        String text = context.getString(R.string.listening) + " - " + song.getMp3Title() + "\n\nvia "
                + context.getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id="
                + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (online) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_song));
        } else {
            intent.setType("audio/mp3");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.getMp3Url())));
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_song));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Before Android Q: the song goes to "<external storage>/<app name>/temp", the folder the
     * downloads screen lists.
     */
    public void downloadSong(Song song) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + context.getString(R.string.app_name) + File.separator + "temp");
        saveSong(song, folder);
    }

    public void download(Song song) {
        downloadSong(song);
    }

    /**
     * From Android Q on: the same folder, since the downloads screen lists only that one.
     */
    public void downloadSongScoped(Song song) {
        downloadSong(song);
    }

    /**
     * Fetches the audio and the cover in the background into the folder and then records the song
     * in the downloads table. The audio file is named "<title>_<id>.mp3" and the record's extra
     * info is "_<id>.mp3", which no other song's file name contains; the cover is "<title>_<id>.jpg"
     * and both thumbnail fields of the record point at it. Another download of the same song
     * overwrites the same files.
     */
    private void saveSong(final Song song, final File folder) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast.makeText(context, "Downloading " + song.getMp3Title(), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String baseName = fileName(song.getMp3Title()) + "_" + song.getId();
                File audioFile = new File(folder, baseName + ".mp3");
                File coverFile = new File(folder, baseName + ".jpg");
                boolean saved;
                try {
                    folder.mkdirs();
                    fetch(DOWNLOADS, song.getMp3Url(), audioFile);
                    try {
                        fetch(DOWNLOADS, song.getMp3ThumbnailBig(), coverFile);
                    } catch (IOException | IllegalArgumentException e) {
                        // Without a cover the downloads list shows its placeholder.
                        e.printStackTrace();
                    }
                    saved = true;
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    audioFile.delete();
                    saved = false;
                }
                final boolean done = saved;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            Song record = new Song(song.getId(), song.getSubCatId(), song.getCategoryName(),
                                    song.getMp3Artist(), song.getMp3Url(), coverFile.getAbsolutePath(),
                                    coverFile.getAbsolutePath(), song.getMp3Title(), song.getMp3Duration(),
                                    song.getMp3Description(), song.getTotalRate(), song.getRateAvg(),
                                    song.getTotalViews(), song.getTotalDownload());
                            record.setExtraInfo("_" + song.getId() + ".mp3");
                            SongDatabase database = new SongDatabase(appContext);
                            database.addDownload(record);
                            database.close();
                            Toast.makeText(appContext, "Downloaded " + song.getMp3Title(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appContext, appContext.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Letters and digits of the title, anything else turned into "_", so the name holds no dot.
     */
    private static String fileName(String title) {
        if (title == null || title.trim().isEmpty()) {
            return "song";
        }
        return title.trim().replaceAll("[^\\p{L}\\p{N}]+", "_");
    }

    private static void fetch(OkHttpClient client, String url, File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            InputStream input = body.byteStream();
            OutputStream output = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * Lists the playlists of the song's kind (streamed or on the device); a tap adds the song to
     * that playlist. With no playlist yet there is nothing to choose, and the user is told so.
     */
    public void addToPlaylist(final Song song, final boolean online) {
        SongDatabase database = new SongDatabase(context);
        final ArrayList<MediaGroup> playlists = database.getPlaylists(online);
        database.close();
        if (playlists.size() == 0) {
            Toast.makeText(context, context.getString(R.string.err_no_playlist_found), Toast.LENGTH_SHORT).show();
            return;
        }

        RecyclerView playlistList = new RecyclerView(context);
        playlistList.setLayoutManager(new LinearLayoutManager(context));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        builder.setTitle(context.getString(R.string.myplaylist));
        builder.setView(playlistList);
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();

        playlistList.setAdapter(new PlaylistDialogAdapter(playlists, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                SongDatabase database = new SongDatabase(context);
                database.addToPlaylist(song, playlists.get(position).getGroupId(), online);
                database.close();
                Toast.makeText(context, "Added to " + playlists.get(position).getGroupName(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onLoaded() {
            }
        }));
        dialog.show();
    }

    public void showAddToPlaylist(Song song, Boolean online) {
        addToPlaylist(song, online);
    }

    // ---------------------------------------------------------------- login

    /**
     * Sends the user to sign in and notes that an action waits for it. "from" = "app" makes the
     * login screen close afterwards, back onto the screen that asked.
     */
    public void openLogin() {
        new UserSession(context).setLoginActionPending(true);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("from", "app");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Runs after a login that a screen asked for through openLogin. That screen is still open, so
     * the user's data is synced here, as the player screen does on its first start after a login.
     */
    public void runLoginAction() {
        syncAfterLogin();
        new UserSession(context).setFirstTime(false);
    }

    /**
     * Copies the signed-in user's favourites from the server into the local favourites, page by
     * page until an empty page, so the player's heart shows them.
     */
    public void syncAfterLogin() {
        fetchFavourites(context.getApplicationContext(), new UserSession(context).getUserId(), 1);
    }

    private void fetchFavourites(final Context appContext, final String userId, final int page) {
        String url = "https://fagunkoyel.santaliworld.com/newapi.php?method_name=favourite_songs&user_id=" + userId + "&page=" + page;
        ApiClient.getApi().getFavouriteSongs(url).enqueue(new Callback<FavouritesResponse>() {
            @Override
            public void onResponse(Call<FavouritesResponse> call, retrofit2.Response<FavouritesResponse> response) {
                if (response.body() == null) {
                    return;
                }
                List<Song> songs = response.body().getFavouriteSongs();
                if (songs == null || songs.isEmpty()) {
                    return;
                }
                SongDatabase database = new SongDatabase(appContext);
                for (Song song : songs) {
                    database.addToFavourite(song);
                }
                database.close();
                fetchFavourites(appContext, userId, page + 1);
            }

            @Override
            public void onFailure(Call<FavouritesResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
