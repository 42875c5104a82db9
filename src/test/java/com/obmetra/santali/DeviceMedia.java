/*
 * Serves the device's media store from an in-memory SQLite table, registered under MediaStore's
 * authority. onCreate makes the audio table, addSong writes a WAV file and inserts its row, and
 * query maps the third path segment of a uri to the audio table or to artist and album views
 * grouped from it. An id at the end of a uri replaces any selection, for queries and deletes
 * alike. openFile looks up a row's _data path and opens that file read-only. install must run
 * before addSong, which writes into the database made in onCreate.
 */
package com.obmetra.santali;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.Robolectric;

/**
 * The device's media store as the app uses it (Robolectric has none): audio rows with the artists and albums drawn
 * from them, inserts and deletes (set as tone), and the files the rows point at, opened by uri as the player does.
 */
public class DeviceMedia extends ContentProvider {
    /**
     * Created in onCreate with no path, so it lives in memory only as long as this provider does.
     */
    private SQLiteDatabase db;

    /**
     * Robolectric creates the provider and runs onCreate here, so the returned instance is ready
     * for addSong.
     */
    public static DeviceMedia install() {
        return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** A half-second silent WAV file in the device's music folder, listed in the media store. */
    public File addSong(long id, String title, String artist, long artistId, String album, long albumId) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".wav");
        file.getParentFile().mkdirs();
        // A 44-byte header plus 8000 data bytes: mono 16-bit PCM at 8000 samples per second is
        // 16000 bytes a second, so 8000 bytes last 0.5 s, matching the duration of 500 in the row;
        // the zeroed data bytes are silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(8000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        // The caller chooses the ids, so adding a song with an id already used fails on the
        // primary key.
        db.execSQL("INSERT INTO audio (_id, title, artist, artist_id, album, album_id, _data, duration, is_music)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, 500, 1)", new Object[]{id, title, artist, artistId, album, albumId, file.getAbsolutePath()});
        return file;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title, artist, artist_id INTEGER, album, album_id INTEGER, _data,"
                + " duration, is_music, _size, mime_type, is_ringtone, is_notification, is_alarm)");
        return true;
    }

    /** content://media/{external|internal}/audio/{media|artists|albums}[/id] */
    private static String table(Uri uri) {
        switch (uri.getPathSegments().get(2)) {
            case "artists":
                return "(SELECT artist_id AS _id, artist FROM audio WHERE is_music != 0 GROUP BY artist_id)";
            case "albums":
                return "(SELECT album_id AS _id, album, artist, NULL AS album_art, COUNT(*) AS numsongs FROM audio"
                        + " WHERE is_music != 0 GROUP BY album_id)";
            default:
                return "audio";
        }
    }

    private static String where(Uri uri, String selection) {
        // A fourth segment marks an id uri: .../audio/media/7 gives "_id = 7", and the caller's
        // selection is then dropped.
        return uri.getPathSegments().size() > 3 ? "_id = " + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go into audio whatever the uri; the returned uri ends in the new row id, or in -1
        // when the insert fails.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes from audio whatever the uri, by id or selection as where decides, and returns
        // how many rows went.
        return db.delete("audio", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/x-wav";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A uri matching no row throws FileNotFoundException; one matching several opens the first
        // row's file.
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
