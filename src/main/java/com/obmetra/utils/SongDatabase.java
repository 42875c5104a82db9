/*
 * Stores the app's recently played songs, favourites, downloads, playlists and last fetched app
 * settings in one SQLite database, turning Song objects into rows and back. The recent, favourite,
 * download and playlist_song tables share the same song columns, so songValues writes each of them
 * and songFromCursor, driven by readSongs, reads any of them back. An online flag of 1 or 0 splits
 * recent songs and playlists into a streamed set and a device set. App details sit in a single row
 * copied to and from the static fields of AppState. SQLiteOpenHelper runs onCreate the first time
 * any method opens the database.
 */
package com.obmetra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.AppConfig;
import app.model.MediaGroup;
import app.model.Song;

import java.util.ArrayList;

/**
 * The app's local store: recently played songs, favourites, downloads, the user's playlists (one
 * set for streamed songs, one for songs on the device) and the last app details from the server.
 * Songs are kept with the fourteen fields of the Song constructor plus the extra info.
 */
public class SongDatabase extends SQLiteOpenHelper {

    /**
     * Name of the database file; changing it makes the helper open a different, empty file.
     */
    private static final String DATABASE_NAME = "santali_music.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade. That method only adds missing tables, so
     * existing tables keep their old columns.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_RECENT = "recent";
    private static final String TABLE_FAVOURITE = "favourite";
    private static final String TABLE_DOWNLOAD = "download";
    private static final String TABLE_PLAYLIST = "playlist";
    private static final String TABLE_PLAYLIST_SONG = "playlist_song";
    private static final String TABLE_APP_DETAIL = "app_detail";

    private static final String COL_ID = "id";
    private static final String COL_CAT_ID = "cat_id";
    private static final String COL_CATEGORY_NAME = "category_name";
    private static final String COL_ARTIST = "artist";
    private static final String COL_URL = "url";
    private static final String COL_THUMB_B = "thumb_b";
    private static final String COL_THUMB_S = "thumb_s";
    private static final String COL_TITLE = "title";
    private static final String COL_DURATION = "duration";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_TOTAL_RATE = "total_rate";
    private static final String COL_RATE_AVG = "rate_avg";
    private static final String COL_VIEWS = "views";
    private static final String COL_DOWNLOADS = "downloads";
    private static final String COL_EXTRA = "extra";

    /**
     * Set to 1 for streamed songs and 0 for device songs. Queries match it through flag.
     */
    private static final String COL_ONLINE = "online";
    /**
     * Milliseconds from System.currentTimeMillis. The recent lists sort by it, newest first.
     */
    private static final String COL_PLAYED_AT = "played_at";
    /**
     * An INTEGER autoincrement key in playlist but a TEXT column in playlist_song, where the
     * playlist id string is written as given.
     */
    private static final String COL_PID = "pid";
    private static final String COL_NAME = "name";

    /**
     * The song columns in the order of the Song constructor, then the extra info.
     */
    private static final String SONG_COLUMNS_SQL = COL_ID + " TEXT, " + COL_CAT_ID + " TEXT, "
            + COL_CATEGORY_NAME + " TEXT, " + COL_ARTIST + " TEXT, " + COL_URL + " TEXT, " + COL_THUMB_B + " TEXT, "
            + COL_THUMB_S + " TEXT, " + COL_TITLE + " TEXT, " + COL_DURATION + " TEXT, " + COL_DESCRIPTION + " TEXT, "
            + COL_TOTAL_RATE + " TEXT, " + COL_RATE_AVG + " TEXT, " + COL_VIEWS + " TEXT, " + COL_DOWNLOADS + " TEXT, "
            + COL_EXTRA + " TEXT";

    /**
     * App detail columns: the ten AppConfig texts, then the settings AppState takes from the same
     * response.
     */
    private static final String COL_APP_NAME = "app_name";
    private static final String COL_APP_LOGO = "app_logo";
    private static final String COL_APP_DESCRIPTION = "app_description";
    private static final String COL_APP_VERSION = "app_version";
    private static final String COL_APP_AUTHOR = "app_author";
    private static final String COL_APP_CONTACT = "app_contact";
    private static final String COL_APP_EMAIL = "app_email";
    private static final String COL_APP_WEBSITE = "app_website";
    private static final String COL_APP_PRIVACY_POLICY = "app_privacy_policy";
    private static final String COL_APP_DEVELOPED_BY = "app_developed_by";
    private static final String COL_BANNER_AD_ID = "banner_ad_id";
    private static final String COL_INTERSTITIAL_AD_ID = "interstitial_ad_id";
    private static final String COL_NATIVE_AD_ID = "native_ad_id";
    private static final String COL_BANNER_AD = "banner_ad";
    private static final String COL_INTERSTITIAL_AD = "interstitial_ad";
    private static final String COL_NATIVE_AD = "native_ad";
    private static final String COL_NATIVE_ADS = "native_ads";
    private static final String COL_PUBLISHER_ID = "publisher_id";
    private static final String COL_INTERSTITIAL_AD_CLICK = "interstitial_ad_click";
    private static final String COL_SONG_DOWNLOAD = "song_download";
    private static final String COL_PACKAGE_NAME = "package_name";

    public SongDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Every table is created only if missing, so this may run again on an existing database, as
     * MyApplication does at each start.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key (id, online) lets a song sit once in each recent list. Inserting the same pair
        // again with replace drops the old row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECENT + " (" + SONG_COLUMNS_SQL + ", "
                + COL_ONLINE + " INTEGER, " + COL_PLAYED_AT + " INTEGER, PRIMARY KEY (" + COL_ID + ", " + COL_ONLINE + "))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAVOURITE + " (" + SONG_COLUMNS_SQL + ", "
                + "PRIMARY KEY (" + COL_ID + "))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + " (" + SONG_COLUMNS_SQL + ", "
                + "PRIMARY KEY (" + COL_ID + "))");
        // AUTOINCREMENT stops SQLite reusing the pid of a deleted playlist. Pids therefore stay
        // unique across both kinds, which lets getPlaylists find songs by pid alone.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST + " (" + COL_PID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT, " + COL_ONLINE + " INTEGER)");
        // There is no primary key here. UNIQUE (pid, id) keeps a song to once per playlist, and
        // the implicit rowid records the order songs were added.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST_SONG + " (" + COL_PID + " TEXT, " + COL_ONLINE + " INTEGER, "
                + SONG_COLUMNS_SQL + ", UNIQUE (" + COL_PID + ", " + COL_ID + "))");
        // storeAppDetails only ever writes id 1, so this table holds at most that one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APP_DETAIL + " (" + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_APP_NAME + " TEXT, " + COL_APP_LOGO + " TEXT, " + COL_APP_DESCRIPTION + " TEXT, "
                + COL_APP_VERSION + " TEXT, " + COL_APP_AUTHOR + " TEXT, " + COL_APP_CONTACT + " TEXT, "
                + COL_APP_EMAIL + " TEXT, " + COL_APP_WEBSITE + " TEXT, " + COL_APP_PRIVACY_POLICY + " TEXT, "
                + COL_APP_DEVELOPED_BY + " TEXT, " + COL_BANNER_AD_ID + " TEXT, " + COL_INTERSTITIAL_AD_ID + " TEXT, "
                + COL_NATIVE_AD_ID + " TEXT, " + COL_BANNER_AD + " INTEGER, " + COL_INTERSTITIAL_AD + " INTEGER, "
                + COL_NATIVE_AD + " INTEGER, " + COL_NATIVE_ADS + " INTEGER, " + COL_PUBLISHER_ID + " TEXT, "
                + COL_INTERSTITIAL_AD_CLICK + " INTEGER, " + COL_SONG_DOWNLOAD + " INTEGER, " + COL_PACKAGE_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Since onCreate only creates missing tables, an upgrade leaves all existing rows in
        // place.
        onCreate(db);
    }

    /**
     * Run once at app start after onCreate: the recent lists are cut to the most recent
     * AppState.recentLimit songs each, the most any screen shows.
     */
    public void prepare() {
        // The loop below runs the trim once for device songs (0) and once for streamed songs (1).
        SQLiteDatabase db = getWritableDatabase();
        for (int online = 0; online <= 1; online++) {
            // The subquery picks the ids to keep, and every other row of that kind is deleted.
            // Equal played_at values fall back to the newer rowid. Example: with a limit of 10 and
            // 15 streamed rows, the 5 oldest streamed rows go and no device rows are touched.
            // Integer.parseInt throws NumberFormatException if recentLimit is not a whole number.
            db.execSQL("DELETE FROM " + TABLE_RECENT + " WHERE " + COL_ONLINE + " = ? AND " + COL_ID + " NOT IN (SELECT "
                            + COL_ID + " FROM " + TABLE_RECENT + " WHERE " + COL_ONLINE + " = ? ORDER BY " + COL_PLAYED_AT
                            + " DESC, rowid DESC LIMIT ?)",
                    new Object[]{online, online, Integer.parseInt(AppState.recentLimit)});
        }
    }

    // ---------------------------------------------------------------- songs as rows

    private ContentValues songValues(Song song) {
        // Builds one row's song columns. Callers add pid, online or played_at where their table
        // needs them.
        ContentValues values = new ContentValues();
        values.put(COL_ID, song.getId());
        // The sub-category id is stored in cat_id, and songFromCursor passes cat_id back as the
        // second constructor argument.
        values.put(COL_CAT_ID, song.getSubCatId());
        values.put(COL_CATEGORY_NAME, song.getCategoryName());
        values.put(COL_ARTIST, song.getMp3Artist());
        values.put(COL_URL, song.getMp3Url());
        values.put(COL_THUMB_B, song.getMp3ThumbnailBig());
        values.put(COL_THUMB_S, song.getMp3ThumbnailSmall());
        values.put(COL_TITLE, song.getMp3Title());
        values.put(COL_DURATION, song.getMp3Duration());
        values.put(COL_DESCRIPTION, song.getMp3Description());
        values.put(COL_TOTAL_RATE, song.getTotalRate());
        values.put(COL_RATE_AVG, song.getRateAvg());
        values.put(COL_VIEWS, song.getTotalViews());
        values.put(COL_DOWNLOADS, song.getTotalDownload());
        values.put(COL_EXTRA, song.getExtraInfo());
        return values;
    }

    /**
     * Works on a cursor from any song table because each selects every song column.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. The argument
     * order must match the Song constructor, as every value is a plain string.
     */
    private Song songFromCursor(Cursor cursor) {
        Song song = new Song(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_CAT_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_CATEGORY_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_ARTIST)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_URL)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_THUMB_B)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_THUMB_S)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_DURATION)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_TOTAL_RATE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_RATE_AVG)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_VIEWS)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_DOWNLOADS)));
        // The extra info is not a constructor argument, so it is set after construction.
        song.setExtraInfo(cursor.getString(cursor.getColumnIndexOrThrow(COL_EXTRA)));
        return song;
    }

    /**
     * Reads every remaining row into Songs. The cursor is closed even if reading fails, so callers
     * must not use it afterwards. An empty cursor gives an empty list.
     */
    private ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                songs.add(songFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /**
     * Returns true if at least one row has this id. The table name is concatenated, so only the
     * table constants are passed in.
     */
    private boolean hasRow(String table, String songId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + table + " WHERE " + COL_ID + " = ?",
                new String[]{songId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Booleans are bound as the text "1" or "0". Because the online column has INTEGER affinity,
     * SQLite compares the text as a number, so it matches the stored 1 and 0.
     */
    private static String flag(boolean online) {
        return online ? "1" : "0";
    }

    // ---------------------------------------------------------------- recent songs

    /**
     * Puts the song at the top of the recent list of streamed (online) or device songs; a song
     * already there moves up instead of appearing twice. The player service calls it for each
     * song it starts.
     */
    public void addToRecent(Song song, boolean online) {
        // Reuses the song columns, then adds the kind and play time that the recent table needs.
        ContentValues values = songValues(song);
        values.put(COL_ONLINE, online ? 1 : 0);
        values.put(COL_PLAYED_AT, System.currentTimeMillis());
        // Replace deletes the row with the same (id, online) and inserts a fresh one with a new
        // played_at and rowid. The song therefore sorts first in loadRecentSongs.
        getWritableDatabase().insertWithOnConflict(TABLE_RECENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The recent songs of one kind, most recently played first, at most limit of them.
     */
    public ArrayList<Song> loadRecentSongs(boolean online, String limit) {
        // The limit is bound as text, such as "20". The rowid tiebreak matches the ordering
        // prepare uses, so both agree on which songs are newest.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_RECENT + " WHERE " + COL_ONLINE
                + " = ? ORDER BY " + COL_PLAYED_AT + " DESC, rowid DESC LIMIT ?", new String[]{flag(online), limit});
        return readSongs(cursor);
    }

    /**
     * Same query as loadRecentSongs.
     */
    public ArrayList<Song> getRecentSongs(boolean online, String limit) {
        return loadRecentSongs(online, limit);
    }

    /**
     * Returns the same recent list as loadRecentSongs, under another name.
     */
    public ArrayList<Song> getSongsForHome(boolean online, String limit) {
        return loadRecentSongs(online, limit);
    }

    // ---------------------------------------------------------------- favourites

    public boolean isFavourite(String songId) {
        // Checks by song id alone, since favourites do not split into streamed and device songs.
        return hasRow(TABLE_FAVOURITE, songId);
    }

    public void addToFavourite(Song song) {
        // Replace keeps one row per id and refreshes its stored fields with the given song.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVOURITE, null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFromFavourite(String songId) {
        // Deleting an id that is not there changes nothing.
        getWritableDatabase().delete(TABLE_FAVOURITE, COL_ID + " = ?", new String[]{songId});
    }

    // ---------------------------------------------------------------- downloads

    /**
     * Records a downloaded song. Its extra info is the part of the audio file's name by which the
     * downloads screen finds the file again.
     */
    public void addDownload(Song song) {
        // Adding the same id again replaces the row. The new row normally gets a higher rowid,
        // which moves the song to the end of getDownloads.
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOAD, null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All recorded downloads in the order they were made.
     */
    public ArrayList<Song> getDownloads() {
        // Sorting by rowid gives the insertion order. Without ORDER BY, SQLite would guarantee no
        // order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_DOWNLOAD + " ORDER BY rowid", null);
        return readSongs(cursor);
    }

    public boolean isDownloaded(String songId) {
        return hasRow(TABLE_DOWNLOAD, songId);
    }

    public void removeDownload(String songId) {
        getWritableDatabase().delete(TABLE_DOWNLOAD, COL_ID + " = ?", new String[]{songId});
    }

    // ---------------------------------------------------------------- playlists

    /**
     * The playlists of one kind in the order they were made. Each is a MediaGroup with the
     * playlist's id and name, whose items are the ids of its songs.
     */
    public ArrayList<MediaGroup> getPlaylists(boolean online) {
        // Uses one query for the playlists, then one more per playlist for its song ids.
        ArrayList<MediaGroup> playlists = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COL_PID + ", " + COL_NAME + " FROM " + TABLE_PLAYLIST + " WHERE "
                + COL_ONLINE + " = ? ORDER BY " + COL_PID, new String[]{flag(online)});
        try {
            while (cursor.moveToNext()) {
                // The INTEGER pid is read as a string, which is also the form stored in
                // playlist_song.pid. This lets the inner query match it.
                String playlistId = cursor.getString(0);
                ArrayList<String> songIds = new ArrayList<>();
                // There is no online filter here because pids are unique across both kinds.
                Cursor songCursor = db.rawQuery("SELECT " + COL_ID + " FROM " + TABLE_PLAYLIST_SONG + " WHERE " + COL_PID
                        + " = ? ORDER BY rowid", new String[]{playlistId});
                try {
                    while (songCursor.moveToNext()) {
                        songIds.add(songCursor.getString(0));
                    }
                } finally {
                    songCursor.close();
                }
                // Songs come back in the order they were added. A playlist with no songs gets an
                // empty id list.
                playlists.add(new MediaGroup(playlistId, cursor.getString(1), songIds));
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    /**
     * Adds an empty playlist with the name as given and returns all playlists of that kind.
     */
    public ArrayList<MediaGroup> createPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_ONLINE, online ? 1 : 0);
        // The row id returned by insert is not used. The new playlist appears only through the
        // list reloaded below.
        getWritableDatabase().insert(TABLE_PLAYLIST, null, values);
        // Returns the full refreshed list so callers can redraw without a second call.
        return getPlaylists(online);
    }

    /**
     * Same as createPlaylist.
     */
    public ArrayList<MediaGroup> addPlaylist(String name, boolean online) {
        return createPlaylist(name, online);
    }

    /**
     * Deletes a playlist with its songs.
     */
    public void deletePlaylist(String playlistId, boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // Songs are removed before their playlist. With a playlist id or kind that does not match,
        // both deletes remove nothing.
        db.delete(TABLE_PLAYLIST_SONG, COL_PID + " = ? AND " + COL_ONLINE + " = ?", new String[]{playlistId, flag(online)});
        db.delete(TABLE_PLAYLIST, COL_PID + " = ? AND " + COL_ONLINE + " = ?", new String[]{playlistId, flag(online)});
    }

    public ArrayList<Song> getPlaylistSongs(String playlistId, boolean online) {
        // Sorting by rowid keeps the order in which songs were added. An unknown pid gives an
        // empty list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_PLAYLIST_SONG + " WHERE " + COL_PID
                + " = ? AND " + COL_ONLINE + " = ? ORDER BY rowid", new String[]{playlistId, flag(online)});
        return readSongs(cursor);
    }

    /**
     * A song already in the playlist stays where it is.
     */
    public void addToPlaylist(Song song, String playlistId, boolean online) {
        ContentValues values = songValues(song);
        // The id is stored as the given string, so later lookups must pass the same text form.
        values.put(COL_PID, playlistId);
        values.put(COL_ONLINE, online ? 1 : 0);
        // Ignore keeps the existing row and its rowid, so the song keeps its place in the order.
        getWritableDatabase().insertWithOnConflict(TABLE_PLAYLIST_SONG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Callers pass no playlist id, so the song leaves every playlist of that kind.
     */
    public void removeFromPlaylist(String songId, boolean online) {
        // The delete is not limited by pid, so it removes every matching song row of that kind at
        // once.
        getWritableDatabase().delete(TABLE_PLAYLIST_SONG, COL_ID + " = ? AND " + COL_ONLINE + " = ?",
                new String[]{songId, flag(online)});
    }

    /**
     * Same as removeFromPlaylist.
     */
    public void removeSong(String songId, boolean online) {
        removeFromPlaylist(songId, online);
    }

    // ---------------------------------------------------------------- app details

    /**
     * Saves AppState.appInfo and the ad and download settings AppState holds, replacing the
     * copy saved before.
     */
    public void storeAppDetails() {
        // Reads AppState at call time, so AppState must already hold the values to be saved.
        AppConfig config = AppState.appInfo;
        ContentValues values = new ContentValues();
        // The fixed id 1 makes the replace below overwrite the one saved row.
        values.put(COL_ID, 1);
        // When appInfo is null, the ten text columns are left out. Replace deletes the old row
        // first, so those columns become NULL instead of keeping earlier values.
        if (config != null) {
            values.put(COL_APP_NAME, config.getAppName());
            values.put(COL_APP_LOGO, config.getAppLogo());
            values.put(COL_APP_DESCRIPTION, config.getAppDescription());
            values.put(COL_APP_VERSION, config.getAppVersion());
            values.put(COL_APP_AUTHOR, config.getAppAuthor());
            values.put(COL_APP_CONTACT, config.getAppContact());
            values.put(COL_APP_EMAIL, config.getAppEmail());
            values.put(COL_APP_WEBSITE, config.getAppWebsite());
            values.put(COL_APP_PRIVACY_POLICY, config.getAppPrivacyPolicy());
            values.put(COL_APP_DEVELOPED_BY, config.getAppDevelopedBy());
        }
        values.put(COL_BANNER_AD_ID, AppState.bannerAdUnit);
        values.put(COL_INTERSTITIAL_AD_ID, AppState.interstitialAdUnit);
        values.put(COL_NATIVE_AD_ID, AppState.nativeAdUnit);
        // The boolean settings are stored as 1 or 0, which restoreAppDetails turns back into
        // booleans by comparing with 1.
        values.put(COL_BANNER_AD, AppState.bannerAdOn ? 1 : 0);
        values.put(COL_INTERSTITIAL_AD, AppState.interstitialAdOn ? 1 : 0);
        values.put(COL_NATIVE_AD, AppState.nativeAdOn ? 1 : 0);
        values.put(COL_NATIVE_ADS, AppState.nativeAdCount);
        values.put(COL_PUBLISHER_ID, AppState.publisherId);
        values.put(COL_INTERSTITIAL_AD_CLICK, AppState.interstitialAdClicks);
        values.put(COL_SONG_DOWNLOAD, AppState.songDownloadOn ? 1 : 0);
        values.put(COL_PACKAGE_NAME, AppState.appPackageName);
        getWritableDatabase().insertWithOnConflict(TABLE_APP_DETAIL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same as storeAppDetails.
     */
    public void saveAppDetails() {
        storeAppDetails();
    }

    /**
     * Saves the current AppState, like storeAppDetails. It reloads nothing.
     */
    public void refresh() {
        storeAppDetails();
    }

    /**
     * Puts the saved app details back into AppState. Returns false, changing nothing, when none
     * were saved.
     */
    public boolean restoreAppDetails() {
        // Looks up only the fixed id 1 that storeAppDetails writes.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_APP_DETAIL + " WHERE " + COL_ID + " = ?",
                new String[]{"1"});
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // Builds a new AppConfig from the ten saved texts, which are NULL if appInfo was null
            // when the row was stored.
            AppState.appInfo = new AppConfig(text(cursor, COL_APP_NAME), text(cursor, COL_APP_LOGO),
                    text(cursor, COL_APP_DESCRIPTION), text(cursor, COL_APP_VERSION), text(cursor, COL_APP_AUTHOR),
                    text(cursor, COL_APP_CONTACT), text(cursor, COL_APP_EMAIL), text(cursor, COL_APP_WEBSITE),
                    text(cursor, COL_APP_PRIVACY_POLICY), text(cursor, COL_APP_DEVELOPED_BY));
            AppState.bannerAdUnit = text(cursor, COL_BANNER_AD_ID);
            AppState.interstitialAdUnit = text(cursor, COL_INTERSTITIAL_AD_ID);
            AppState.nativeAdUnit = text(cursor, COL_NATIVE_AD_ID);
            // Only a stored 1 counts as on. Any other number turns the setting off.
            AppState.bannerAdOn = number(cursor, COL_BANNER_AD) == 1;
            AppState.interstitialAdOn = number(cursor, COL_INTERSTITIAL_AD) == 1;
            AppState.nativeAdOn = number(cursor, COL_NATIVE_AD) == 1;
            AppState.nativeAdCount = number(cursor, COL_NATIVE_ADS);
            AppState.publisherId = text(cursor, COL_PUBLISHER_ID);
            AppState.interstitialAdClicks = number(cursor, COL_INTERSTITIAL_AD_CLICK);
            AppState.songDownloadOn = number(cursor, COL_SONG_DOWNLOAD) == 1;
            AppState.appPackageName = text(cursor, COL_PACKAGE_NAME);
            // AppState fields are assigned one by one, so a failing column read can leave some of
            // them already changed.
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same as restoreAppDetails. It returns true only when a saved row was loaded into AppState.
     */
    public boolean loadOffline() {
        return restoreAppDetails();
    }

    /**
     * Reads a column by name. getColumnIndexOrThrow throws IllegalArgumentException when the
     * column is missing.
     */
    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Reads an integer column by name, throwing in the same way when the column is missing.
     */
    private static int number(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
