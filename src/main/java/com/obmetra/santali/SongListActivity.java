package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
 * A screen over one whole list of songs that the device holds: the songs of a library album or
 * artist, of an offline playlist or of a saved online playlist. It lays out activity_song_by_cat,
 * takes the player's queue from the list under its own key, shows the empty message, filters the
 * list from the search box and lets the back key close the player first. Subclasses fill songs and
 * bind the list's adapter.
 */
public abstract class SongListActivity extends BaseActivity {

    RecyclerView songsRecycler;
    FrameLayout emptyContainer;
    CircularProgressBar loadingProgress;
    ArrayList<Song> songs;
    PlaybackHelper playbackController;
    /**
     * Queue key written to AppState.queueKey when this list takes over the player.
     */
    String cacheKey = "";
    SearchView searchView;
    /**
     * The playlist that a playlist screen shows (title = playlist id, image url = its name), and
     * whether it holds online songs; null on the other screens.
     */
    MediaGroup playlist;
    boolean online;
    /**
     * False until the first onResume, which follows onCreate's own load.
     */
    Boolean resumed = false;

    /**
     * Called from onCreate. Songs that the list hands the player play with ads or without.
     */
    protected void setupList(String title, String key, final boolean ads) {
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, frameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        cacheKey = key;
        playbackController = new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int position, String listType) {
                AppState.onlineQueue = ads;
                if (!AppState.queueKey.equals(cacheKey)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.queueKey = cacheKey;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent intent = new Intent(SongListActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        playbackController.setupWindow(getWindow());
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer = findViewById(R.id.fl_empty);
        loadingProgress = findViewById(R.id.pb_song_by_cat);
        songsRecycler = findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        songsRecycler.setLayoutManager(manager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        songs = new ArrayList<>();
    }

    /**
     * The filter of the bound adapter.
     */
    abstract Filter getSongFilter();

    /**
     * Called from onCreate of a playlist screen: the songs of the MediaGroup extra "item", read
     * at once. Online songs play with ads, device songs without.
     */
    protected void setupPlaylist(String keyPrefix, boolean online) {
        playlist = (MediaGroup) getIntent().getSerializableExtra("item");
        this.online = online;
        setupList(playlist.getGroupName(), keyPrefix + playlist.getGroupId(), online);
        loadingProgress.setVisibility(View.GONE);
        songs.addAll(songDb.getPlaylistSongs(playlist.getGroupId(), online));
    }

    @Override
    protected void onResume() {
        if (resumed && playlist != null) {
            // Songs may have been added or removed meanwhile, from the player or in the screens
            // that this one opened. Device songs keep what they loaded.
            refill(songDb.getPlaylistSongs(playlist.getGroupId(), online));
        }
        resumed = true;
        super.onResume();
    }

    /**
     * Refills the list in place, since the adapter holds it; a queue taken from it follows, its
     * index kept inside it.
     */
    void refill(ArrayList<Song> fresh) {
        songs.clear();
        songs.addAll(fresh);
        if (AppState.queueKey.equals(cacheKey)) {
            AppState.songList.clear();
            AppState.songList.addAll(songs);
            AppState.currentIndex = Math.max(0, Math.min(AppState.currentIndex, songs.size() - 1));
            EventBus.getBus().postSticky(new MediaGroup("", "", null));
        }
        songsRecycler.getAdapter().notifyDataSetChanged();
        showEmptyState();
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
            TextView text = view.findViewById(R.id.tv_empty_msg);
            text.setText(getString(R.string.err_no_songs_found));
            // Nothing to retry: the songs come from the device.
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
        public boolean onQueryTextChange(String newText) {
            if (songsRecycler.getAdapter() != null && !searchView.isIconified()) {
                getSongFilter().filter(newText);
                songsRecycler.getAdapter().notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (songsRecycler.getAdapter() != null) {
            songsRecycler.getAdapter().notifyDataSetChanged();
        }
        EventBus.getBus().removeStickyEvent(album);
    }
}
