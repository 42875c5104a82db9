/*
 * Lists recently played songs, read from SongDatabase in a background task, in a vertical list
 * with optional native ads and a search box. A row tap goes through PlaybackHelper to the
 * PageLoader, which makes this list the shared play queue in AppState when another source holds
 * it, sets the index and sends a play action to PlayerService. The fragment is registered with the
 * app EventBus from onStart to onStop, and an Album event just redraws the rows. The adapter is
 * created only when the background load finishes, and ads are requested only after that.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
import app.model.Song;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentSongsFragment extends Fragment implements NativeAdsManager.Listener {

    private PlaybackHelper clickHandler;
    private ArrayList<Song> recentSongs;
    private SongAdapter recentAdapter;
    private RecyclerView recentRecycler;
    /**
     * Queue key compared against AppState.queueKey to tell whether the current queue already came
     * from this list.
     */
    private String sourceName = "recent";
    private SongDatabase database;
    private SearchView searchView;
    private FrameLayout emptyContainer;
    private NativeAdsManager adsManager;

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Same grid-or-empty switch as the playlist page, but the empty layout keeps its own message
     * text; the container's children are removed before each add so the view is not duplicated.
     */
    public void updateEmptyState() {
        if (recentSongs.size() > 0) {
            // show recycler view
            recentRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            // show empty view
            recentRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            View emptyView = ((LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
            emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(emptyView);
        }
    }

    QueryListener queryListener = new QueryListener();

    protected class QueryListener implements SearchView.OnQueryTextListener {

        /**
         * Filters only on submit while the search view is expanded; text changes return false and
         * change nothing.
         */
        public boolean onQueryTextSubmit(String query) {
            if (null != recentAdapter && !searchView.isIconified()) {
                recentAdapter.getSongFilter().filter(query);
                recentAdapter.notifyDataSetChanged();
            }
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {
        // loadAds is called only after recentAdapter is set, so the adapter exists here; it is
        // given the manager and redrawn so it can use the loaded ads.
        if (adsManager != null) {
            recentAdapter.setAdsManager(adsManager);
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A sticky event is delivered on register, so onStart refreshes the rows. The
     * event is then removed, as the other lists do.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album event) {
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        EventBus.getInstance().removeStickyEvent(event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        setHasOptionsMenu(true);
        // The ad manager exists only when nativeAdOn is true; loadAds later checks the same
        // flag, so the two must change together.
        if (AppState.nativeAdOn) {
            AudienceNetworkAds.initialize(getActivity());
            adsManager = new NativeAdsManager(getActivity(), AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }
        database = new SongDatabase(getActivity());
        clickHandler = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String type) {
                // If queueKey differs from "recent", the shared queue is replaced with all of
                // recentSongs and queueReplaced is set; if it matches, the existing queue is kept
                // and only the index moves. For example, after playing from another list, tapping
                // row 3 here swaps in these songs and sets currentIndex to 3.
                AppState.onlineQueue = true;
                if (!AppState.queueKey.equals(sourceName)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(recentSongs);
                    AppState.queueKey = sourceName;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                // PlayerService reads the queue and currentIndex set above when it handles this
                // play action.
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });
        // Starts empty; rows are added by the background task and the adapter is built afterwards.
        recentSongs = new ArrayList<Song>();
        emptyContainer = view.findViewById(R.id.fl_empty);
        recentRecycler = view.findViewById(R.id.rv_recent);
        recentRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recentRecycler.setItemAnimator(new DefaultItemAnimator());
        recentRecycler.setHasFixedSize(true);
        recentRecycler.setNestedScrollingEnabled(false);
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and reads at most AppState.recentLimit songs.
                recentSongs.addAll(database.getRecentSongs(true, AppState.recentLimit));
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // If the fragment has lost its activity by the time loading ends, no adapter is
                // built and ads are not requested.
                if (null != getActivity()) {
                    recentAdapter = new SongAdapter(getActivity(), recentSongs, new PageListener() {
                        @Override
                        public void onLoaded() {

                        }

                        @Override
                        public void onPageChanged(int position) {
                            clickHandler.playSong(position, "");
                        }
                    }, "online");
                    recentRecycler.setAdapter(recentAdapter);
                    if (AppState.nativeAdOn) {
                        adsManager.loadAds();
                    }
                    // Runs once the adapter is attached, so an empty result shows the no-data
                    // view.
                    updateEmptyState();
                }
                super.onPostExecute(s);
            }
        }.execute();
        return view;
    }
}
