package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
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
 * Lists the online songs saved in one of the user's playlists, the MediaGroup extra "item" (title
 * = playlist id, image url = its name). The rows' "playlist" source turns their add entry into
 * remove.
 */
public class SongByMyPlaylistActivity extends BaseActivity {

    RecyclerView songsRecycler;
    FrameLayout emptyContainer;
    CircularProgressBar loadingProgress;
    MediaGroup playlist;
    SongAdapter adapter;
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
        cacheKey = "myplaylist" + playlist.getTitle();
        playbackController = new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                AppState.adsEnabled = true;
                if (!AppState.authToken.equals(cacheKey)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.authToken = cacheKey;
                    AppState.autoPlay = true;
                }
                AppState.currentIndex = position;
                Intent intent = new Intent(SongByMyPlaylistActivity.this, PlayerService.class);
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
    protected void onResume() {
        if (resumed) {
            // Songs may have been added to this playlist from the player meanwhile.
            songs.clear();
            songs.addAll(songDb.getPlaylistSongs(playlist.getTitle(), true));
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
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (!searchView.isIconified()) {
                adapter.getSongFilter().filter(s);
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
