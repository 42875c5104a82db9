package com.obmetra.santali;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Filter;

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;
import app.model.Song;

/**
 * Lists the device songs of one album or one artist of the music library. Extras: "id" (the
 * MediaStore album or artist id), "name" (the title) and "type" (R.string.albums or
 * R.string.artist).
 */
public class SongByOfflineActivity extends SongListActivity {

    String id = "", title = "", type = "";
    OfflineSongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("name");
        type = getIntent().getStringExtra("type");
        // Device songs play from local storage.
        setupList(title, "offline" + type + id, false);
        new LoadSongsTask().execute();
    }

    class LoadSongsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            emptyContainer.setVisibility(View.GONE);
            songsRecycler.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            loadSongs();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            setupAdapter();
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread. Songs are built as the music library builds them: the
     * MediaStore id as song id, the file path as URL and the album id in both thumbnail fields.
     */
    private void loadSongs() {
        String column = type.equals(getString(R.string.albums)) ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media.ARTIST_ID;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + column + " = ?";
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{id}, MediaStore.Audio.Media.TITLE);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String songId = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                String songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String albumId = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String duration = playbackController.milliSecondsToTimer(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                songs.add(new Song(songId, "", album, artist, path, albumId, albumId, songTitle, duration, "", "0", "0", "0", "0"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void setupAdapter() {
        adapter = new OfflineSongAdapter(this, songs, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                playbackController.onSongClick(position, "");
            }

            @Override
            public void onLoaded() {
                showEmptyState();
            }
        }, "offline");
        songsRecycler.setAdapter(adapter);
        showEmptyState();
    }

    @Override
    Filter getSongFilter() {
        return adapter.getFilter();
    }
}
