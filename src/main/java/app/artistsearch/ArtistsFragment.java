/*
 * Loads the device's artists in the background the first time the fragment is shown to the user,
 * then shows them through a CategoryAdapter, or shows an inflated no-data message when there are
 * none. Control runs from setUserVisibleHint to LoadArtistsTask, which shows the spinner, queries
 * MediaStore only while the shared list is empty and attaches the adapter, and then to
 * updateEmptyState. A search action view filters the adapter as the text changes. A grid tap
 * passes its position to a PlaybackHelper whose callback opens SongByOfflineActivity for that
 * artist.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.api.PageLoader;
import app.model.Artist;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByOfflineActivity;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Shows device artists from MediaStore in a three-column grid. The artists are read into the
 * shared AppState.deviceArtists, which every instance reuses.
 */
public class ArtistsFragment extends Fragment {
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyLayout;
    private SearchView searchView;
    private String emptyMessage = "";
    private PlaybackHelper helper;
    /**
     * Set only after the adapter is attached, which stops setUserVisibleHint from starting further loads.
     */
    private Boolean loaded = false;

    /**
     * Filters only after the adapter exists and while the search view is expanded. A text change
     * is reported as handled; submit returns false so the SearchView handles it.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };


    /**
     * The position argument is ignored; a new fragment without arguments is returned.
     */
    public static ArtistsFragment newInstance(int position) {
        return new ArtistsFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any existing menu items so that only the search item inflated next is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The action view can collapse to an icon; isIconified() in the query listener depends on
        // this.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        helper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                // The localised artist string is sent as the type, and the id and name come from
                // the adapter at the tapped position, which needs the adapter to be attached
                // already.
                intent.putExtra("type", getString(R.string.artist));
                intent.putExtra("id", adapter.getArtistAt(position).getId());
                intent.putExtra("name", adapter.getArtistAt(position).getArtistName());
                startActivity(intent);
            }
        });
        emptyMessage = getString(R.string.err_no_artist_found);
        progressBar = view.findViewById(R.id.pb_cat);
        emptyLayout = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_cat);
        // Three columns; fixed size means item changes never resize the RecyclerView itself.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                helper.handleClick(position, "");
            }
        }));
        // Needed before onCreateOptionsMenu is called, which is where the search view and its
        // listener are created.
        setHasOptionsMenu(true);
        return view;
    }

    // On fragment becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When visible for the first time, load artists asynchronously
        if (isVisibleToUser && recyclerView != null && !loaded) {
            // The recyclerView check means nothing starts if this runs before onCreateView has built
            // the views.
            new LoadArtistsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    // Load artists asyncronously
    class LoadArtistsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // Only an empty shared list triggers the query, so artists already read by an earlier
            // instance are reused as they are.
            if (AppState.deviceArtists.size() == 0) {
                loadArtists();
            }
            return null;
        }

        // After loading, attach the adapter and hide the progress bar
        @Override
        protected void onPostExecute(String result) {
            // Views are touched only when getActivity() is non-null.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, leaving only the progress bar
            // visible.
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    // Load artists from MediaStore
    private void loadArtists() {
        // Any exception from the query or a column read is printed and swallowed. The task still
        // reaches onPostExecute, and artists added before the failure stay in the shared list.
        try {
            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
            };
            // Called on the background thread; getActivity() supplies the content resolver.
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The numeric _ID is kept as a decimal string.
                    String artistID = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                    String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    // The last two Artist arguments are the four-letter text "null", not a Java
                    // null.
                    AppState.deviceArtists.add(new Artist(artistID, artistName, "null", "null"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Setup and attach the artist adapter with loaded data
    private void setupAdapter() {
        // Runs once per fragment. Later calls skip straight to the empty-state check, and loaded
        // is set only here.
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity(), AppState.deviceArtists);
            recyclerView.setAdapter(adapter);
            loaded = true;
        }
        updateEmptyState();
    }

    public void updateEmptyState() {
        if (AppState.deviceArtists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Any earlier message is removed first, so repeated empty checks do not stack views.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is given, so the root's XML layout params are not applied when the view is
            // added.
            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView msgText = view.findViewById(R.id.tv_empty_msg);
            msgText.setText(emptyMessage);
            // The retry button that comes with the no-data layout is hidden.
            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyLayout.addView(view);
        }
    }
}
