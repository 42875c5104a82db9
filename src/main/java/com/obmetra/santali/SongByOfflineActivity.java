package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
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
 * Lists the device songs of one album or one artist of the music library. Extras: "id" (the
 * MediaStore album or artist id), "name" (the title) and "type" (R.string.albums or
 * R.string.artist).
 */
public class SongByOfflineActivity extends BaseActivity {

    RecyclerView songsRecycler;
    FrameLayout emptyContainer;
    CircularProgressBar loadingProgress;
    String id = "", title = "", type = "";
    OfflineSongAdapter adapter;
    ArrayList<Song> songs;
    PlaybackHelper playbackController;
    /**
     * Queue key written to AppState.authToken when this list takes over the player.
     */
    String cacheKey = "";
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, frameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("name");
        type = getIntent().getStringExtra("type");
        cacheKey = "offline" + type + id;
        playbackController = new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                // Device songs play from local storage.
                AppState.adsEnabled = false;
                if (!AppState.authToken.equals(cacheKey)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.authToken = cacheKey;
                    AppState.autoPlay = true;
                }
                AppState.currentIndex = position;
                Intent intent = new Intent(SongByOfflineActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        playbackController.setupWindow(getWindow());
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer = (FrameLayout) findViewById(R.id.fl_empty);
        loadingProgress = (CircularProgressBar) findViewById(R.id.pb_song_by_cat);
        songsRecycler = (RecyclerView) findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        songsRecycler.setLayoutManager(manager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        songs = new ArrayList<>();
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
        public boolean onQueryTextChange(String s) {
            if (adapter != null && !searchView.isIconified()) {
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
