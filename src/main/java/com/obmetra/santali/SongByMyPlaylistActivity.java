package com.obmetra.santali;

import android.os.Bundle;
import android.view.View;
import android.widget.Filter;

import app.adapter.SongAdapter;
import app.api.PageListener;
import app.model.MediaGroup;

/**
 * Lists the online songs saved in one of the user's playlists, the MediaGroup extra "item" (title
 * = playlist id, image url = its name). The rows' "playlist" source turns their add entry into
 * remove.
 */
public class SongByMyPlaylistActivity extends SongListActivity {

    MediaGroup playlist;
    SongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlist = (MediaGroup) getIntent().getSerializableExtra("item");
        setupList(playlist.getImageUrl(), "myplaylist" + playlist.getTitle(), true);
        loadingProgress.setVisibility(View.GONE);
        songs.addAll(songDb.getPlaylistSongs(playlist.getTitle(), true));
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
    void rereadSongs() {
        refill(songDb.getPlaylistSongs(playlist.getTitle(), true));
    }

    @Override
    Filter getSongFilter() {
        return adapter.getSongFilter();
    }
}
