/*
 * Shows the songs of one artist in a collapsing-header list. The songs come either from a list
 * passed in the intent for a banner or from paged server requests made with the artist name.
 * onCreate reads the intent and wires the playback helper, views and scroll paging, then shows the
 * passed list or calls loadSongs. Each fetched page is appended to songs and goes through
 * setupAdapter, which builds the adapter once and afterwards only refreshes it, and through
 * showEmptyState, which shows either the list or an error layout chosen by errorMessage. The page,
 * noMoreData, isLoadMore and isLoading fields are shared between the scroll listener and the
 * network callbacks, and playback copies songs into the global AppState queue under cacheKey.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import app.model2.ArtistSongsResponse;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByArtistActivity extends BaseActivity implements NativeAdsManager.Listener {

    RecyclerView songsRecycler;
     FrameLayout emptyContainer;
     CircularProgressBar loadingProgress;
     ImageView collapseIcon;
     TextView songCountText;
     CollapsingToolbarLayout collapsingToolbar;
     Toolbar playlistToolbar;
     Button followButton;
     Button playAllButton;
    private NativeAdsManager adsManager;
    /**
     * Filled from the intent extras name, type, pic and records in onCreate; type decides between
     * a banner list and server paging.
     */
    String artistName="",type="",picUrl="",records="";
    Boolean isPush=false;
    SongAdapter adapter;
    ArrayList<Song> songs;
    PlaybackHelper playbackController;
    String errorMessage;
    /**
     * 1-based page number sent with each request; it is incremented just before each
     * scroll-triggered load, so the first load asks for page 1 and the next for page 2.
     */
    int page=1;
    /**
     * Names this list in AppState.queueKey: "banner" or "artist" followed by the artist name.
     * Playback replaces the global queue only when the keys differ, and later pages update the
     * queue only when they match.
     */
    String cacheKey="";
    Boolean noMoreData=false;
    /**
     * Set by the first scroll-triggered load and never cleared, so from then on setupAdapter
     * refreshes the existing adapter instead of building a new one.
     */
    Boolean isLoadMore=false;
    /**
     * Cleared only when a non-empty page arrives, so after an empty or failed page no further
     * scroll request starts.
     */
    Boolean isLoading=false;
    SearchView searchView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ads manager exists only when AppState.nativeAdOn is set; setupAdapter checks the
        // same flag before loading ads.
        if(AppState.nativeAdOn)
        {
            AudienceNetworkAds.initialize(this);
            adsManager = new NativeAdsManager(SongByArtistActivity.this, AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_artist, frameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // When isPush is set, onBackPressed opens MainActivity instead of only closing this
        // screen.
        isPush=getIntent().getBooleanExtra("isPush",false);
        type=getIntent().getStringExtra("type");
        String id="";
        if(getIntent().getStringExtra("id")!=null)
        {
            id=getIntent().getStringExtra("id");
        }
        artistName=getIntent().getStringExtra("name");
        picUrl=getIntent().getStringExtra("pic");
        String thumb=getIntent().getStringExtra("thumb");
        records = getIntent().getStringExtra("records");


        // When asked to play a position, this loader first checks the queue key. If the global
        // queue is not already this list, it copies songs into AppState.songList, records cacheKey
        // and flags queueReplaced. It then sets the index and starts PlayerService with the play
        // action. A second song from the same list only moves the index.
        playbackController=new PlaybackHelper(this, new PageLoader() {
            @Override
            public void loadPage(int position, String listType) {
                AppState.onlineQueue=true;
                if(!AppState.queueKey.equals(cacheKey))
                {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.queueKey=cacheKey;
                    AppState.queueReplaced=true;
                }
                AppState.currentIndex=position;
                Intent intent = new Intent(SongByArtistActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        playbackController.setupWindow(getWindow());
        toolbar.setVisibility(View.GONE);

        AppBarLayout appBar=(AppBarLayout)findViewById(R.id.pb_song_by_artist_appbar);
        playlistToolbar=(Toolbar)findViewById(R.id.toolbar_playlist);
        setSupportActionBar(playlistToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true );
        emptyContainer=(FrameLayout)findViewById(R.id.fl_empty);
        loadingProgress=(CircularProgressBar) findViewById(R.id.pb_song_by_artist);
        songsRecycler=(RecyclerView)findViewById(R.id.rv_song_by_artist);
        collapseIcon=(ImageView)findViewById(R.id.iv_collapse_playlist);

        collapsingToolbar=(CollapsingToolbarLayout)findViewById(R.id.collapsing_play);
        collapsingToolbar.setTitle(artistName);
        songCountText=(TextView)findViewById(R.id.tv_playlist_no_song);
        followButton=(Button)findViewById(R.id.ll_follow_button);
        playAllButton=(Button)findViewById(R.id.ll_Paly_all_button);
        followButton.setText(records + " Songs");
        LinearLayoutManager manager=new LinearLayoutManager(SongByArtistActivity.this);
        songsRecycler.setLayoutManager(manager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);
        followButton.setText("Follow" + "   | " + "00");

        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play all starts at index 0 through the same helper path that a tapped row uses.
                playbackController.onSongClick(0,"");
            }
        });
        AppBarLayout appBarLayout=(AppBarLayout)findViewById(R.id.pb_song_by_artist_appbar);

        // Fade the song count and cover out as the app bar collapses
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The offset runs from 0 (fully expanded) to minus the total scroll range
                // (collapsed), so alpha goes from 1 to 0. With a range of 400 and an offset of
                // -100 the alpha is 0.75.
                songCountText.setAlpha(1-Math.abs( (float) verticalOffset/appBarLayout.getTotalScrollRange()));
                collapseIcon.setAlpha(1-Math.abs((float) verticalOffset/appBarLayout.getTotalScrollRange()));
            }
        });

        // Loads the cover from picUrl into the header image, showing the placeholder until it
        // arrives.
        RequestCreator creator= Picasso.get().load(picUrl);
        creator.placeholder(R.drawable.placeholder_song);
        creator.into(collapseIcon);
        // A banner list arrives whole as a serializable extra, so paging is switched off and no
        // request is made. Any other type starts at page 1 with an empty list.
        if(type.equals(getString(R.string.banner)))
        {
            cacheKey="banner"+artistName;
            errorMessage=getString(R.string.err_no_songs_found);
            songs= (ArrayList<Song>)getIntent().getSerializableExtra("songs");
            noMoreData=true;
            setupAdapter();
            loadingProgress.setVisibility(View.GONE);
        }
        else {
            songs=new ArrayList<>();
            loadSongs();
        }

        songsRecycler.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int scrollPage, int totalItemsCount) {
                // noMoreData stops paging after an empty page, a failed later page or for a banner
                // list. isLoading keeps overlapping scroll events from asking for the same page twice.
                if(!noMoreData)
                {
                    if(!isLoading)
                    {
                        isLoading=true;
                        // A zero delay posts the load to the main loop, so the request and the
                        // adapter update run after this scroll callback has returned rather than
                        // inside it.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                isLoadMore=true;
                                page++;
                                loadSongs();
                            }
                        }, 0);
                    }
                }
            }
        });
    }

    /**
     * Requests the current page for artistName, showing the progress bar and hiding the error
     * container first. Without a network it only records the internet error and calls
     * showEmptyState; if songs are already listed they stay visible.
     */
    private void loadSongs() {
        if(playbackController.isNetworkAvailable())
        {
            loadingProgress.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            cacheKey="artist"+artistName;
            // The artist name is encoded whole, so reserved characters such as & # + % stay in
            // the name.
            String url="https://songs.example/newapi.php?method_name=artist_name_songs&page="+page+"&artist_name="+Uri.encode(artistName);
            Call<ArtistSongsResponse> call= ApiClient.getApi().getArtistSongs(url);
            call.enqueue(new Callback<ArtistSongsResponse>() {
                @Override
                public void onResponse(Call<ArtistSongsResponse> call, Response<ArtistSongsResponse> response) {
                    // A missing body, for example on an HTTP error code, is routed through
                    // onFailure with the status code in the message.
                    ArtistSongsResponse result=response.body();
                    if(result==null)
                    {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }
                    // An empty page ends paging. On a later page songs is not empty, so
                    // showEmptyState keeps the list visible and only resets the count to
                    // songs.size().
                    if(result.getArtistNameSongs().size()==0)
                    {
                        noMoreData=true;
                        errorMessage = getString(R.string.err_no_songs_found);
                        loadingProgress.setVisibility(View.GONE);
                        showEmptyState();
                    }
                    else {
                        loadingProgress.setVisibility(View.GONE);
                        isLoading=false;
                        songs.addAll(result.getArtistNameSongs());
                        // Shows the server's total taken from the first song. On the first page
                        // setupAdapter then calls showEmptyState, which overwrites this with
                        // songs.size(): 20 fetched out of 150 reads 20 songs. Later pages leave
                        // the server total showing.
                        songCountText.setText(songs.get(0).getTotalRecords()+" "+getString(R.string.songs));
                        if(isLoadMore)
                        {
                            // When the player's queue is this list, it is replaced with the grown
                            // songs list and a sticky MediaGroup with empty fields is posted on
                            // the app bus. Exceptions from posting are only printed.
                            if(AppState.queueKey.equals(cacheKey))
                            {
                                AppState.songList.clear();
                                AppState.songList.addAll(songs);
                                try {
                                    EventBus.getBus().postSticky(new MediaGroup("", "", null));
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        setupAdapter();
                    }
                }
                @Override
                public void onFailure(Call<ArtistSongsResponse> call, Throwable t) {
                    Toast.makeText(getApplicationContext(),"Error On SongByArtistActivity", Toast.LENGTH_SHORT).show();
                    // A failed later page ends paging; with no songs yet the server error and its
                    // retry show instead of the progress.
                    noMoreData=songs.size()>0;
                    errorMessage=getString(R.string.err_server);
                    loadingProgress.setVisibility(View.GONE);
                    if(songs.size()==0)
                        showEmptyState();
                }
            });
        }
        else {
            errorMessage=getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    /**
     * Until isLoadMore is set, each call builds a new adapter over songs, attaches it, starts ad
     * loading when ads are on and settles visibility. This includes a retry after a failed first
     * page. After that, each call only notifies the existing adapter. A tapped row's position goes
     * to the playback helper.
     */
    private void setupAdapter() {
        if(!isLoadMore) {
            adapter = new SongAdapter(SongByArtistActivity.this, songs, new PageListener() {
                @Override
                public void onPageChanged(int position) {
                    playbackController.onSongClick(position,"");
                }
                @Override
                public void onLoaded() {

                }
            }, "online");
            songsRecycler.setAdapter(adapter);
            if(AppState.nativeAdOn)
                adsManager.loadAds();
            showEmptyState();
        }
        else
            adapter.notifyDataSetChanged();

    }

    /**
     * Sets the count from songs.size() and shows the list when it has items. Otherwise it replaces
     * the container content with the error layout for errorMessage. Clearing the old views first
     * keeps repeated failures from stacking layouts, and the retry button calls loadSongs again
     * for the same page.
     */
    public void showEmptyState()
    {
        songCountText.setText(songs.size()+" "+getString(R.string.songs));
        if(songs.size()>0)
        {
            songsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
        else {
            songsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater =
                    (LayoutInflater) this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView =null;
            // errorMessage must equal one of these three strings, or errorView stays null and the
            // lookup below throws.
            if(errorMessage.equals(getString(R.string.err_no_songs_found)))
                errorView= layoutInflater.inflate(R.layout.layout_err_nodata, null);
            else if(errorMessage.equals(getString(R.string.err_internet_not_conn)))
                errorView= layoutInflater.inflate(R.layout.layout_err_internet, null);
            else if(errorMessage.equals(getString(R.string.err_server)))
                errorView= layoutInflater.inflate(R.layout.layout_err_server, null);
            TextView text=(TextView)errorView.findViewById(R.id.tv_empty_msg);
            text.setText(errorMessage);
            View button=errorView.findViewById(R.id.btn_empty_try);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSongs();
                }
            });
            emptyContainer.addView(errorView);
        }
    }

    /**
     * Back first collapses an expanded player panel, then dismisses an open description dialog,
     * and only then leaves the screen. With isPush it starts MainActivity and finishes, so the
     * user lands on the main screen instead of just closing this one.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            if(isPush)
            {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onAdsLoaded() {
        // adsManager is non-null only when ads are on, and loadAds is called only after the
        // adapter is built, so adapter is set when this listener fires.
        if(adsManager!=null)
        {
            adapter.setAdsManager(adsManager);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdError(AdError adError) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Shows the search item when there is room and lets it collapse back to an icon; its text
        // changes drive the adapter's filter.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filters only when an adapter exists and the search view is expanded. It always
            // returns true to mark the change as handled.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getSongFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to SearchView's default handling; filtering has
            // already happened on each text change.
            return false;
        }
    };

    /**
     * Refreshes the rows when an Album event arrives on the main thread. It then removes the
     * sticky event so that the same event is not delivered again on a later registration.
     */
    @Subscribe(sticky = true ,threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        EventBus.getBus().removeStickyEvent(album);
    }
}
