package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
import app.model.MediaGroup;
import app.model.Song;

import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the songs of one offline playlist, the MediaGroup extra "item" (title = playlist id,
 * image url = its name). The menu adds songs through Add2OfflinePlaylistActivity and removes them
 * through SelectSongActivity in edit mode; the list is read again when the screen comes back.
 */
public class SongByOFFPlaylistActivity extends BaseActivity {
    private static final int MENU_ADD_SONGS = Menu.FIRST + 1;
    private static final int MENU_REMOVE_SONGS = Menu.FIRST + 2;

    RecyclerView songsRecycler;
    FrameLayout emptyContainer;
    CircularProgressBar loadingProgress;
    MediaGroup playlist;
    OfflineSongAdapter adapter;
    ArrayList<Song> songs;
    PlaybackHelper playbackController;
    String cacheKey = "";
    SearchView searchView;
    /**
     * False until the first onResume, which follows onCreate's own load.
     */
    Boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, frameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        playlist = (MediaGroup) getIntent().getSerializableExtra("item");
        cacheKey = "offplaylist" + playlist.getTitle();
        playbackController = new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                AppState.adsEnabled = false;
                if (!AppState.authToken.equals(cacheKey)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.authToken = cacheKey;
                    AppState.autoPlay = true;
                }
                AppState.currentIndex = position;
                Intent intent = new Intent(SongByOFFPlaylistActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        playbackController.setupWindow(getWindow());
        toolbar.setTitle(playlist.getImageUrl());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer = (FrameLayout) findViewById(R.id.fl_empty);
        loadingProgress = (CircularProgressBar) findViewById(R.id.pb_song_by_cat);
        loadingProgress.setVisibility(View.GONE);
        songsRecycler = (RecyclerView) findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        songsRecycler.setLayoutManager(manager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        songs = new ArrayList<>();
        songs.addAll(songDb.getPlaylistSongs(playlist.getTitle(), false));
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
    protected void onResume() {
        if (resumed) {
            // Songs may have been added or removed in the screens this one opened. The list is
            // refilled in place, since the adapter holds it; a queue taken from it follows.
            songs.clear();
            songs.addAll(songDb.getPlaylistSongs(playlist.getTitle(), false));
            if (AppState.authToken.equals(cacheKey)) {
                AppState.songList.clear();
                AppState.songList.addAll(songs);
                EventBus.getBus().postSticky(new MediaGroup("", "", null));
            }
            adapter.notifyDataSetChanged();
            showEmptyState();
        } else {
            resumed = true;
        }
        super.onResume();
    }

    public void showEmptyState() {
        if (songs.size() > 0) {
            songsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            TextView text = (TextView) view.findViewById(R.id.tv_empty_msg);
            text.setText(getString(R.string.err_no_songs_found));
            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        menu.add(Menu.NONE, MENU_ADD_SONGS, Menu.NONE, getString(R.string.add_songs));
        menu.add(Menu.NONE, MENU_REMOVE_SONGS, Menu.NONE, getString(R.string.scr_remove_songs));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_SONGS) {
            Intent intent = new Intent(this, Add2OfflinePlaylistActivity.class);
            intent.putExtra("pid", playlist.getTitle());
            startActivity(intent);
            return true;
        } else if (item.getItemId() == MENU_REMOVE_SONGS) {
            // Edit mode lists the songs passed in "array" and removes the checked ones.
            Intent intent = new Intent(this, SelectSongActivity.class);
            intent.putExtra("pid", playlist.getTitle());
            intent.putExtra("type", getString(R.string.edit));
            intent.putExtra("array", songs);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (!searchView.isIconified()) {
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getBus().removeStickyEvent(album);
    }
}
