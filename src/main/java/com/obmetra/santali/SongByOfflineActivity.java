/*
 * Reads the album or artist from the extras and sets up the shared list under a key built from
 * type and id. It then loads the matching device songs on a background task. The task hides
 * everything while the MediaStore query runs, then binds an adapter and shows either the rows or
 * the empty message.
 */
package com.obmetra.santali;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Filter;

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;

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
        // Starts only after setupList, which created the empty songs list and the views the task
        // toggles.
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
            // Picks the album id column when type equals R.string.albums; any other type queries
            // by artist id.
            String column = type.equals(getString(R.string.albums)) ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media.ARTIST_ID;
            // Fills songs off the main thread before any adapter is bound, so no adapter sees the
            // list change.
            songs.addAll(playbackController.readDeviceSongs(column + " = ?", id));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            setupAdapter();
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {
        adapter = new OfflineSongAdapter(this, songs, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                // A tap goes to the page loader, which swaps in this list as the player queue when
                // its key differs.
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
