/*
 * Searches a remote catalogue for artists that match the submitted query and shows them page by
 * page in a three-column grid. Tapping an artist opens a detail activity. onCreateView wires up
 * the grid, a scroll listener and a tap listener, then starts the first load. A submitted query
 * resets the paging state and loads again. loadArtists builds each request from the shared page
 * counter and AppState.searchText, and its callbacks pass results to showArtists or
 * updateEmptyView. The fields page, isAppending, isLoading and noResults are shared by the query
 * listener, the scroll listener and the callbacks, and they decide whether a response replaces or
 * extends the list.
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

import app.adapter.CategoryAdapter;
import app.api.PageLoader;
import app.model.Artist;
import app.model2.ArtistResponse;

import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArtistSearchFragment extends Fragment {

    /**
     * Results gathered across pages. The same instance goes to each new CategoryAdapter, and a new
     * query clears it rather than replacing it.
     */
    private ArrayList<Artist> artists;
    private CategoryAdapter artistAdapter;
    /**
     * Page number sent with each request, starting at 1. The scroll listener raises it before
     * loading, and a failed appended load lowers it again.
     */
    private int page=1;
    /**
     * Set when a response has no artists. While it is true the scroll listener asks for no more
     * pages, until a new query clears it.
     */
    private Boolean noResults = false;

    /**
     * True for loads started by scrolling and false for the first load of a query. showArtists
     * uses it to choose between a new adapter and a notify, and failures use it to undo the page
     * step.
     */
    private Boolean isAppending = false;
    /**
     * Blocks overlapping page requests from the scroll listener.
     */
    private Boolean  isLoading=false;
    private FrameLayout emptyContainer;
    private PlaybackHelper playbackHelper;
    private CircularProgressBar progressBar;
    private RecyclerView artistList;
    /**
     * Decides which error layout updateEmptyView inflates. It is compared with string resources,
     * so it has to hold one of those exact strings.
     */
    private String emptyMessage;

    public ArtistSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Requests the current page if the network is up and shows the progress bar while waiting.
     * With no network it rolls back the page step and shows the no-connection view straight away.
     */
    private void loadArtists() {

        if (playbackHelper.isNetworkAvailable()) {
        // The page and search text are concatenated into the query string. The text was already
        // percent-encoded on submit, so it is not encoded again here.
        String url="https://music-api.example/newapi.php?method_name=song_search&page="+page+"&search_text="+
                AppState.searchText+"&search_type=artist";
        Call<ArtistResponse> request = ApiClient.getApiService().getArtistSearch(url);

        progressBar.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        request.enqueue(new Callback<ArtistResponse>() {
            @Override
            public void onResponse(Call<ArtistResponse> call, Response<ArtistResponse> response) {
                ArtistResponse body = response.body();
                // An error status comes without a body: shown as a failed request
                if (body == null) {
                    onFailure(call, new Throwable("HTTP " + response.code()));
                    return;
                }
                // An empty page ends paging, because noResults stops the scroll listener. On an
                // appended page artists is still non-empty, so updateEmptyView keeps the grid
                // rather than showing the no-data view.
                if (response.body().getArtists().size() == 0) {
                    // getString and the view calls need an attached fragment, so a response that
                    // arrives after detach is ignored.
                    if (isAdded()) {
                        noResults = true;
                        emptyMessage = getString(R.string.err_no_artist_found);
                        updateEmptyView();
                        progressBar.setVisibility(View.GONE);
                    }

                } else {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        artists.addAll(body.getArtists());
                        showArtists();
                        // isLoading is released here, once a non-empty page has been added, or on
                        // a failure. That lets the scroll listener ask for the next page.
                        isLoading = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<ArtistResponse> call, Throwable t) {
                // the fragment may already be detached when the request fails
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                // The next scroll-to-end asks for the failed page again.
                isLoading = false;
                // Only scroll-triggered loads advanced the page, so only they step it back. A
                // failed first page leaves page at 1.
                if (isAppending) page--;

               // If earlier pages are already listed, updateEmptyView keeps the grid and only the
               // toast reports the error.
               emptyMessage = getString(R.string.err_server);
               updateEmptyView();
            }
        });
    }else {
            // Same rollback as onFailure, applied directly because no request was sent.
            isLoading = false;
            if (isAppending) page--;

            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    /**
     * When isAppending is false, a new CategoryAdapter is bound to the list. When it is true, the
     * existing adapter is only notified, so it must already exist.
     */
    private void showArtists() {

        if (!isAppending) {
            artistAdapter = new CategoryAdapter(getActivity(), artists);
           artistList.setAdapter(artistAdapter);
           // Called here so the first page shows the grid and hides any error view left by an
           // earlier attempt.
           updateEmptyView();
        }else{
            artistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid whenever at least one artist is listed. Otherwise it fills the empty
     * container with the error layout that matches emptyMessage.
     */
    public void updateEmptyView(){

        if (artists.size() > 0) {
           artistList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            artistList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Cleared first so that repeated calls do not stack several error layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (emptyMessage.equals(getString(R.string.err_no_artist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView emptyMessageText = view.findViewById(R.id.tv_empty_msg);
            emptyMessageText.setText(emptyMessage);
            // Retry calls loadArtists with page and the flags as they stand, without resetting
            // them.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadArtists();
                }
            });
            emptyContainer.addView(view);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are removed so that only the search menu shows while this fragment is
        // active.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);
        // Puts the search item in the action bar when there is room and lets its SearchView
        // collapse back to the icon.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView search=(SearchView) menu.findItem(R.id.menu_search).getActionView();
        search.setOnQueryTextListener(queryListener);
    }

    /**
     * Only submission starts a search. onQueryTextChange returns false, so typing is left to the
     * default behaviour.
     */
    SearchView.OnQueryTextListener queryListener=new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (playbackHelper.isNetworkAvailable()) {
                // A submitted query starts from page 1 with isAppending false, so the first
                // response builds a fresh adapter instead of appending.
                page = 1;
                isAppending = false;
                noResults = false;
                isLoading = false;
                // The query is percent-encoded because it is concatenated straight into the
                // request URL rather than passed as a parameter.
                AppState.searchText = Uri.encode(query);
                // Cleared in place and the old adapter notified, so old results disappear before
                // the new response arrives.
                artists.clear();
                if (artistAdapter != null) {
                    artistAdapter.notifyDataSetChanged();
                }
                loadArtists();
            }else{
                // With no network, the previous results and the paging state are left as they
                // were.
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View listRootView = inflater.inflate(R.layout.fragment_categories, container, false);

        // The loader starts SongByArtistActivity for the artist at the given position, passing its
        // id, name, images and record count as extras. The typename argument is not read.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String typename) {

                    Intent intent = new Intent(getActivity(), SongByArtistActivity.class);
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artists.get(position).getId());
                    intent.putExtra("name",artists.get(position).getName());
                    intent.putExtra("pic",artists.get(position).getPic());
                    intent.putExtra("thumb",artists.get(position).getThumb());
                    intent.putExtra("records", artists.get(position).getRecords());
                    startActivity(intent);

            }
        });


        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));

        // Created here, so each new view of the fragment starts with an empty list.
        artists = new ArrayList<>();

        emptyContainer = listRootView.findViewById(R.id.fl_empty);
        progressBar = listRootView.findViewById(R.id.pb_cat);

         artistList = listRootView.findViewById(R.id.rv_cat);

        // Three artists per row.
        GridLayoutManager layoutManager =new GridLayoutManager(getActivity(),3);
       artistList.setLayoutManager(layoutManager);
       artistList.setItemAnimator(new DefaultItemAnimator());
      artistList.setHasFixedSize(true);


       artistList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore (int currentPage, int totalItemsCount){
                // Triggered only when new data needs to be appended to the list
                if(!noResults) {
                    if(!isLoading) {
                        isLoading=true;
                        // Posting with a zero delay moves the load out of the scroll callback to a
                        // later pass of the message queue.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Marking this load as appending makes showArtists notify the
                                // existing adapter, so the new page is appended rather than
                                // replacing the list.
                                isAppending=true;
                                // For example, after the first page this moves page from 1 to 2
                                // before the request is built.
                                page = page + 1;
                                loadArtists();
                            }
                        }, 0);
                    }
                }
            }
        });

       artistList.addOnItemTouchListener(new ItemClickListener(getActivity(),
                new ItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // Hands the tapped position to the helper that was built with the loader
                        // above.
                        playbackHelper.openPage(position,"");
                    }
                }));

        // The first load uses whatever AppState.searchText already holds, before any query is
        // submitted here.
        loadArtists();

        // Needed so that onCreateOptionsMenu runs and the search box is added.
        setHasOptionsMenu(true);

       return  listRootView;
    }

}
