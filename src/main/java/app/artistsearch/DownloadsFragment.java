/*
 * Shows the songs that exist both in the download database and as files in the app's temp folder
 * on external storage, and plays them as an offline queue. onCreateView binds the views and starts
 * LoadDownloadsTask. That task clears the list, matches files to database rows on a background
 * thread, then builds the adapter and picks the list or the empty view on the main thread. A tap
 * reaches the PageLoader callback through PlaybackHelper. The callback copies this list into the
 * shared AppState queue when another list owns it, then starts PlayerService with the play action.
 * Search filters the adapter, and sticky Album events on the bus redraw the rows.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import app.model.Song;

import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {


    /**
     * Text for the empty view. It is filled from a string resource in onCreateView before the load
     * task is started.
     */
    private String emptyMessage = "";
    /**
     * Queue key written to AppState.queueKey when this list takes over the player; it must differ
     * from the keys used by the other song lists.
     */
    private String category = "download";
    private RecyclerView songList;
    /**
     * Stays null until the load task finishes, so the search listener and the Album handler check
     * for null first.
     */
    private OfflineSongAdapter downloadAdapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private PlaybackHelper playbackHelper;
    private SongDatabase dbHelper;
    /**
     * Songs matched to files on disk, in the order the directory listing returned them. The
     * background scan fills it, and the adapter, the empty view and the queue copy read it.
     */
    private ArrayList<Song> downloadedSongs;

    private SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the search item from this
        // resource remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The query listener is attached only here, so typing filters nothing until the menu
        // exists.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Filters only while the search view is expanded; when it is collapsed the list is left as it
     * is. A change returns true because it has been handled, while submit returns false so the
     * search view keeps its default submit handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {


        @Override
        public boolean onQueryTextChange(String query) {

            if (downloadAdapter != null) {
                if (searchView.isIconified()) {

                } else {
                    downloadAdapter.getSearchFilter().filter(query);
                    downloadAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        dbHelper = new SongDatabase(getActivity());
        // Called when a song is chosen. It sets the queue and index in AppState, then asks
        // PlayerService to play.
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int index, String tag) {

                // Marks the queue as local files, whose mp3 URLs point at paths set during the
                // scan.
                AppState.onlineQueue = false;

                // switch the player's queue to this list if another list is playing
                if (!AppState.queueKey.equals(category)) {
                    // Example: the latest list owns the queue (key "lat") and row 3 is tapped
                    // here. The shared list is replaced with the downloaded songs, the key becomes
                    // "download" and the index becomes 3. If this list already owns the queue,
                    // only the index moves.
                    AppState.songList.clear();
                    AppState.songList.addAll(downloadedSongs);
                    AppState.queueKey = category;
                    // Set only when the queue contents were swapped, not when the tap comes from
                    // the list that already owns the queue.
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = index;

                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        emptyMessage = getString(R.string.err_no_songs_found);

        downloadedSongs = new ArrayList<>();

        progressBar = root.findViewById(R.id.pb_song_by_cat);

        emptyContainer = root.findViewById(R.id.fl_empty);
        songList = root.findViewById(R.id.rv_song_by_cat);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());


        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);

        // Started after the views are bound, because its onPreExecute changes their visibility
        // right away on the main thread.
        new LoadDownloadsTask().execute();

        setHasOptionsMenu(true);

        return root;
    }

    /**
     * Runs on the background thread. For each file in the temp folder it takes the first database
     * download whose extra info occurs in the file name. It points that song's mp3 URL at the
     * file's absolute path and appends the song. Files with no match are skipped, and database
     * rows with no file never appear.
     */
    private void loadDownloadedSongs() {
        try {
            ArrayList<Song> songs = dbHelper.getDownloads();
            // The folder is external storage, then the app name, then temp. listFiles returns null
            // when the folder is missing or not a directory, and the list then stays empty.
            File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + "temp");
            File files[] = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    for (int i = 0; i < songs.size(); i++) {

                        File mp3 = new File(file.getAbsolutePath());
                        // A substring test, so extra characters around the stored value still
                        // match. The break ends the search at the first matching song for this
                        // file.
                        if (mp3.getName().contains(songs.get(i).getExtraInfo())) {
                            Song song = songs.get(i);
                            song.setMp3Url(file.getAbsolutePath());
                            downloadedSongs.add(song);
                            break;
                        }

                    }
                }


            }
        } catch (Exception e) {
            // Any exception ends the scan. Songs matched before it stay in the list, and an empty
            // list leads to the no-songs view.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter over the matched songs. A row tap passes its index to
     * playbackHelper.onSongClick with an empty tag.
     */
    private void setUpAdapter() {
        downloadAdapter = new OfflineSongAdapter(getActivity(), downloadedSongs, new PageListener() {

            @Override
            public void onPageChanged(int index) {
                playbackHelper.onSongClick(index, "");
            }

            @Override
            public void onLoaded() {

            }
        }, "downloads");

        songList.setAdapter(downloadAdapter);

        // Called last, so the list or the empty view follows the final song count.
        updateEmptyState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop. A sticky Album event posted while stopped is
        // delivered on the next register.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }


    /**
     * Runs the file scan off the main thread. onPreExecute and onPostExecute run on the main
     * thread before and after it, so all view changes happen there.
     */
    class LoadDownloadsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Clearing first keeps a rerun from appending the same songs twice. The list and the
            // empty view are both hidden while the progress bar shows.
            downloadedSongs.clear();
            emptyContainer.setVisibility(View.GONE);
            songList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            loadDownloadedSongs();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The fragment may have been detached during the scan. In that case no adapter is
            // built and the views are left alone.
            if (getActivity() != null) {
                setUpAdapter();
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * With no songs it rebuilds the empty view each time, removing the old child first. It hides
     * the retry button, since there is nothing to request again.
     */
    public void updateEmptyState() {
        if (downloadedSongs.size() > 0) {

            songList.setVisibility(View.VISIBLE);

            emptyContainer.setVisibility(View.GONE);
        } else {

            songList.setVisibility(View.GONE);

            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_err_nodata, null);

            TextView emptyMsg = view.findViewById(R.id.tv_empty_msg);
            emptyMsg.setText(emptyMessage);

            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(view);
        }
    }

    /**
     * Any sticky Album event just redraws the rows. Removing it after handling stops the same
     * event from arriving again at the next register.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album album) {

        if (downloadAdapter != null) {
            downloadAdapter.notifyDataSetChanged();
        }

        EventBus.getBus().removeStickyEvent(album);
    }
}
