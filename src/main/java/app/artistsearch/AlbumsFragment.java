/*
 * Loads the device's albums in the background the first time the fragment is shown to the user,
 * then shows them through an AlbumAdapter, or shows an inflated no-data message when there are
 * none. Control runs from setUserVisibleHint to LoadAlbumsTask, which shows the progress bar,
 * queries MediaStore only while the shared list is empty and attaches the adapter, and then to
 * updateEmptyState. A search action view filters the adapter as the text changes. A grid tap
 * passes its position to a PlaybackHelper whose callback opens SongByOfflineActivity for that
 * album.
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

import app.adapter.AlbumAdapter;
import app.api.PageLoader;
import app.model.Album;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByOfflineActivity;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Shows device albums from MediaStore in a two-column grid. The albums are read into the shared
 * AppState.deviceAlbums, which every instance reuses.
 */
public class AlbumsFragment extends Fragment {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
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
     * Filters only once the adapter exists and while the search view is expanded. Returning true
     * marks each text change as handled; returning false on submit leaves submit handling to the
     * SearchView.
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
     * The position argument is unused; each call returns a new fragment with no arguments.
     */
    public static AlbumsFragment newInstance(int position) {
        return new AlbumsFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the items from menu_search
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Lets the search item show as an icon that expands into its action view; the query
        // listener uses isIconified() to tell the two states apart.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        helper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                // The album is read from the adapter, so the adapter must already be attached when
                // a tap arrives.
                intent.putExtra("id", adapter.getAlbum(position).getAid());
                intent.putExtra("name", adapter.getAlbum(position).getAlbumName());
                // The type extra carries the localised albums string, so the receiver gets display
                // text rather than a fixed key.
                intent.putExtra("type", getString(R.string.albums));
                startActivity(intent);
            }
        });
        emptyMessage = getString(R.string.err_no_albums_found);
        progressBar = view.findViewById(R.id.pb_albums);
        emptyLayout = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_albums);
        // Two columns. setHasFixedSize tells RecyclerView that changes to the items do not change
        // the view's own size.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                helper.handleClick(position,"");
            }
        }));
        // Without this, onCreateOptionsMenu is not called for this fragment and no search view is
        // set up.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When visible for the first time, load albums asynchronously
        if (isVisibleToUser && recyclerView != null && !loaded) {
            // The recyclerView check means nothing starts if this runs before onCreateView has built
            // the views.
            new AlbumsFragment.LoadAlbumsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    class LoadAlbumsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // The MediaStore query runs only while the shared list is empty, so a later instance
            // or a repeated task reuses the albums already read.
            if (AppState.deviceAlbums.size() == 0) {
                loadAlbums();
            }
            return null;
        }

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
            // Runs on the main thread before doInBackground and hides both content views, so only
            // the spinner shows during the load.
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Runs on the background thread and appends to the shared AppState.deviceAlbums without clearing
     * it first.
     */
    private void loadAlbums() {
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        // Runs on the background thread but still reads getActivity() for the content resolver.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The numeric _ID is stored as its decimal string.
                String aid = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
                String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String albumThumbnail = "file://" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                String albumArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                AppState.deviceAlbums.add(new Album(aid, albumName, albumThumbnail, albumThumbnail, albumArtist));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Setup and attach the album adapter with loaded data
    private void setupAdapter() {
        // The adapter is built and attached once. Later calls only refresh the empty state, and
        // loaded becomes true only here.
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity(), AppState.deviceAlbums, false);
            recyclerView.setAdapter(adapter);
            loaded = true;
        }
        updateEmptyState();
    }

    public void updateEmptyState() {
        if (AppState.deviceAlbums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Old content is removed before the message is re-inflated, so repeated calls leave a
            // single message.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params on the layout's root are not applied when
            // it is added below.
            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView msgText = view.findViewById(R.id.tv_empty_msg);
            msgText.setText(emptyMessage);
            // The shared no-data layout has a retry button, which this screen hides.
            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyLayout.addView(view);
        }
    }
}
