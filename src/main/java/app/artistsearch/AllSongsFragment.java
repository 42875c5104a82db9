/*
 * Shows a paged list of songs fetched from a remote endpoint, appending each new page as the user
 * scrolls, and hands the list to a shared player queue when a row is played. onCreateView resets
 * the paging state, wires the list, scroll listener and playback helper, then loads page 1.
 * loadSongs sends an asynchronous request whose callback adds the results to songs and calls
 * setupAdapter, which builds the adapter on the first load and only refreshes it when appending.
 * The fields page, reachedEnd, loading and appendMode coordinate the scroll listener, the request
 * callbacks and the retry button, and updateEmptyView picks an error layout from errorMessage when
 * nothing is loaded.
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
import app.model2.AllSongsList;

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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own native ads listener, so the ads manager created in onCreateView reports back
 * here and loaded ads are handed to the adapter.
 */
public class AllSongsFragment extends Fragment implements NativeAdsManager.Listener {
    /**
     * Key compared with AppState.queueKey to tell whether the player queue currently holds this
     * list.
     */
    private String category = "all";
    /**
     * One-based page number sent with each request; it is raised before every append load and
     * lowered again when that load cannot complete.
     */
    private int page = 1;
    private FrameLayout emptyContainer;
    private String errorMessage;
    private CircularProgressBar progressBar;
    /**
     * appendMode is false only for the first load and decides whether setupAdapter builds a new
     * adapter or refreshes the existing one.
     */
    private Boolean reachedEnd = false, appendMode = false, loading = false;
    private RecyclerView songList;
    private SongAdapter listAdapter;
    /**
     * Holds every loaded page in order; it is copied into AppState.songList when a song from this
     * list is played.
     */
    private ArrayList<Song> songs;
    private PlaybackHelper playbackHelper;

    private NativeAdsManager adsManager;

    public AllSongsFragment() {
    }

    /**
     * Requests the page held in page; without a network it skips the request, gives the page back
     * for append loads and shows the no-connection view.
     */
    private void loadSongs() {
        if (playbackHelper.isNetworkAvailable()) {
            // The current page number is joined onto the query string, so page 3 asks for the
            // third page.
            final String url = "https://api.songs.example/newapi.php?method_name=all_songs&page=" + page;
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            ApiClient.getClient().getAllSongs(url).enqueue(new Callback<AllSongsList>() {
                @Override
                public void onResponse(Call<AllSongsList> call, Response<AllSongsList> response) {
                    AllSongsList result = response.body();
                    if (result == null) {
                        // A null body is treated as a failure by calling onFailure directly; the
                        // null throwable is never read there.
                        onFailure(call, null);
                        return;
                    }

                    // An empty page marks the end of the list, which stops further scroll loads
                    // through reachedEnd.
                    if (response.body().getAllSongs().size() == 0) {
                        // isAdded() guards every view touch, because the reply can arrive after the
                        // fragment has left its host.
                        if (isAdded()) {
                            reachedEnd = true;
                            errorMessage = getString(R.string.err_no_songs_found);
                            progressBar.setVisibility(View.GONE);
                            updateEmptyView();
                        }
                    } else if (isAdded()) {
                        // New results are appended to the existing songs, so earlier pages stay in
                        // place.
                        songs.addAll(result.getAllSongs());
                        if (appendMode) {
                            // Keep the player queue in sync when this list is the one playing
                            if (AppState.queueKey.equals(category)) {
                                AppState.songList.clear();
                                AppState.songList.addAll(songs);
                                try {
                                    // After the queue is refreshed, a sticky Album event with
                                    // empty values is posted; any exception from posting is
                                    // printed and ignored, so the list update still goes ahead.
                                    EventBus.getBus().postSticky(new Album("", "", null));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        setupAdapter();
                        // loading is not reset on an empty page; after an empty page
                        // reachedEnd already blocks further loads.
                        loading = false;
                    }
                }

                @Override
                public void onFailure(Call<AllSongsList> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    // On failure loading is cleared and the page given back, so the next scroll
                    // asks for the same page again.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    if (appendMode) {
                        page--;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    errorMessage = getString(R.string.err_server);
                    updateEmptyView();
                }
            });
        } else {
            // This branch runs synchronously, so loading can be cleared here without an isAdded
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
     * On the first load this builds the adapter over songs, attaches it and starts ad loading; on
     * appended loads it only refreshes the adapter already set.
     */
    private void setupAdapter() {
        if (!appendMode) {
            listAdapter = new SongAdapter(getActivity(), songs, new PageListener() {
                @Override
                public void onLoaded() {

                }

                @Override
                public void onPageChanged(int position) {
                    // Every page change in the adapter passes its position to the playback helper,
                    // which decides whether to show an interstitial.
                    playbackHelper.showInterstitialAd(position, "");
                }
            }, "online");
            songList.setAdapter(listAdapter);
            // adsManager exists only when nativeAdOn was true in onCreateView, so the same flag gates
            // this call.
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
        // Registered in onStart and unregistered in onStop so the sticky equalizer event is only
        // delivered while the fragment is in that state.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * With songs loaded, the list is shown; otherwise one of three error layouts is chosen by
     * matching errorMessage against string resources, and its retry button calls loadSongs again
     * with the current page and appendMode.
     */
    public void updateEmptyView() {
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old error views are removed first, so repeated calls leave only one layout in the
            // container.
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
        // The manager is null when native ads are off, so nothing is attached to the adapter in
        // that case.
        if (adsManager != null) {
            listAdapter.setAdsManager(adsManager);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delivered on the main thread; removing the sticky event after handling keeps it from being
     * delivered again when onStart registers the fragment next time.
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
        // The menu is cleared first so that only the search menu inflated here is shown.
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
            // Text changes are consumed without action, so no filtering happens while typing.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is percent-encoded because it is later joined into a URL by hand.
            AppState.searchText = Uri.encode(query);
            SearchSongsFragment searchFragment = new SearchSongsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose index equals the back stack entry count, so with no entries
            // the first fragment is hidden.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search));
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();
            // Returning false leaves the SearchView free to run its own submit handling as well.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        if (AppState.nativeAdOn) {
            // The ads SDK and manager are set up only when native ads are on, which is why other
            // ad calls check the same flag or test for null.
            AudienceNetworkAds.initialize(getActivity());
            adsManager = new NativeAdsManager(getActivity(), AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String type) {
                // The queue is replaced only when it holds a different list, so playing another
                // row from this list keeps the current queue and only moves the index before the
                // play action is sent to the service.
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

        // Paging state is reset here because the fragment's fields survive when its view is
        // recreated.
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
                // loading is set at once, so further scroll callbacks before the posted task runs
                // cannot queue a second load.
                if (!reachedEnd && !loading) {
                    loading = true;
                    // The page bump and load are posted to run after the current scroll callback
                    // returns; for example, page 1 becomes 2, and if that load fails it drops back
                    // to 1, so the next scroll asks for 2 again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendMode = true;
                            page++;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        // The first load runs with appendMode false, so its result builds the adapter.
        loadSongs();
        // Enables onCreateOptionsMenu so the search menu is installed.
        setHasOptionsMenu(true);
        return view;
    }
}
