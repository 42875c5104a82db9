/*
 * Shows the songs of one album under a collapsing header, either fetched page by page from the
 * songs API or, for a banner, taken whole from the launching intent. onCreate reads the intent
 * extras, builds the views, and creates a PlaybackHelper whose page loader copies this list into
 * AppState's shared queue and starts PlayerService. It then either shows the banner songs or calls
 * loadSongs. loadSongs appends each fetched page to songs. showSongs builds the adapter once and
 * afterwards only refreshes it, and refreshView switches between the list and an error layout with
 * a retry button. The page, loading, loadingMore and noSongsFound fields gate the endless-scroll
 * paging, and the search box filters the adapter.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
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
import app.model2.AlbumSongsList;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.ApiClient;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the native ads listener so that a loaded ad batch can be handed to the song adapter.
 */
public class SongByAlbumActivity extends BaseActivity implements NativeAdsManager.Listener {

    RecyclerView songList;
    SongAdapter adapter;
    PlaybackHelper playbackController;
    /**
     * Replaced in onCreate by the "id" extra, or by "x" when that extra is absent, and sent as the
     * album_id query parameter.
     */
    String albumId = "";
    String albumName = "";
    String type = "";
    String picUrl = "";
    String recordCount = "";
    /**
     * Set from the "isPush" extra. When true, back leads to MainActivity instead of the previous
     * screen.
     */
    Boolean fromPush = false;
    FrameLayout emptyView;
    CircularProgressBar progressBar;
    /**
     * Backs the adapter and is the list copied into AppState.songList for playback. Each fetched
     * page is appended, so it holds every page loaded so far.
     */
    ArrayList<Song> songs;
    String errorMessage;
    SearchView searchView;
    Toolbar playlistToolbar;
    CollapsingToolbarLayout collapsingToolbar;
    Button followButton;
    ImageView collapseIcon;
    Button playAllButton;
    /**
     * The 1-based page number put in the request. onLoadMore raises it by one before each further
     * load.
     */
    int page = 1;
    String cacheKey = "";
    TextView songCountText;
    private NativeAdsManager adsManager;

    /**
     * Once true, onLoadMore requests no more pages.
     */
    Boolean noSongsFound = false;
    /**
     * False until the first load-more starts. It decides whether showSongs builds a new adapter or
     * only notifies the existing one.
     */
    Boolean loadingMore = false;
    Boolean loading = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Kept in a field so queryListener can check whether the search box is expanded.
        searchView =
                (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }

    SearchView.OnQueryTextListener queryListener =
            new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters only while the search box is open. The adapter is null until the
                    // first page or the banner list has been shown.
                    if (adapter != null && !searchView.isIconified()) {
                        adapter.getSongFilter().filter(newText);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Returning false leaves submission to the SearchView's default handling;
                    // filtering already happens as the text changes.
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ads SDK is set up only while the queue is online, before the layout is built.
        if (AppState.onlineQueue) {
            // The manager is created only here, so adsManager stays null whenever the queue was
            // offline at creation.
            AudienceNetworkAds.initialize(this);
            adsManager =
                    new NativeAdsManager(this, AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_artist, contentFrameLayout);

        drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // All screen data comes from the launching intent, so the activity expects these extras to
        // be present.
        fromPush = getIntent().getBooleanExtra("isPush", false);
        type = getIntent().getStringExtra("type");
        albumId =
                getIntent().getStringExtra("id") != null
                        ? getIntent().getStringExtra("id")
                        : "x";
        albumName = getIntent().getStringExtra("name");
        picUrl = getIntent().getStringExtra("pic");
        String thumUrl = getIntent().getStringExtra("thumb");
        // recordCount is used only for the follow button's text.
        recordCount = getIntent().getStringExtra("records");
        playbackController =
                new PlaybackHelper(
                        this,
                        new PageLoader() {

                            @Override
                            public void loadPage(int pos, String listType) {
                                // Marks the shared queue as online before playback starts.
                                AppState.onlineQueue = true;
                                // Hand this album's list to the player if another list is queued
                                if (!AppState.queueKey.equals(cacheKey)) {
                                    AppState.songList.clear();
                                    AppState.songList.addAll(songs);
                                    AppState.queueKey = cacheKey;
                                    AppState.queueReplaced = true;
                                }
                                // pos indexes into songs, which at this point is also the content
                                // of AppState.songList.
                                AppState.currentIndex = pos;
                                Intent intent = new Intent(SongByAlbumActivity.this, PlayerService.class);
                                intent.setAction("action.ACTION_PLAY");

                                startService(intent);
                            }
                        });

        // Called before the views are looked up, so the helper has the window before the layout is
        // wired.
        playbackController.setupWindow(this.getWindow());
        toolbar.setVisibility(View.GONE);
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.pb_song_by_artist_appbar);
        playlistToolbar = (Toolbar) findViewById(R.id.toolbar_playlist);
        // playlistToolbar replaces the base toolbar, which is hidden above.
        setSupportActionBar(playlistToolbar);
        // The up arrow belongs to playlistToolbar, now the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyView = (FrameLayout) findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) findViewById(R.id.pb_song_by_artist);
        songList = (RecyclerView) findViewById(R.id.rv_song_by_artist);
        collapseIcon = (ImageView) findViewById(R.id.iv_collapse_playlist);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_play);
        collapsingToolbar.setTitle(albumName);
        songCountText = (TextView) findViewById(R.id.tv_playlist_no_song);
        followButton = (Button) findViewById(R.id.ll_follow_button);
        playAllButton = (Button) findViewById(R.id.ll_Paly_all_button);
        followButton.setText(recordCount + " Songs");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        // Row additions do not change the RecyclerView's own size, which lets appended pages skip
        // a full relayout.
        songList.setHasFixedSize(true);
        followButton.setText("Follow   | 00");
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play all starts the queue at index 0, the first song of this album list.
                playbackController.playSong(0, "");
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.pb_song_by_artist_appbar);
        appBarLayout.addOnOffsetChangedListener(
                new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Fades the count text as the header collapses. With a scroll range of 300
                        // and an offset of -150, alpha is 1 - 150/300 = 0.5; fully expanded
                        // (offset 0) gives 1, and fully collapsed gives 0.
                        songCountText.setAlpha(
                                1.0f - (Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange())));
                        collapseIcon.setAlpha(
                                1.0f - (Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange())));
                    }
                });

        // The placeholder shows until the cover image at picUrl has loaded.
        RequestCreator pic = Picasso.get().load(picUrl);
        pic.placeholder(R.drawable.placeholder_song);
        pic.into(collapseIcon);

        // A banner brings its songs in the "songs" extra. No request is made, so the progress bar
        // is hidden directly, and noSongsFound stays true so scrolling never asks for more pages.
        if (type.equals(getString(R.string.banner))) {
            // Banner lists use a different key prefix from fetched album lists, so the two never
            // match each other's queue key.
            cacheKey = "banner" + albumName;
            errorMessage = getString(R.string.err_no_songs_found);
            songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
            noSongsFound = true;
            showSongs();
            progressBar.setVisibility(View.GONE);
        } else {
            // The list starts empty and is filled by the first page request.
            songs = new ArrayList<>();
            loadSongs();
        }
        // Loads the next page when the list reaches its end
        songList.addOnScrollListener(
                new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // loading blocks a second page request while one is in flight and is
                        // cleared only when a non-empty page arrives. noSongsFound ends paging for
                        // good after an empty page, a failed later page or a banner list.
                        if (!noSongsFound && !loading) {
                            loading = true;
                            // A zero delay runs the load on a later pass of the main loop, after
                            // the scroll callback has returned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingMore = true;
                                    // For example, after page 1 has loaded, the first load-more
                                    // requests page 2.
                                    SongByAlbumActivity.this.page = SongByAlbumActivity.this.page + 1;
                                    loadSongs();
                                }
                            }, 0);
                        }
                    }
                });
    }

    /**
     * Fetches the current page for albumId and either appends it or records why nothing came back.
     * Every result ends in showSongs or refreshView.
     */
    private void loadSongs() {
        // When offline, no request is made. Only the error message is set, and refreshView shows
        // the internet error if the list is still empty.
        if (playbackController.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // cacheKey names this album's list. AppState.queueKey holds the key of the list the
            // player has queued, so an equal key means this screen's songs are the ones playing.
            cacheKey = "albums" + albumName;
            // The request carries the current page number and album id as query parameters.
            String url = "https://songs.example/newapi.php?method_name=album_songs&page=" + page + "&album_id=" + albumId;

            ApiClient.getClient().getSongs(url)
                    .enqueue(new Callback<AlbumSongsList>() {
                        @Override
                        public void onResponse(Call<AlbumSongsList> call, Response<AlbumSongsList> response) {
                            AlbumSongsList songResponse = response.body();
                            // A null body, such as on a non-success status, goes through the
                            // failure path with a message like "HTTP 500".
                            if (songResponse == null) {
                                onFailure(call, new Throwable("HTTP " + response.code()));
                                return;
                            }
                            // An empty page marks the end of the album. On the first page the
                            // progress bar is hidden and the empty view shows the message.
                            if (songResponse.getAlbumSongs().size() == 0) {
                                noSongsFound = true;
                                errorMessage = getString(R.string.err_no_songs_found);
                                progressBar.setVisibility(View.GONE);
                                refreshView();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                // Clearing loading here is what lets the next scroll to the end
                                // request another page.
                                loading = false;
                                songs.addAll(songResponse.getAlbumSongs());
                                // Keep the player's queue in step when this list is the one playing
                                if (loadingMore && AppState.queueKey.equals(cacheKey)) {
                                    AppState.songList.clear();
                                    AppState.songList.addAll(songs);
                                    try {
                                        // Posts a sticky MediaGroup with empty fields to announce
                                        // that the shared queue has grown. Any error from posting
                                        // is printed rather than thrown.
                                        EventBus.getBus().postSticky(new MediaGroup("", "", null));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                showSongs();
                            }
                        }

                        @Override
                        public void onFailure(Call<AlbumSongsList> call, Throwable t) {
                            // A failure shows a toast, hides the progress bar and, with no songs
                            // yet, the server error with its retry. A failed later page stops paging.
                            Toast.makeText(getApplicationContext(), "Error On SongByCatActivity", Toast.LENGTH_SHORT).show();
                            // With 20 songs already loaded a failure sets noSongsFound to true.
                            // With none loaded it stays false, so the retry button can still start
                            // paging.
                            noSongsFound = songs.size() > 0;
                            errorMessage = getString(R.string.err_server);
                            progressBar.setVisibility(View.GONE);
                            refreshView();
                        }
                    });
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            refreshView();
        }
    }

    /**
     * On the first page or a banner list this builds the adapter over songs. On later pages the
     * same list has only grown, so a notify is enough.
     */
    private void showSongs() {
        if (!loadingMore) {
            adapter =
                    new SongAdapter(
                            this,
                            songs,
                            new PageListener() {

                                @Override
                                public void onPageChanged(int pos) {
                                    // Tapping a row plays that row's position through the same
                                    // helper as play all.
                                    playbackController.playSong(pos, "");
                                }

                                @Override
                                public void onLoaded() {
                                }
                            }
                            , "online");
            songList.setAdapter(adapter);
            // Ads are requested only while the queue is online, the same condition under which
            // adsManager was created.
            if (AppState.onlineQueue) {
                adsManager.loadAds();
            }
            refreshView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the count text, e.g. "20 songs" with the string resource appended, and shows the
     * list when it has songs or the error layout when it is empty.
     */
    public void refreshView() {
        songCountText.setText(songs.size() + " " + getString(R.string.songs));
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clears the previous error layout so repeated refreshes show only one.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;

            // The layout is picked by matching errorMessage against the three known strings. Any
            // other text leaves errorView null.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                errorView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView errorMessageTextView = (TextView) errorView.findViewById(R.id.tv_empty_msg);
            errorMessageTextView.setText(errorMessage);

            // Retry calls loadSongs again with the current page and album.
            errorView.findViewById(R.id.btn_empty_try).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadSongs();
                        }
                    });
            emptyView.addView(errorView);
        }
    }

    /**
     * A sticky Album event refreshes the rows so they redraw, then is removed so it is not
     * delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getBus().removeStickyEvent(album);
    }

    /**
     * Called once the requested ads arrive. The adapter then gets the manager and redraws its
     * rows.
     */
    @Override
    public void onAdsLoaded() {
        // adsManager is created only while the queue is online, so it stays null otherwise.
        if (adsManager != null) {
            adapter.setAdsManager(adsManager);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ad load errors are ignored, and the list stays without ads.
     */
    @Override
    public void onAdError(AdError adError) {

    }

    /**
     * Back first collapses an expanded player panel, then closes an open description dialog, and
     * only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            if (fromPush) {
                // A screen opened from a push has no app screen under it, so MainActivity is
                // started and this one finished.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }
}
