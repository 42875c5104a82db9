/*
 * Shows album results for the shared search text in a two-column grid and loads further pages as
 * the user scrolls to the end. onCreateView builds the grid and a PlaybackHelper whose page loader
 * opens SongByAlbumActivity for a tapped album, then calls loadResults for page 1. loadResults
 * builds the request from page and AppState.searchText. On success it appends albums and calls
 * setupAdapter; otherwise it records an error message and calls updateViewState, which switches
 * between the grid and an inflated error view. The fields page, appending, loading and noResults
 * carry paging state across scroll events, submits and callbacks.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.api.PageLoader;
import app.model.Album;
import app.model2.AlbumSearchResponse;

import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Album-only search in a two-column grid that pages in more results as the user scrolls, using the
 * shared query in AppState.searchText.
 */
public class SearchAlbumsFragment extends Fragment {
    private RecyclerView albumsRecycler;
    /**
     * Backing list for the adapter. Responses append to it and a submitted query clears it, so it
     * holds every page loaded for the current query.
     */
    private ArrayList<Album> albums;
    private AlbumAdapter albumsAdapter;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    /**
     * Set before each updateViewState call that can show the empty view; updateViewState compares
     * it with three string resources to pick the error layout.
     */
    private String errorMessage;
    /**
     * Becomes true once a page returns zero albums and blocks onLoadMore until a submitted query
     * resets it.
     */
    private Boolean noResults = false;
    /**
     * When false, the next successful response builds a new adapter in setupAdapter; when true, it
     * only notifies the existing adapter, and a failure uses it to undo the page increment.
     */
    private Boolean appending = false;
    private Boolean loading = false;

    /**
     * One-based page number sent with the request; after two scroll loads it is 3, and a failed
     * load of page 3 brings it back to 2.
     */
    private int page = 1;

    private PlaybackHelper playbackHelper;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before inflating the search menu, so the search
        // item appears once.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // show if room, as a collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Submitting a query in the action view goes to searchListener, which resets paging and
        // reloads.
        searchView.setOnQueryTextListener(searchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_albums, container, false);
        // The loader reads the album at the given position from the adapter and passes its id,
        // name, images and record count to SongByAlbumActivity; typename is not consulted.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String typename) {
                Intent intent = new Intent(getActivity(), SongByAlbumActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", albumsAdapter.getAlbum(position).getAid());
                intent.putExtra("name", albumsAdapter.getAlbum(position).getAlbumName());
                intent.putExtra("pic", albumsAdapter.getAlbum(position).getAlbumImage());
                intent.putExtra("thumb", albumsAdapter.getAlbum(position).getAlbumImageThumb());
                intent.putExtra("records", albumsAdapter.getAlbum(position).getTotalRecords());
                startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));
        albums = new ArrayList<>();

        emptyContainer = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.pb_albums);
        albumsRecycler = root.findViewById(R.id.rv_albums);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        albumsRecycler.setLayoutManager(gridLayoutManager);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);
        albumsRecycler.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // loading stays true until a non-empty page or a failure, so scroll events fired while
                // a request is in flight do not request the same page twice; noResults stops
                // paging once a page comes back empty.
                if (!noResults && !loading) {
                    loading = true;
                    // Posting with zero delay defers the page change and request to a later
                    // main-loop turn instead of running them inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Makes setupAdapter notify the existing adapter instead of replacing
                            // it, and lets a failure undo the page++ that follows.
                            appending = true;
                            page++;
                            loadResults();
                        }
                    }, 0);
                }
            }
        });

        albumsRecycler.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An empty type name is passed because this fragment's loader always opens the
                // album screen.
                playbackHelper.openItem(position, "");
            }
        }));

        // initial load
        loadResults();

        // set has options menu
        setHasOptionsMenu(true);

        return root;
    }

    /**
     * Handles only submits; onQueryTextChange returns false, so typing triggers no search.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (playbackHelper.isOnline()) {
                // A new query restarts from page 1 in replace mode, with noResults and loading
                // reset.
                page = 1;
                appending = false;
                noResults = false;
                loading = false;
                // Percent-encoded because loadResults concatenates it straight into the URL, so a
                // space becomes %20. AppState.searchText is static, so SearchFragment and this
                // fragment share the query.
                AppState.searchText = Uri.encode(query);
                // The list is cleared and the adapter notified before the reload, so the grid
                // empties at once; with appending false, the first response then builds a fresh
                // adapter.
                albums.clear();
                if (albumsAdapter != null)
                    albumsAdapter.notifyDataSetChanged();

                loadResults();
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            // Returning true marks the submit as handled, so the SearchView takes no default
            // action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    /**
     * Requests the current page and routes the outcome. A non-empty page is appended, an empty
     * page sets noResults, and a failure or offline state records an error message for
     * updateViewState.
     */
    private void loadResults() {
        if (playbackHelper.isOnline()) {
            // search_type=album restricts the song_search method to albums. page and searchText
            // are read at call time, so callers set them first.
            String url = "https://api.songsearch.example/newapi.php?method_name=song_search&page=" + page + "&search_text=" + AppState.searchText + "&search_type=album";
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            // Runs asynchronously; Retrofit on Android delivers these callbacks on the main
            // thread, so views are touched directly.
            ApiClient.getInstance().searchAlbums(url).enqueue(new Callback<AlbumSearchResponse>() {
                @Override
                public void onResponse(Call<AlbumSearchResponse> call, Response<AlbumSearchResponse> response) {
                    AlbumSearchResponse res = response.body();
                    // An error status comes without a body: shown as a failed request
                    if (res == null) {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }
                    // updateViewState shows the no-albums layout only if the list is also empty,
                    // which happens when page 1 is empty; an empty later page leaves the grid as
                    // it is.
                    if (response.body().getAlbums().size() == 0) {
                        // Skips UI work if the fragment was detached while the request was in
                        // flight.
                        if (isAdded()) {
                            noResults = true;
                            errorMessage = getString(R.string.err_no_albums_found);
                            progressBar.setVisibility(View.GONE);
                            try {
                                // No adapter exists yet when page 1 comes back empty, so the call
                                // is wrapped in try/catch.
                                albumsAdapter.hideProgressBar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateViewState();
                        }
                    } else {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            // Appended rather than replaced, so the grid keeps every page loaded
                            // so far.
                            albums.addAll(res.getAlbums());
                            setupAdapter();
                            // Clearing loading only here re-arms onLoadMore for the next page.
                            loading = false;
                        }
                    }
                }

                @Override
                public void onFailure(Call<AlbumSearchResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    // The next scroll-to-end asks for the failed page again.
                    loading = false;
                    // Only scroll loads incremented page, so only they are rolled back; for
                    // example, page 3 fails, page returns to 2, and the next onLoadMore raises it
                    // to 3 again.
                    if (appending) page--;
                    errorMessage = getString(R.string.err_server);
                    updateViewState();
                }
            });
        } else {
            // Offline path applies the same rollback as onFailure without sending a request.
            loading = false;
            if (appending) page--;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateViewState();
        }
    }

    /**
     * For the first page of a query, builds a new adapter and attaches it; for later pages, it
     * only calls notifyDataSetChanged on the existing adapter.
     */
    private void setupAdapter() {
        if (!appending) {
            albumsAdapter = new AlbumAdapter(getActivity(), albums, true);
            albumsRecycler.setAdapter(albumsAdapter);
            updateViewState();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid whenever any album is loaded. Otherwise it empties the container, inflates
     * the layout matching errorMessage, sets its text and wires its retry button.
     */
    public void updateViewState() {
        if (albums.size() > 0) {
            albumsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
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
                    // Retry reloads the current value of page, which a failure has already rolled
                    // back, so the same page is requested again.
                    loadResults();
                }
            });
            emptyContainer.addView(emptyView);
        }
    }
}
