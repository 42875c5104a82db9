/*
 * Shows a paged list of trending songs fetched from a remote endpoint, adding each new page as the
 * user scrolls, and fills the shared player queue when a row is played. onCreateView resets the
 * paging fields, sets up the list, scroll listener and playback helper, then loads page 1.
 * loadSongs sends an asynchronous request whose callback appends the results to songs and calls
 * setupAdapter, which creates the adapter on the first load and refreshes it on later ones. The
 * fields page, reachedEnd, loading and appendMode tie together the scroll listener, the callbacks
 * and the retry button, while updateEmptyView shows an error layout chosen from errorMessage when
 * songs is empty.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
import app.model.EqualizerEvent;
import app.model.Song;
import app.model2.TradingSongsResult;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the native ads listener, so loaded ads reach onAdsLoaded and are given to
 * the adapter.
 */
public class TradingSongsFragment extends Fragment implements NativeAdsManager.Listener {
    /**
     * Compared with AppState.queueKey to tell whether the player queue was filled from this list.
     */
    private String category = "trending";
    /**
     * One-based page number sent with each request; raised before every append load and lowered
     * when that load cannot complete.
     */
    private int page = 1;
    private FrameLayout emptyContainer;
    private String errorMessage;
    private ProgressBar progressBar;
    /**
     * appendMode stays false for the first load only and tells setupAdapter whether to build or to
     * refresh the adapter.
     */
    private Boolean reachedEnd = false, appendMode = false, loading = false;
    private RecyclerView songList;
    private SongAdapter listAdapter;
    /**
     * Collects all loaded pages in order and is copied into AppState.songList when a song from
     * this list is played.
     */
    private ArrayList<Song> songs;
    private PlaybackHelper playbackHelper;

    private NativeAdsManager adsManager;

    public TradingSongsFragment() {
    }
    /**
     * Fetches the page held in page; when there is no network it skips the request, gives the page
     * back for append loads and shows the no-connection view.
     */
    private void loadSongs() {
        if (playbackHelper.isNetworkAvailable()) {
            // The page number is appended to the query string, so page 2 requests the second page.
            final String url =  "https://api.songs.example/newapi.php?method_name=trading_song&page="+page;
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            ApiClient.getClient().getTradingSongs(url).enqueue(new Callback<TradingSongsResult>() {
                @Override
                public void onResponse(Call<TradingSongsResult> call, Response<TradingSongsResult> response) {
                    TradingSongsResult result = response.body();
                    if (result == null) {
                        // A missing body is routed to onFailure with a null throwable, which that
                        // method never reads.
                        onFailure(call, null);
                        return;
                    }

                    // A null song list in the reply marks the end of the data, and reachedEnd then
                    // stops further scroll loads.
                    if (response.body().getTradingSongs() == null) {
                        // isAdded() guards view access, since the reply may arrive after the fragment
                        // has left its host.
                        if (isAdded()) {
                            reachedEnd = true;
                            errorMessage = getString(R.string.err_no_songs_found);
                                    progressBar.setVisibility(View.GONE);
                            updateEmptyView();
                        }
                    } else if (isAdded()) {
                        songs.addAll(result.getTradingSongs());
                        // errorMessage is preset to the no-data text, so any later empty-list
                        // display without another error uses the no-data layout.
                        errorMessage = getString(R.string.err_no_songs_found);
                        if (appendMode) {
                            // Keep the player queue in sync when this list is the one playing
                            if (AppState.queueKey.equals(category)) {
                                AppState.songList.clear();
                                AppState.songList.addAll(songs);
                                try {
                                    // Once the queue is refreshed, a sticky Album event with empty
                                    // values is posted; an exception from posting is printed and
                                    // ignored so the list update continues.
                                    EventBus.getBus().postSticky(new Album("", "", null));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        setupAdapter();
                        loading = false;
                    }
                }

                @Override
                public void onFailure(Call<TradingSongsResult> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    // loading is cleared after a failure and the page given back, so the next
                    // scroll asks for the same page again.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    if (appendMode) {
                        page--;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    errorMessage =getString(R.string.err_server);
                    updateEmptyView();
                }
            });
        } else {
            // Runs synchronously in the caller, so loading is cleared here without an isAdded
            // check.
            loading = false;
            if (appendMode) {
                page--;
            }
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    /**
     * For the first load this builds the adapter over songs, attaches it and loads ads; for
     * appended pages it only refreshes the existing adapter.
     */
    private void setupAdapter() {
        if (!appendMode) {
            listAdapter = new SongAdapter(getActivity(), songs, new PageListener() {
                @Override
                public void onLoaded() {

                }

                @Override
                public void onPageChanged(int position) {
                    // Page changes reported by the adapter are passed to the playback helper,
                    // which decides on showing an interstitial ad.
                    playbackHelper.showInterstitialAd(position, "");
                }
            }, "online");
            songList.setAdapter(listAdapter);
            // adsManager is only created under this same flag in onCreateView.
            if (AppState.nativeAdOn) {
                adsManager.loadAds();
            }
            updateEmptyView();
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so sticky events arrive only in between.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * The list is shown when songs has items; otherwise an error layout is picked by comparing
     * errorMessage with three string resources, and its retry button runs loadSongs again with the
     * current page and appendMode.
     */
    public void updateEmptyView() {
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing the container first keeps repeated calls from stacking error layouts.
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = layoutInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = layoutInflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {
        // adsManager is null when native ads are off, and then no ads are attached.
        if (adsManager != null) {
            listAdapter.setAdsManager(adsManager);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handled on the main thread; the sticky event is removed after use so the next registration
     * in onStart does not receive it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(EqualizerEvent event) {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        EventBus.getBus().removeStickyEvent(event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is cleared before inflating so only the search item from this menu appears.
        menu.clear();
        menuInflater.inflate(R.menu.menu_search, menu);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Each text change is consumed with no action, so the list is not filtered while
            // typing.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is percent-encoded because it is joined into a URL.
            AppState.searchText = Uri.encode(query);
            SearchSongsFragment searchFragment = new SearchSongsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back stack entry count, for example the
            // first fragment when the back stack is empty.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search));
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();
            // Returning false lets the SearchView also carry out its own submit handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        if (AppState.nativeAdOn) {
            // The ads SDK and manager are created only when native ads are on, which is why later
            // ad calls check that flag or test for null.
            AudienceNetworkAds.initialize(getActivity());
            adsManager = new NativeAdsManager(getActivity(), AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String type) {
                // The queue is replaced only when it holds another list, so a second play from
                // this list keeps the queue and just moves the current index before the service
                // gets the play action.
                AppState.onlineQueue = true;
                if (!AppState.queueKey.equals(category)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.queueKey = category;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent play = new Intent(getActivity(), PlayerService.class);
                play.setAction("action.ACTION_PLAY");
                getActivity().startService(play);
            }
        });

        // Paging fields are reset because they persist on the fragment when its view is recreated.
        songs = new ArrayList<>();
        page = 1;
        reachedEnd = false;
        appendMode = false;
        loading = false;
        emptyContainer = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_song_by_cat);
        songList = view.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(linearLayoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(final int current_page, int totalItemCount) {
                // loading is set immediately, so scroll callbacks arriving before the posted task
                // runs cannot start a second load.
                if (!reachedEnd && !loading) {
                    loading = true;
                    // The page bump and request run after the current scroll callback returns;
                    // page 1 becomes 2, a failed load brings it back to 1, and the next scroll
                    // requests 2 again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendMode = true;
                            page ++;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        // The first load runs with appendMode false, so its result creates the adapter.
        loadSongs();
        // Enables onCreateOptionsMenu to add the search menu.
        setHasOptionsMenu(true);
        return view;
    }
}
