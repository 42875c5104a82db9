package com.obmetra.santali;

import android.os.Bundle;
import android.widget.Filter;

import app.adapter.SongAdapter;
import app.api.PageListener;

/**
 * Lists the online songs saved in one of the user's playlists, the MediaGroup extra "item" (group
 * id = playlist id, group name = its name). The rows' "playlist" source turns their add entry into
 * remove.
 */
public class SongByMyPlaylistActivity extends SongListActivity {

    SongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPlaylist("myplaylist", true);
        adapter = new SongAdapter(this, songs, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                playbackController.onSongClick(position, "");
            }

            @Override
            public void onLoaded() {
                showEmptyState();
            }
        }, "playlist");
        songsRecycler.setAdapter(adapter);
        showEmptyState();
    }

    @Override
    Filter getSongFilter() {
        return adapter.getSongFilter();
    }
}
