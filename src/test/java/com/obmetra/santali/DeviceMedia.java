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
 * The device's media store as the app uses it (Robolectric has none): audio rows with the
 * artists and albums drawn from them, inserts and deletes (set as tone), and the audio files the
 * rows point at, opened by content uri as the player does.
 */
public class DeviceMedia extends ContentProvider {
    private SQLiteDatabase db;

    public static DeviceMedia install() {
        return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** A short silent WAV file in the device's music folder, listed in the media store. */
    public File addSong(long id, String title, String artist, long artistId, String album, long albumId) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".wav");
        writeWav(file);
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("_data", file.getAbsolutePath());
        v.put("duration", 500);
        v.put("is_music", 1);
        db.insert("audio", null, v);
        return file;
    }

    static void writeWav(File file) throws IOException {
        file.getParentFile().mkdirs();
        int samples = 4000; // half a second, 8 kHz mono 16 bit
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, _data TEXT, duration INTEGER, is_music INTEGER, _size INTEGER, mime_type TEXT,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        return true;
    }

    /** content://media/{external|internal}/audio/{media|artists|albums}[/id] */
    private static String table(Uri uri) {
        switch (uri.getPathSegments().get(2)) {
            case "artists":
                return "(SELECT artist_id AS _id, artist FROM audio WHERE is_music != 0 GROUP BY artist_id)";
            case "albums":
                return "(SELECT album_id AS _id, album, artist, NULL AS album_art, COUNT(*) AS numsongs"
                        + " FROM audio WHERE is_music != 0 GROUP BY album_id)";
            default:
                return "audio";
        }
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 3 ? "_id = " + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("audio", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("audio", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return "audio/x-wav";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
