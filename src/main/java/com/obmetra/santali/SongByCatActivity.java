/*
 * Shows the songs of one category in a paged list. The songs come either from a list passed in the
 * intent for a banner or from server pages fetched by category id when the type is categories.
 * onCreate reads the intent and wires the playback helper, the toolbar and scroll paging, then
 * shows the passed list or calls loadSongs. Each fetched page is appended to songs and goes
 * through setupAdapter, which builds the adapter once and afterwards only refreshes it, and
 * through showEmptyState, which picks the list or an error layout from errorMessage. The scroll
 * listener and network callbacks share the page and paging flags, and playback copies songs into
 * the global AppState queue under cacheKey.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import app.model2.CategorySongsResponse;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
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

public class SongByCatActivity extends BaseActivity implements NativeAdsManager.Listener {

    RecyclerView songsRecycler;
     FrameLayout emptyContainer;
     CircularProgressBar loadingProgress;
    private NativeAdsManager adsManager;
    /**
     * Filled from the intent extras. categoryId keeps its default unless an id extra is present,
     * and type selects between a banner list and category paging.
     */
    String categoryId="",title="",type="";
    Boolean isPush=false;
    SongAdapter adapter;
    ArrayList<Song> songs;
    PlaybackHelper playbackController;
    String errorMessage;
    /**
     * 1-based page number sent with each request; it is incremented just before each
     * scroll-triggered load.
     */
    int page=1;
    /**
     * Names this list in AppState.queueKey: "banner" or "cat" followed by the title. The global
     * queue is replaced on play only when the keys differ, and it is updated by later pages only
     * when they match.
     */
    String cacheKey="";
    Boolean noMoreData=false;
    /**
     * Set by the first scroll-triggered load and never cleared, so from then on setupAdapter only
     * notifies the existing adapter.
     */
    Boolean isLoadMore=false;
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
            adsManager = new NativeAdsManager(SongByCatActivity.this, AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, frameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        isPush=getIntent().getBooleanExtra("isPush",false);
        type=getIntent().getStringExtra("type");
        categoryId= "x";
        if(getIntent().getStringExtra("id")!=null)
        {
            categoryId=getIntent().getStringExtra("id");
        }
        title=getIntent().getStringExtra("name");
        // When asked to play a position, this loader copies songs into AppState.songList only if
        // the queue holds a different list, recording cacheKey and flagging queueReplaced. It then
        // sets the index and starts PlayerService with the play action.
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
                Intent intent = new Intent(SongByCatActivity.this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        playbackController.setupWindow(getWindow());
        // The shared toolbar shows the category name with a back arrow as its up indicator.
        toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer=(FrameLayout)findViewById(R.id.fl_empty);
        loadingProgress=(CircularProgressBar) findViewById(R.id.pb_song_by_cat);
        songsRecycler=(RecyclerView)findViewById(R.id.rv_song_by_cat);

        LinearLayoutManager manager=new LinearLayoutManager(SongByCatActivity.this);
        songsRecycler.setLayoutManager(manager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        // A banner list arrives whole as a serializable extra and no request is made here. Other
        // types start at page 1 with an empty list.
        if(type.equals(getString(R.string.banner)))
        {
            cacheKey="banner"+title;
            errorMessage=getString(R.string.err_no_songs_found);
            songs= (ArrayList<Song>)getIntent().getSerializableExtra("songs");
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
                // Paging stops for good after an empty page or a failed later page. isLoading prevents
                // duplicate requests while one is pending.
                if(!noMoreData)
                {
                    if(!isLoading)
                    {
                        isLoading=true;
                        // A zero delay posts the load to the main loop, so it runs after this
                        // scroll callback returns rather than inside it.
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
     * Only the categories type sends a request; for any other type with a network available,
     * nothing happens. Without a network it records the internet error and calls showEmptyState,
     * which leaves an existing list visible.
     */
    private void loadSongs() {
        if(playbackController.isNetworkAvailable())
        {
            if(type.equals(getString(R.string.categories)))
            {
                loadingProgress.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                cacheKey="cat"+ title;
                // The page number and category id go into the query string as they are.
                String url="https://songs.example/newapi.php?method_name=cat_songs&page="+page+"&cat_id="+categoryId;
                Call<CategorySongsResponse> call= ApiClient.getApi().getCategorySongs(url);
                call.enqueue(new Callback<CategorySongsResponse>() {
                    @Override
                    public void onResponse(Call<CategorySongsResponse> call, Response<CategorySongsResponse> response) {
                        CategorySongsResponse result=response.body();
                        // A missing body, for example on an HTTP error code, is routed through
                        // onFailure with the status code in the message.
                        if(result==null)
                        {
                            onFailure(call, new Throwable("HTTP " + response.code()));
                            return;
                        }
                        // An empty page ends paging. On a later page songs is not empty, so
                        // showEmptyState keeps the list showing and adds no error view.
                        if(result.getCatSongs().size()==0)
                        {
                            noMoreData=true;
                            errorMessage = getString(R.string.err_no_songs_found);
                            loadingProgress.setVisibility(View.GONE);
                            showEmptyState();
                        }
                        else {
                            loadingProgress.setVisibility(View.GONE);
                            isLoading=false;
                            songs.addAll(result.getCatSongs());
                            // When the player's queue is this list, it is replaced with the grown
                            // songs list and a sticky MediaGroup with empty fields is posted on
                            // the app bus. Exceptions from posting are only printed.
                            if(isLoadMore)
                            {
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
                    public void onFailure(Call<CategorySongsResponse> call, Throwable t) {
                        Toast.makeText(getApplicationContext(),"Error On SongByCatActivity", Toast.LENGTH_SHORT).show();
                        // A failed later page ends paging; a failed first one shows the server
                        // error with its retry.
                        noMoreData=songs.size()>0;
                        errorMessage=getString(R.string.err_server);
                        loadingProgress.setVisibility(View.GONE);
                        // With songs already listed, this call only keeps the list visible; with
                        // none, it shows the server error layout.
                        showEmptyState();
                    }
                });
            }
        }
        else {
            errorMessage=getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    /**
     * Until isLoadMore is set, each call builds a new adapter over songs, attaches it, starts ad
     * loading when ads are on and settles visibility. After that, each call only notifies the
     * existing adapter. A tapped row's position goes to the playback helper.
     */
    private void setupAdapter() {
        if(!isLoadMore) {
            adapter = new SongAdapter(SongByCatActivity.this, songs, new PageListener() {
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
     * Shows the list when songs has items. Otherwise it clears the container and adds the error
     * layout matching errorMessage, whose retry button calls loadSongs for the same page.
     */
    public void showEmptyState()
    {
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
            // Any errorMessage other than these three leaves errorView null and crashes below.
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
     * Back collapses an expanded player panel first, then dismisses an open description dialog.
     * Only after that does it leave, opening MainActivity when isPush is set.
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
        // adsManager is non-null only when ads are on, and loadAds runs only after the adapter is
        // built, so adapter is set here.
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
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filters only when an adapter exists and the search view is expanded; returning true
            // marks the change as handled.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getSongFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to SearchView's default handling.
            return false;
        }
    };

    /**
     * Refreshes the rows on the main thread when an Album event arrives, then removes the sticky
     * event so it is not delivered again later.
     */
    @Subscribe(sticky = true ,threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        EventBus.getBus().removeStickyEvent(album);
    }
}
