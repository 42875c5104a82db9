/*
 * Shows a three-column grid of song categories fetched page by page from the API's cat_list
 * method, filters it as the user types in the search box, and opens a category's songs on tap.
 * onCreateView resets the paging state, builds the grid, and starts loadCategories for page 1. The
 * scroll listener raises page for each further load and hides the adapter's progress item once the
 * last page is reached. Results are appended to categories and shown by showCategories, and errors
 * go to updateEmptyView. The search box does not open a new fragment; it filters categoriesAdapter
 * in place.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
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

import app.adapter.CategoriesAdapter;
import app.api.PageLoader;
import app.model.Category;
import app.model2.CatList;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByCatActivity;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    private PlaybackHelper playbackHelper;

    /**
     * Stays null until the first non-empty page arrives; the click handler, span lookup and filter
     * all read it.
     */
    private CategoriesAdapter categoriesAdapter;

    /**
     * Pages are only appended to this list; updateEmptyView uses its size to choose between grid
     * and error layout.
     */
    private ArrayList<Category> categories;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;

    private String errorMessage;
    /**
     * Set in onCreateOptionsMenu and read by onQueryTextChange to check whether the search box is
     * expanded.
     */
    private SearchView searchView;

    /**
     * isLoading stops overlapping scroll loads, page is the number sent in the URL, isLastPage is
     * set by an empty page, and isAppending marks follow-up pages.
     */
    private Boolean isLoading = false;
    private int page = 1;
    private Boolean isLastPage = false;
    private Boolean isAppending = false;

    public CategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        // loadPage receives the clicked position in categoriesAdapter, not a page number.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String type) {

                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.categories));
                // Reads id and name from the adapter at the tapped position rather than from
                // categories directly.
                intent.putExtra("id", categoriesAdapter.getCategory(position).getCid());
                intent.putExtra("name", categoriesAdapter.getCategory(position).getCategoryName());
                startActivity(intent);
            }
        });

        categories = new ArrayList<Category>();
        // onCreateView can run again on the same instance when its view is recreated, and
        // categories is replaced above, so the paging state restarts with it.
        page = 1;
        isLastPage = false;
        isAppending = false;
        isLoading = false;

        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);

        recyclerView = view.findViewById(R.id.rv_cat);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Positions the adapter reports as null span the whole row
            @Override
            public int getSpanSize(int position) {
                // With three columns, a null position fills the row, and each category takes one
                // cell.
                return categoriesAdapter.isNullAt(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);


        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tap goes to playbackHelper, which holds the PageLoader above.
                playbackHelper.handleItemClick(position, "");
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (!isLastPage) {
                    if (!isLoading) {
                        // Set before posting, so scroll events that arrive before the response
                        // skip loading.
                        isLoading = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isAppending = true;
                                // For example, page 1 becomes 2, so loadCategories asks for
                                // page=2.
                                ++CategoriesFragment.this.page;
                                loadCategories();
                            }
                        }, 0);
                    }
                } else {
                    // Once the last page is known, every scroll to the end only hides the
                    // adapter's progress item.
                    categoriesAdapter.hideProgressBar();
                }

            }
        });

        loadCategories();

        setHasOptionsMenu(true);

        return view;
    }

    private void loadCategories() {

        if (playbackHelper.isNetworkAvailable()) {

            // The page number ends the query, so page 4 gives ...&page=4.
            String url = "https://music.example/newapi.php?method_name=cat_list&page=" + page;

            progressBar.setVisibility(View.VISIBLE);
            // Hides any earlier error layout while the new request runs.
            emptyContainer.setVisibility(View.GONE);

            ApiClient.getClient().getCatList(url).enqueue(new Callback<CatList>() {

                @Override
                public void onResponse(Call<CatList> call, Response<CatList> response) {

                    CatList catList = response.body();
                    if (catList == null) {
                        // A missing body is handled as a failure; onFailure does not read its
                        // Throwable, so null is passed.
                        onFailure(call, null);
                        return;
                    }

                    if (response.body().getCategories().size() == 0) {
                        if (isAdded()) {
                            // An empty list ends paging; with nothing loaded yet, the no-data
                            // layout is shown.
                            isLastPage = true;
                            errorMessage = getString(R.string.err_no_cat_found);
                            progressBar.setVisibility(View.GONE);
                            updateEmptyView();
                        }

                    } else {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            categories.addAll(catList.getCategories());
                            showCategories();
                            // Cleared only after the items are shown, so the next scroll can
                            // request another page.
                            isLoading = false;
                        }
                    }

                }

                @Override
                public void onFailure(Call<CatList> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                    if (isAppending) {
                        // Undoes the increment from onLoadMore: a failed page 3 returns page to 2.
                        --page;
                    }
                    Toast.makeText(getActivity(), "Network Speed Slow", Toast.LENGTH_SHORT).show();

                    errorMessage = getString(R.string.err_server);
                    updateEmptyView();
                }
            });

        } else {
            // With no network, no request is made, and state is restored as on failure.
            isLoading = false;
            if (isAppending) {
                --page;
            }
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    private void showCategories() {

        // The first non-empty page creates the adapter. Later pages only notify it.
        if (!isAppending) {
            categoriesAdapter = new CategoriesAdapter(getActivity(), categories);
            recyclerView.setAdapter(categoriesAdapter);
            // Shows the grid instead of the empty container once categories has items.
            updateEmptyView();
        } else {
            // The adapter already wraps categories, so notifying it is enough for the appended
            // items to appear.
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With categories loaded, it shows the grid. Otherwise, it swaps the error layout matching
     * errorMessage into the cleared container, sets its text and makes its retry button call
     * loadCategories.
     */
    public void updateEmptyView() {

        if (categories.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noData = null;

            if (errorMessage.equals(getString(R.string.err_no_cat_found))) {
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
                    // Retries with the page value the failure paths left behind.
                    loadCategories();
                }
            });

            emptyContainer.addView(noData);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to the SearchView; filtering happens only in
            // onQueryTextChange.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering is skipped before the first page has created the adapter, and while the
            // search view is collapsed.
            if (categoriesAdapter != null) {
                if (!searchView.isIconified()) {
                    // The adapter's filter narrows the shown categories to match the typed text.
                    categoriesAdapter.getCategoryFilter().filter(newText);
                    categoriesAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

}
