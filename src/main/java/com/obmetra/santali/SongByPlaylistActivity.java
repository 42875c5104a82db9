/*
 * Shows one playlist's songs under a collapsing header, either from a song list passed in the
 * intent (banner type) or fetched page by page from the server as the user scrolls. onCreate reads
 * the intent extras and builds the playback helper and views, then either calls setupAdapter at
 * once or calls loadSongs. loadSongs appends each page to songs and calls setupAdapter, which
 * creates the adapter on the first load and only refreshes it on later appends. The PageLoader
 * given to PlaybackHelper copies songs into the shared AppState queue and starts PlayerService.
 * updateView switches between the list and an error view picked by errorMessage, while
 * noMoreSongs, isLoading and isAppending coordinate paging.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import app.model2.SongsResponse;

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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the native ads listener so that loaded ads can be handed to the song adapter.
 */
public class SongByPlaylistActivity extends BaseActivity implements NativeAdsManager.Listener {

    RecyclerView songList;
    SongAdapter adapter;

    /**
     * Backing list of the adapter and the source copied into AppState.songList; a banner playlist
     * takes it from the intent, and otherwise loadSongs appends each page to it.
     */
    ArrayList<Song> songs;
    CircularProgressBar progressBar;
    FrameLayout emptyContainer;
    /**
     * updateView picks its error layout by comparing this text with the err_no_songs_found,
     * err_internet_not_conn and err_server strings, so it is set to one of those before each
     * updateView call on an empty list.
     */
    String errorMessage;

    Toolbar playlistToolbar;
    PlaybackHelper player;
    CollapsingToolbarLayout collapsingToolbar;
    TextView countText;
    ImageView collapseIcon;

    private NativeAdsManager adsManager;

    String playlistId = "";
    String playlistName = "";
    String type = "";
    String picUrl = "";
    String recordCount = "";
    Button followButton;
    Button playAllButton;

    Boolean fromPush = false;

    /**
     * One-based page number put into the request; the scroll listener increments it just before
     * each appended load.
     */
    int page = 1;
    // Identifies this song list as the player's queue source
    String sourceKey="";
    /**
     * Once true, onLoadMore does nothing, so no further pages are requested.
     */
    Boolean noMoreSongs = false;
    /**
     * Set by the scroll listener before a later page loads, so setupAdapter refreshes the existing
     * adapter instead of replacing it.
     */
    Boolean isAppending = false;
    /**
     * Keeps scroll events from starting a second request while one is still running; it is cleared
     * only after a page with songs arrives.
     */
    Boolean isLoading = false;

    @Override
    public void onAdError(AdError adError) {

    }

    /**
     * loadAds is only called from setupAdapter after the adapter is assigned, so the ads are
     * attached to the current adapter and its rows are redrawn.
     */
    @Override
    public void onAdsLoaded() {

        if (adsManager != null) {
            adapter.setNativeAdsManager(adsManager);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Ads are only set up while native ads are on, and setupAdapter checks the same
        // flag before calling loadAds, since adsManager is null otherwise.
        if (AppState.nativeAdOn) {
            ////// FACEBOOK ADS NATIVE ////
            AudienceNetworkAds.initialize(this);
            adsManager = new NativeAdsManager(this, AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }


        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);




        // The playlist screen reuses the artist layout, inflated into the base activity's content
        // frame.
        getLayoutInflater().inflate(R.layout.activity_song_by_artist, contentFrame);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Decides in onBackPressed whether to open MainActivity instead of going back.
        fromPush = getIntent().getBooleanExtra("isPush", false);

        type = getIntent().getStringExtra("type");
        // Falls back to "x" when no id extra is given, so the id put into the request is never
        // null.
        playlistId = getIntent().getStringExtra("id") != null ? getIntent().getStringExtra("id") : "x";
        playlistName = getIntent().getStringExtra("name");
        picUrl = getIntent().getStringExtra("pic");
        getIntent().getStringExtra("thumb");
        recordCount = getIntent().getStringExtra("records");

        //Playback Support
        player = new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int index, String listType) {
                AppState.onlineQueue = true;
                // The queue is replaced only when another list owns it, so playing again from the
                // same list keeps the current queue and only moves the index; queueReplaced
                // records that a swap happened.
                if (!AppState.queueKey.equals(sourceKey)) {

                    AppState.songList.clear();
                    AppState.songList.addAll(songs);

                    AppState.queueKey = sourceKey;
                    AppState.queueReplaced = true;
                }

                AppState.currentIndex = index;

                Intent intent = new Intent(SongByPlaylistActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });

        player.setupWindow(getWindow());

        // The base toolbar is hidden and the playlist toolbar becomes the action bar, which gives
        // this screen the up arrow and the search menu.
        toolbar.setVisibility(View.GONE);

        //Collapse Part
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.pb_song_by_artist_appbar);

        playlistToolbar =  findViewById(R.id.toolbar_playlist);
        setSupportActionBar(playlistToolbar);



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_artist);
        songList = findViewById(R.id.rv_song_by_artist);


        collapseIcon = findViewById(R.id.iv_collapse_playlist);
        collapsingToolbar = findViewById(R.id.collapsing_play);
        collapsingToolbar.setTitle(playlistName);
        countText = findViewById(R.id.tv_playlist_no_song);

        followButton = (Button) findViewById(R.id.ll_follow_button);
        playAllButton = (Button) findViewById(R.id.ll_Paly_all_button);

        followButton.setText(recordCount + " Songs");

        // use a linear layout manager

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        // Row size does not depend on the contents, so the list skips re-measuring itself when
        // items change.
        songList.setHasFixedSize(true);

        followButton.setText("Follow   | 00");
        playAllButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Starts playback at the first row through the same PlaybackHelper path used when
                // a row is tapped.
                player.playSong(0, "");

            }
        });




        ((AppBarLayout) findViewById(R.id.pb_song_by_artist_appbar)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // The offset runs from 0 when expanded to minus the total scroll range when
                // collapsed, so alpha goes from 1 to 0; with a range of 200 and an offset of -50
                // the alpha is 0.75.
                countText.setAlpha(1.0f - Math.abs(((float) verticalOffset / appBarLayout.getTotalScrollRange())));
                collapseIcon.setAlpha(1.0f - Math.abs(((float) verticalOffset / appBarLayout.getTotalScrollRange())));





            }
        });

        // Shows the placeholder drawable in the header image until Picasso has loaded the playlist
        // picture.
        RequestCreator requestCreator = Picasso.get().load(picUrl);
        requestCreator.placeholder(R.drawable.placeholder_song);
        requestCreator.into(collapseIcon);

        // The "banner" and "serverplay" prefixes keep the two sources apart in the queue key: a
        // playlist named Top gives bannerTop here and serverplayTop in loadSongs, so switching
        // between them replaces the queue.
        if (type.equals(getString(R.string.banner))) {

            sourceKey = "banner" + playlistName;

            errorMessage = getString(R.string.err_no_songs_found);

            songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
            // A banner list arrives complete, so paging is turned off and the adapter is built
            // right away without a request.
            noMoreSongs = true;
            setupAdapter();
            progressBar.setVisibility(View.GONE);

        } else {

            songs = new ArrayList<>();

            loadSongs();
        }


        // The listener's own page argument is ignored; the activity's page field drives the
        // request instead.
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreSongs) {
                    if (!isLoading) {

                        isLoading = true;

                        // A zero delay still posts the work to the main thread's queue, so the
                        // load starts after the current scroll callback has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isAppending = true;
                                SongByPlaylistActivity.this.page++;
                                loadSongs();
                            }
                        }, 0);
                    }
                }
            }
        });


    }

    /**
     * Checks the network first, then asks the server for the current page, appends the songs to
     * the list and updates the adapter, or shows an error view when the request fails or returns
     * nothing.
     */
    private void loadSongs() {

        if (player.isNetworkAvailable()) {

            sourceKey = "serverplay" + playlistName;

            emptyContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Only the page number and the playlist id change between requests; page 2 of playlist
            // 15 sends page=2 and playlist_id=15.
            String url = "https://music-api.example/newapi.php?method_name=playlist_songs&page=" + page + "&playlist_id=" + playlistId;

            Call<SongsResponse> call = ApiClient.getApiService().getSongsByUrl(url);
            Log.wtf("URL Called", call.request().url() + "");

            call.enqueue(new Callback<SongsResponse>() {
                @Override
                public void onResponse(Call<SongsResponse> call, Response<SongsResponse> response) {


                    // A response with no body, as with an HTTP error status, is handed to
                    // onFailure carrying the status code, so both cases share one error path.
                    SongsResponse result = response.body();
                    if (result == null) {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }


                    // No entry, or a missing or empty song list on the first one, ends paging for good;
                    // isLoading is left true here, so onLoadMore will not fire again either way.
                    if (result.getPlaylistSongs().isEmpty() || result.getPlaylistSongs().get(0).getSongsList() == null || result.getPlaylistSongs().get(0).getSongsList().isEmpty()) {
                        noMoreSongs = true;
                        errorMessage = getString(R.string.err_no_songs_found);
                        progressBar.setVisibility(View.GONE);
                        updateView();

                    } else {
                        progressBar.setVisibility(View.GONE);
                        isLoading = false;
                        // Only the first entry of the playlist results carries songs that are
                        // used.
                        songs.addAll(result.getPlaylistSongs().get(0).getSongsList());

                        // Keep the player's queue in sync when it is playing this list
                        if (isAppending && AppState.queueKey.equals(sourceKey)) {
                            AppState.songList.clear();
                            AppState.songList.addAll(songs);

                            try {
                                // Sent as a sticky event so that a subscriber which registers
                                // later still receives it; an exception from posting is only
                                // logged.
                                EventBus.getInstance()
                                        .postSticky(new MediaGroup("", "",null));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        setupAdapter();
                    }
                }

                @Override
                public void onFailure(Call<SongsResponse> call, Throwable t) {

                    // On a failed first page songs is empty, so noMoreSongs becomes false and the
                    // retry button can load the first page again.
                    Toast.makeText(getApplicationContext(), "Error On SongByCatActivity", Toast.LENGTH_SHORT).show();

                    // A failed later page also stops all further paging, and isLoading stays set, so
                    // scrolling cannot retry it; a failed first page shows the server error and its retry.
                    noMoreSongs = songs.size() > 0;
                    errorMessage = getString(R.string.err_server);
                    progressBar.setVisibility(View.GONE);
                    updateView();
                }
            });
        } else {
            // With no network, no request is made and the progress bar and paging flags are left
            // as they were; only the error view is shown.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateView();
        }
    }

    /**
     * Back first collapses an expanded player panel, then closes an open description dialog, and
     * only then leaves; a screen opened from a push opens MainActivity and finishes, since
     * otherwise there may be nothing to return to.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            if (fromPush) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                super.onBackPressed();
            }
        }


    }


    /**
     * On the first load a new adapter is built over songs and ads are requested; on appends the
     * same list has already grown, so notifying the adapter is enough.
     */
    private void setupAdapter() {
        if (!isAppending) {
            adapter = new SongAdapter(this, songs, new PageListener() {
                @Override
                public void onPageChanged(int index) {
                    // A tapped row goes to PlaybackHelper with its index, which reaches the
                    // PageLoader built in onCreate.
                    player.playSong(index, "");
                }

                @Override
                public void onLoaded() {

                }

            },"online");
            songList.setAdapter(adapter);

            if (AppState.nativeAdOn) {
                adsManager.loadAds();
            }
            updateView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the song count, then either shows the list or rebuilds the empty container with the
     * error layout that errorMessage selects, whose retry button calls loadSongs again with the
     * same page.
     */
    public void updateView() {
        countText.setText(songs.size() + " " + getString(R.string.songs));

        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old error views are removed first, so repeated failures do not stack views in the
            // container.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;

            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                errorView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView messageView = errorView.findViewById(R.id.tv_empty_msg);
            messageView.setText(errorMessage);

            errorView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyContainer.addView(errorView);
        }
    }


        /**
         * Inflates the search menu and filters the adapter as the user types.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {

            getMenuInflater().inflate(R.menu.menu_search, menu);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

            SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering runs only while the search view is expanded, so the text change
                    // fired when it collapses does not filter the list.
                    if (adapter != null && !searchView.isIconified()) {
                        adapter.getFilter().filter(newText);
                        adapter.notifyDataSetChanged();
                    }

                    return true;

                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens as the text changes.
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }


    SearchView searchView;

    /**
     * Each sticky Album event only redraws the rows and is then removed, so it is not delivered
     * again to the next subscriber that registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) adapter.notifyDataSetChanged();
        EventBus.getInstance().removeStickyEvent(album);
    }
}
