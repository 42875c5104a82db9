package com.obmetra.santali;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filter;

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;

/**
 * Lists the songs of one offline playlist, the MediaGroup extra "item" (group id = playlist id,
 * group name = its name). The menu adds songs through Add2OfflinePlaylistActivity and removes them
 * through SelectSongActivity in edit mode; the list is read again when the screen comes back.
 */
public class SongByOFFPlaylistActivity extends SongListActivity {
    private static final int MENU_ADD_SONGS = Menu.FIRST + 1;
    private static final int MENU_REMOVE_SONGS = Menu.FIRST + 2;

    OfflineSongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPlaylist("offplaylist", false);
        // The adapter compares its list type with R.string.playlist to offer removal.
        adapter = new OfflineSongAdapter(this, songs, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                playbackController.playSong(position, "");
            }

            @Override
            public void onLoaded() {
                showEmptyState();
            }
        }, getString(R.string.playlist));
        songsRecycler.setAdapter(adapter);
        showEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_ADD_SONGS, Menu.NONE, getString(R.string.add_songs));
        menu.add(Menu.NONE, MENU_REMOVE_SONGS, Menu.NONE, getString(R.string.scr_remove_songs));
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_SONGS) {
            Intent intent = new Intent(this, Add2OfflinePlaylistActivity.class);
            intent.putExtra("pid", playlist.getGroupId());
            startActivity(intent);
            return true;
        } else if (item.getItemId() == MENU_REMOVE_SONGS) {
            // Edit mode lists the songs passed in "array" and removes the checked ones.
            Intent intent = new Intent(this, SelectSongActivity.class);
            intent.putExtra("pid", playlist.getGroupId());
            intent.putExtra("type", getString(R.string.edit));
            intent.putExtra("array", songs);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    Filter getSongFilter() {
        return adapter.getFilter();
    }
}
