/*
 * Shows a three-column grid of artists fetched page by page from the API's artist_list method and
 * opens an artist's song screen when one is tapped. onCreateView sets up the PlaybackHelper, grid
 * and endless-scroll listener and loads page 1 through loadArtists. Scrolling to the end raises
 * page and calls loadArtists again with isAppending set. A non-empty response is appended to
 * artists and shown through showArtists, while an empty page, a failure or no network sets
 * errorMessage and calls updateEmptyView. A submitted search stores the encoded query in AppState
 * and stacks an ArtistSearchFragment over this fragment.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.model.Artist;
import app.model2.ArtistList;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByArtistActivity;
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

public class ArtistListFragment extends Fragment {


    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    private PlaybackHelper playbackHelper;
    /**
     * Created by showArtists on the first non-empty page; until then it is null.
     */
    private CategoryAdapter artistsAdapter;

    /**
     * Grows by one page at a time and is never cleared; both the adapter and the click handler
     * read from it.
     */
    private ArrayList<Artist> artists;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;


    /**
     * Starts at 1, rises by one per accepted scroll-to-end, and is taken back by one when that
     * load fails.
     */
    private int page = 1;
    /**
     * isLastPage blocks further scroll loads after an empty page; isAppending turns true at the
     * first scroll load and stays true; isLoading stops overlapping requests.
     */
    private Boolean isLastPage = false, isAppending = false, isLoading = false;
    /**
     * Must match one of the three error strings compared in updateEmptyView before that method
     * runs with no artists.
     */
    private String errorMessage;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps items already in the menu from staying alongside the search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is percent-encoded. The value is stored before ArtistSearchFragment is
            // created.
            AppState.searchText = Uri.encode(query);
            ArtistSearchFragment searchArtistsFragment = new ArtistSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back stack count; with an empty back
            // stack that is index 0.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            // The same search_artist string is passed here as the tag and to addToBackStack below.
            transaction.add(R.id.fragment, searchArtistsFragment, getString(R.string.search_artist));
            transaction.addToBackStack(getString(R.string.search_artist));
            transaction.commit();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Only submit is handled; returning false leaves text changes to the SearchView.
            return false;
        }
    };

    public ArtistListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        
        // The lambda is the PageLoader: position is the tapped item, and pageUrl is not read.
        playbackHelper = new PlaybackHelper(getActivity(), (position, pageUrl) -> {

            Intent intent = new Intent(getActivity(), SongByArtistActivity.class);
            intent.putExtra("type", getString(R.string.artist));
            // The extras come straight from artists, which is the same list the adapter was built
            // on.
            intent.putExtra("id", artists.get(position).getId());
            intent.putExtra("name", artists.get(position).getArtistName());
            intent.putExtra("pic", artists.get(position).getArtistImage());
            intent.putExtra("thumb", artists.get(position).getArtistImageThumb());
            intent.putExtra("records", artists.get(position).getTotalRecords());

            startActivity(intent);

        });
        
        artists = new ArrayList<Artist>();

        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);

        recyclerView = view.findViewById(R.id.rv_cat);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Positions the adapter reports as null span the whole row
            @Override
            public int getSpanSize(int position) {
                // With three columns, a null position fills the whole row, and each artist takes
                // one cell.
                return artistsAdapter.isNullAt(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);


        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tap is handed to playbackHelper along with an empty string.
                playbackHelper.handleItemClick(position, "");
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (isLastPage || isLoading)
                    return;

                // Set before posting, so scroll callbacks that arrive before the response return
                // early. A non-empty page or a failure clears it.
                isLoading = true;
                // Posting with zero delay defers the load until the current scroll callback has
                // returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isAppending = true;
                        // For example, page 2 becomes 3, so the next request ends in page=3.
                        ++ArtistListFragment.this.page;
                        loadArtists();
                    }
                }, 0);
            }
        });
        

        // First request: page is 1 and isAppending is false.
        loadArtists();

        setHasOptionsMenu(true);

        return view;
    }

    private void loadArtists() {

        if (playbackHelper.isNetworkAvailable()) {

            // The page number is appended to the query, so page 1 gives ...&page=1.
            String url = "https://music.example/newapi.php?method_name=artist_list&page=" + page;

            progressBar.setVisibility(View.VISIBLE);
            // The empty container is hidden while a request is in flight, so an old error layout
            // does not show under the spinner.
            emptyContainer.setVisibility(View.GONE);

            ApiClient.getClient().getArtistList(url).enqueue(new Callback<ArtistList>() {

                @Override
                public void onResponse(Call<ArtistList> call, Response<ArtistList> response) {

                    ArtistList artistList = response.body();
                    // An error status comes without a body: shown as a failed request
                    if (artistList == null) {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }

                    // An empty list marks the end; if no artists were loaded before,
                    // updateEmptyView shows the no-data layout.
                    if (response.body().getArtists().size() == 0) {
                        if (isAdded()) {
                            isLastPage = true;
                            errorMessage = getString(R.string.err_no_artist_found);
                            progressBar.setVisibility(View.GONE);

                            updateEmptyView();
                        }

                    } else {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            artists.addAll(artistList.getArtists());
                            showArtists();
                            // Cleared after the items are shown, so the next scroll to the end can
                            // load the following page.
                            isLoading = false;
                        }
                    }

                }

                @Override
                public void onFailure(Call<ArtistList> call, Throwable t) {
                    // the fragment may already be detached when the request fails
                    if (!isAdded()) {
                        return;
                    }
                    // The toast appears on every failure, including an HTTP error passed on from
                    // onResponse.
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    // The next scroll-to-end asks for the failed page again.
                    isLoading = false;
                    // For example, if page 3 fails, page returns to 2 and the next scroll asks for
                    // 3 again.
                    if (isAppending) page--;

                    errorMessage = getString(R.string.err_server);
                    updateEmptyView();
                }
            });

        } else {
            // Without network nothing is requested, and isLoading and page are restored as in
            // onFailure.
            isLoading = false;
            if (isAppending) page--;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }


    private void showArtists() {

        // The first non-empty page creates the adapter over artists. Later pages only notify
        // it.
        if (!isAppending) {

            artistsAdapter = new CategoryAdapter(getActivity(), artists);
            recyclerView.setAdapter(artistsAdapter);
            // Switches from the empty container to the grid now that artists holds items.
            updateEmptyView();

        } else {
            artistsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With artists loaded, it shows the grid. Otherwise, it replaces the empty container's content
     * with the error layout matching errorMessage, fills in the message and makes the retry button
     * call loadArtists.
     */
    public void updateEmptyView() {

        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old children are removed so repeated errors leave only one layout in the container.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noData = null;


            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                noData = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                noData = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                noData = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) noData.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            noData.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retries with page as the failure paths left it.
                    loadArtists();
                }
            });

            emptyContainer.addView(noData);
        }
    }


}
