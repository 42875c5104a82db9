/*
 * Shows a two-column grid of albums fetched page by page from the API's album_list method and
 * opens an album's song screen when one is tapped. onCreateView builds the PlaybackHelper, the
 * grid and an endless-scroll listener, then calls loadAlbums for page 1. Each scroll to the end
 * raises page and calls loadAlbums again with isAppending set. A non-empty response is appended to
 * albums and passed to showAlbums, while an empty page, a failed request or no network sets
 * errorMessage and goes through updateEmptyView. Submitting a search stores the query in AppState
 * and stacks a SearchAlbumsFragment over this one.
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

import app.adapter.AlbumAdapter;
import app.api.PageLoader;
import app.model.Album;
import app.model2.AlbumList;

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

public class AlbumListFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    /**
     * Checks the network before each load and receives item clicks; the PageLoader given to it in
     * onCreateView starts SongByAlbumActivity.
     */
    private PlaybackHelper playbackHelper;
    private AlbumAdapter albumsAdapter;

    /**
     * Backing list for albumsAdapter; pages are only ever appended to it, so updateEmptyView uses
     * its size to tell whether anything has loaded yet.
     */
    private ArrayList<Album> albums;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;

    /**
     * Starts at 1 and rises by one for each accepted scroll-to-end. The retry button reloads
     * the current value. A failed scroll-to-end takes it back by one, so the next asks again.
     */
    private int page = 1;
    /**
     * isLastPage is set by the first empty page and then stops every later scroll load;
     * isAppending stays false until the first scroll load and tells showAlbums and the failure
     * paths that the request was a follow-up page; isLoading gates onLoadMore.
     */
    private Boolean isLastPage = false, isAppending = false, isLoading = false;
    /**
     * Holds one of three string resources; updateEmptyView picks its error layout by comparing
     * against them, so it must be set before updateEmptyView runs with an empty list.
     */
    private String errorMessage;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already in the menu from staying next to the inflated search
        // item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }


    /**
     * Created when the fragment is constructed, so it already exists when onCreateOptionsMenu
     * attaches it.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is percent-encoded. The value is stored before SearchAlbumsFragment is
            // created.
            AppState.searchText = Uri.encode(query);
            SearchAlbumsFragment searchAlbumsFragment = new SearchAlbumsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose index equals the back stack count: with no entries yet that
            // is index 0, the first fragment in the manager's list.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            // The same search_albums string is passed here as the tag and to addToBackStack below.
            transaction.add(R.id.fragment, searchAlbumsFragment, getString(R.string.search_albums));
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView itself; only a submitted query does
            // anything here.
            return false;
        }
    };

    public AlbumListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_albums, container, false);

        // loadPage receives the clicked adapter position; the pageUrl argument is not read.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String pageUrl) {

                Intent intent = new Intent(getActivity(), SongByAlbumActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                // Every extra is read from the adapter's album at that position, and the adapter
                // is built on the albums list.
                intent.putExtra("id", albumsAdapter.getAlbum(position).getId());
                intent.putExtra("name", albumsAdapter.getAlbum(position).getAlbumName());
                intent.putExtra("pic", albumsAdapter.getAlbum(position).getAlbumImage());
                intent.putExtra("thumb", albumsAdapter.getAlbum(position).getAlbumImageThumb());
                intent.putExtra("records", albumsAdapter.getAlbum(position).getTotalRecords());
                startActivity(intent);

            }
        });

        albums = new ArrayList<Album>();

        progressBar = view.findViewById(R.id.pb_albums);
        emptyContainer = view.findViewById(R.id.fl_empty);

        recyclerView = view.findViewById(R.id.rv_albums);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Positions the adapter reports as null span the whole row
            @Override
            public int getSpanSize(int position) {
                // With two columns, a null position takes both cells, and every other item takes
                // one.
                return albumsAdapter.isNullAt(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position and an empty string go to playbackHelper, which was given the
                // PageLoader defined above.
                playbackHelper.handleItemClick(position, "");
            }
        }));


        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (isLastPage || isLoading)
                    return;

                // Set before posting, so scroll callbacks that arrive before the response return
                // early. A non-empty page or a failure clears it again.
                isLoading = true;
                // A zero delay still defers the load until the current scroll callback has
                // returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isAppending = true;
                        // For example, page 1 becomes 2, so loadAlbums requests page=2.
                        ++AlbumListFragment.this.page;
                        loadAlbums();
                    }
                }, 0);
            }
        });

        // First load: isAppending is false and page is 1, so showAlbums creates the adapter.
        loadAlbums();

        setHasOptionsMenu(true);

        return view;
    }

    private void loadAlbums() {

        if (playbackHelper.isNetworkAvailable()) {

            // The current page is appended as a query parameter, so page 3 gives ...&page=3.
            String url = "https://music.example/newapi.php?method_name=album_list&page=" + page;

            // Each result branch that runs while the fragment is added hides the bar again.
            progressBar.setVisibility(View.VISIBLE);

            ApiClient.getClient().getAlbumList(url).enqueue(new Callback<AlbumList>() {

                @Override
                public void onResponse(Call<AlbumList> call, Response<AlbumList> response) {

                    AlbumList albumList = response.body();
                    // An error status comes without a body: shown as a failed request
                    if (albumList == null) {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }

                    // An empty list marks the end of the data; if it is the very first page,
                    // albums stays empty and the no-data layout appears.
                    if (response.body().getAlbums().size() == 0) {
                        if (isAdded()) {
                            isLastPage = true;
                            errorMessage = getString(R.string.err_no_albums_found);
                            progressBar.setVisibility(View.GONE);
                            try {
                                // albumsAdapter is still null when the first page is empty; the
                                // resulting exception is caught and printed.
                                albumsAdapter.hideProgressBar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // When earlier pages have loaded, albums is non-empty and the grid
                            // stays visible.
                            updateEmptyView();
                        }

                    } else {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            albums.addAll(albumList.getAlbums());
                            showAlbums();
                            // Cleared only after the new items are shown, so the next scroll to
                            // the end can request the following page.
                            isLoading = false;
                        }
                    }

                }

                @Override
                public void onFailure(Call<AlbumList> call, Throwable t) {
                    // the fragment may already be detached when the request fails
                    if (!isAdded()) {
                        return;
                    }
                    // The toast appears for every failure, including HTTP errors routed here from
                    // onResponse.
                    Toast.makeText(getActivity(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    // After a failure the next scroll-to-end asks for the same page again, and the
                    // retry button, which calls loadAlbums directly, asks again.
                    isLoading = false;
                    // Undoes the increment from onLoadMore: a failed page 2 sets page back to 1.
                    if (isAppending) page--;
                    errorMessage = getString(R.string.err_server);
                    updateEmptyView();
                }
            });

        } else {
            // Without network no request is made; the flags and page are restored as on failure.
            isLoading = false;
            if (isAppending) page--;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    private void showAlbums() {

        // The first non-empty page creates the adapter over albums and sets it on the
        // RecyclerView. Later pages only notify the existing adapter.
        if (!isAppending) {
            albumsAdapter = new AlbumAdapter(getActivity(), albums, true);
            recyclerView.setAdapter(albumsAdapter);
            // Moves the view from the empty container to the grid once albums has items.
            updateEmptyView();
        } else {
            // The adapter already wraps albums, so a notify is enough for the appended items to
            // appear.
            albumsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With items, it shows the grid; otherwise, it rebuilds the empty container from the layout
     * matching errorMessage, sets its message and wires its retry button to loadAlbums.
     */
    public void updateEmptyView() {

        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Removing old children keeps repeated failures from stacking one error layout on
            // another.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noData = null;

            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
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
                    // Retries with the current page value, which the failure paths have already
                    // restored.
                    loadAlbums();
                }
            });

            emptyContainer.addView(noData);
        }
    }
}
