/*
 * Searches songs page by page for AppState.searchText and starts PlayerService on a tapped result.
 * onCreateView loads page 1, the endless scroll listener fetches later pages in append mode, and a
 * submitted query resets the page, the flags and the list before loading again. Results build up
 * in songs; a load outside append mode creates a new SongAdapter over that list, while append
 * loads only notify it. Playing a result copies songs into AppState.songList under the key
 * "search" plus the query, and later appended pages refresh that queue while it is still the
 * current one.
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
import app.model.MediaGroup;
import app.model.Song;
import app.model2.SongsResult;

import com.obmetra.santali.MainActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Song-only search that pages in more results as the user scrolls, using the shared query in
 * AppState.searchText; the song twin of SearchAlbumsFragment.
 */
public class SearchSongsFragment extends Fragment {
    private RecyclerView songsRecycler;
    private ArrayList<Song> songs;
    private SongAdapter songsAdapter;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    /**
     * Chooses which error layout updateViewState inflates, by comparison with the current resource
     * strings.
     */
    private String errorMessage;
    /**
     * Set when a page comes back empty; it blocks further scroll loads until a new query is
     * submitted.
     */
    private Boolean noResults = false;
    /**
     * Set by the first scroll load and cleared only on a new query; while true, setupAdapter only
     * notifies the adapter and onResponse syncs the player's queue.
     */
    private Boolean appending = false;
    /**
     * Stops a second scroll load from starting while one is already pending.
     */
    private Boolean loading = false;

    /**
     * 1-based page number, incremented just before each scroll load.
     */
    private int page = 1;
    /**
     * Queue key written to AppState.queueKey when these results take over the player; it names
     * the query, so another search makes a new queue.
     */
    private String category = "";

    private PlaybackHelper playbackHelper;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means only the search menu shows while this fragment is up.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // show if room, as a collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // searchListener is a field initializer, so it is already set when the menu is created.
        searchView.setOnQueryTextListener(searchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_latest, container, false);
        // loadPage receives the position of the song to play.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String typename) {
                AppState.onlineQueue = true;
                // The results are copied into the shared queue only when a different queue is
                // current; e.g. with queueKey "searchrock" and category "searchrock", the queue is
                // kept and only the index changes.
                if (!AppState.queueKey.equals(category)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(songs);
                    AppState.queueKey = category;
                    AppState.queueReplaced = true;
                }
                // An index into AppState.songList, which holds the same songs in the same order as
                // this list.
                AppState.currentIndex = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_songs));
        songs = new ArrayList<>();
        // Built before any load so that loadPage and onResponse compare against the query being
        // shown.
        category = "search" + AppState.searchText;

        emptyContainer = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.pb_latest);
        songsRecycler = root.findViewById(R.id.rv_latest);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songsRecycler.setLayoutManager(layoutManager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);
        songsRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // loading stays true until a non-empty page arrives; noResults stops paging once a
                // page comes back empty.
                if (!noResults && !loading) {
                    loading = true;
                    // A zero delay defers page++ and the request to a later turn of the main loop,
                    // after the scroll callback has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Set before the request so that setupAdapter only notifies the
                            // existing adapter when the page arrives.
                            appending = true;
                            page++;
                            loadResults();
                        }
                    }, 0);
                }
            }
        });

        // initial load
        loadResults();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        return root;
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // When offline the query is ignored, with a toast, and the current results stay.
            if (playbackHelper.isOnline()) {
                // A new query restarts from page 1 in replace mode.
                page = 1;
                appending = false;
                noResults = false;
                loading = false;
                // Encoded for the URL, e.g. "old songs" becomes "old%20songs"; the key below uses
                // the encoded form.
                AppState.searchText = Uri.encode(query);
                category = "search" + AppState.searchText;
                // The list is cleared in place, so the existing adapter still refers to it;
                // notifying drops the old rows while the new page loads.
                songs.clear();
                if (songsAdapter != null)
                    songsAdapter.notifyDataSetChanged();

                loadResults();
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to SearchView itself, so only a submit runs a search.
            return false;
        }
    };

    private void loadResults() {
        if (playbackHelper.isOnline()) {
            // The page number and search_type=songs select one page of song results for the
            // current query.
            String url = "https://api.songsearch.example/newapi.php?method_name=song_search&page=" + page + "&search_text=" + AppState.searchText + "&search_type=songs";
            // The spinner shows and the error view hides while the request is out.
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            // Retrofit runs the call in the background and on Android delivers these callbacks on
            // the main thread.
            ApiClient.getInstance().fetchSongs(url).enqueue(new Callback<SongsResult>() {
                @Override
                public void onResponse(Call<SongsResult> call, Response<SongsResult> response) {
                    SongsResult res = response.body();
                    // An empty or missing list ends paging; songs already shown stay.
                    if (res.getSongs() == null || res.getSongs().size() == 0) {
                        // isAdded guards getString and the views, since the response can arrive
                        // after the fragment has been detached.
                        if (isAdded()) {
                            noResults = true;
                            errorMessage = getString(R.string.err_no_songs_found);
                            progressBar.setVisibility(View.GONE);
                            // The error view only appears when songs is empty, so an empty later
                            // page leaves the earlier results on screen.
                            updateViewState();
                        }
                    } else {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            songs.addAll(res.getSongs());
                            // keep the player's queue in step when these results are playing
                            if (appending && AppState.queueKey.equals(category)) {
                                AppState.songList.clear();
                                AppState.songList.addAll(songs);
                                EventBus.getBus().postSticky(new MediaGroup("", "", null));
                            }
                            setupAdapter();
                            // loading is cleared only after the adapter has the new rows.
                            loading = false;
                        }
                    }
                }

                @Override
                public void onFailure(Call<SongsResult> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    errorMessage = getString(R.string.err_server);
                    // As with an empty page, the server error view shows only if no songs are
                    // loaded yet.
                    updateViewState();
                }
            });
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateViewState();
        }
    }

    private void setupAdapter() {
        if (!appending) {
            // A new adapter over the same songs list, made on a page-1 or retry load when not
            // appending.
            songsAdapter = new SongAdapter(getActivity(), songs, new PageListener() {
                @Override
                public void onPageChanged(int position) {
                    playbackHelper.onSongClick(position, "");
                }

                @Override
                public void onLoaded() {

                }
            }, "online");
            songsRecycler.setAdapter(songsAdapter);
            updateViewState();
        } else {
            songsAdapter.notifyDataSetChanged();
        }
    }

    public void updateViewState() {
        // With songs present the list shows; otherwise the container is emptied and refilled with
        // the layout that matches errorMessage.
        if (songs.size() > 0) {
            songsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            }
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            }
            else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView emptyText = emptyView.findViewById(R.id.tv_empty_msg);
            emptyText.setText(errorMessage);
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads the current page with the flags as they stand.
                    loadResults();
                }
            });
            emptyContainer.addView(emptyView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps events away while the fragment is
        // stopped; sticky events posted in between arrive on the next register.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (songsAdapter != null) {
            songsAdapter.notifyDataSetChanged();
        }
        // Removing the sticky Album event stops it from being delivered again at the next onStart.
        EventBus.getBus().removeStickyEvent(album);
    }
}
