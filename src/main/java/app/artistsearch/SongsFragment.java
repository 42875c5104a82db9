/*
 * Shows the device's songs in a list that the toolbar search field filters, and starts playback
 * when a row is tapped. onCreateView builds the views and a PlaybackHelper, then starts
 * LoadSongsTask. The task fills the song list off the main thread, after which setupAdapter binds
 * it and updateEmptyState shows either the rows or a message. The helper's page loader makes the
 * device songs the player's queue when another category owned it, then sends ACTION_PLAY to
 * PlayerService. Bus registration lasts from onStart to onStop.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OfflineSongAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;

import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First tab of the music library: the device songs from MediaStore. The songs are read into the
 * shared AppState.deviceSongs, which every instance reuses and which SelectSongActivity offers as
 * the local songs.
 */
public class SongsFragment extends Fragment {
    private RecyclerView recyclerView;
    private OfflineSongAdapter adapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyLayout;
    private SearchView searchView;
    /**
     * Read from resources in onCreateView before the task starts, so updateEmptyState always has
     * the text to show.
     */
    private String emptyMessage = "";
    /**
     * Created in onCreateView; the background task uses it to read songs and row taps go through
     * it.
     */
    private PlaybackHelper helper;
    /**
     * Queue key written to AppState.queueKey when this list takes over the player.
     */
    private String category = "local";

    /**
     * Filters only once the adapter exists and the search field is expanded, so text changes while
     * it is collapsed leave the list as it is; returning true marks the change as handled.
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
            // Returning false leaves the submit to SearchView's default handling.
            return false;
        }
    };

    /**
     * The position is ignored, so every call returns an identical fragment with no arguments.
     */
    public static SongsFragment newInstance(int position) {
        return new SongsFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are removed, so this tab's toolbar shows only the search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The only place searchView is set; queryListener is attached on the next line, so it
        // never runs before this assignment.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        helper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                // Device songs play from local storage.
                AppState.onlineQueue = false;
                // Example: after another list played, the first tap here copies deviceSongs into
                // songList in order and switches the key to "local". Later taps in this list skip
                // the copy and only move currentIndex.
                if (!AppState.queueKey.equals(category)) {
                    AppState.songList.clear();
                    AppState.songList.addAll(AppState.deviceSongs);
                    AppState.queueKey = category;
                    AppState.queueReplaced = true;
                }
                // Set on every tap, so the player always starts the row that was tapped.
                AppState.currentIndex = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });
        emptyMessage = getString(R.string.err_no_songs_found);
        progressBar = view.findViewById(R.id.pb_song_by_cat);
        emptyLayout = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_song_by_cat);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // This is the tab shown first, so it loads at once rather than when it becomes visible.
        new LoadSongsTask().execute();
        setHasOptionsMenu(true);
        return view;
    }

    class LoadSongsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // The query runs only while the shared list is empty.
            if (AppState.deviceSongs.size() == 0) {
                // Runs on a worker thread, so the MediaStore read never blocks the UI. A second
                // instance finds the list already filled and reuses it.
                AppState.deviceSongs.addAll(helper.readDeviceSongs(null));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached before the task finished; its views are then
            // left alone.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so while loading only the spinner is
            // visible.
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * The adapter is built once, on the shared list itself; later calls only refresh the empty
     * state. Row taps pass the position to the helper, and the adapter's onLoaded callback
     * re-checks emptiness.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new OfflineSongAdapter(getActivity(), AppState.deviceSongs, new PageListener() {
                @Override
                public void onPageChanged(int position) {
                    helper.onSongClick(position, "");
                }

                @Override
                public void onLoaded() {
                    updateEmptyState();
                }
            }, "offline");
            recyclerView.setAdapter(adapter);
        }
        updateEmptyState();
    }

    public void updateEmptyState() {
        // The check uses the full device list, not the search results, so a search with no matches
        // still shows the list.
        if (AppState.deviceSongs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // The old message view is removed first, so repeated calls do not stack copies.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView msgText = view.findViewById(R.id.tv_empty_msg);
            msgText.setText(emptyMessage);
            // The retry button is hidden for device songs.
            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyLayout.addView(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the bus holds the fragment only while it is
        // started. A sticky event posted while it was stopped is delivered on registering.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * The player posts this sticky event when the playing song or its state changes, so the row
     * with the equalizer is redrawn; it is removed once handled.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getBus().removeStickyEvent(album);
    }
}
