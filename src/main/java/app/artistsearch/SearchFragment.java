/*
 * Runs a single search for AppState.searchText and splits the response into songs, artists and
 * albums, each in its own horizontal list with a count. onCreateView wires the three lists and tap
 * handlers that open artist or album screens through PlaybackHelper. It also makes the section
 * labels push the song, artist or album search fragments onto the back stack, then calls
 * loadResults. A successful response fills the lists, rebuilds all adapters in setupAdapters and
 * calls updateViewState, which hides empty sections or shows an error view when all three are
 * empty. Submitting a query clears the lists and repeats the load.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumHomeAdapter;
import app.adapter.ArtistAdapter;
import app.adapter.RecentSongsAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.Album;
import app.model.Artist;
import app.model.Song;
import app.model2.SongSearchResponse;

import com.obmetra.santali.MainActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.santali.SongByCatActivity;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Search screen that loads one page of mixed results (songs, artists, albums) for the query held
 * in AppState.searchText, showing each section only when it has items and an error view when all
 * three are empty.
 */
public class SearchFragment extends Fragment {
    private RecyclerView artistsRecycler;
    private RecyclerView albumsRecycler;
    private RecyclerView songsRecycler;
    private LinearLayout artistsContainer;
    private LinearLayout albumsContainer;
    private LinearLayout songsContainer;
    /**
     * Parent of the three sections; hidden while the error view is shown.
     */
    private LinearLayout searchContainer;
    /**
     * Count views show the list size in parentheses.
     */
    private TextView artistsCount;
    private TextView artistsLabel;
    private TextView albumsCount;
    private TextView albumsLabel;
    private TextView songsCount;
    /**
     * Tapping this label opens SearchSongsFragment.
     */
    private TextView songsAllLabel;
    /**
     * Filled from one response. A submitted query clears these lists, but a retry appends to
     * whatever they hold.
     */
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Song> songs;
    private ArtistAdapter artistsAdapter;
    private AlbumHomeAdapter albumsAdapter;
    private RecentSongsAdapter songsAdapter;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private SearchView searchView;
    /**
     * Set before updateViewState runs; it selects which error layout to inflate.
     */
    private String errorMessage;

    private PlaybackHelper playbackHelper;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the menu first, so inflating the search menu does not duplicate items already
        // present.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // show if room, as a collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Kept as a field; submitted queries reach searchListener.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_search, container, false);
        playbackHelper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String typename) {
                // The default target is SongByCatActivity. An artist typename switches to
                // SongByArtistActivity, an albums typename switches to SongByAlbumActivity, and
                // any other typename starts SongByCatActivity with no extras.
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                if (typename.equals(getString(R.string.artist))) {
                    intent.setClass(getActivity(), SongByArtistActivity.class).putExtra("type", getString(R.string.artist));
                    // position indexes the artists list, which is the list the artist adapter is
                    // built on, so it matches the tapped row.
                    intent.putExtra("id", artists.get(position).getId());
                    intent.putExtra("name", artists.get(position).getArtistName());
                } else if (typename.equals(getString(R.string.albums))) {
                    intent.setClass(getActivity(), SongByAlbumActivity.class).putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getAid());
                    intent.putExtra("name", albums.get(position).getAlbumName());
                }
               startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();

        emptyContainer = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.pb_search);

        artistsRecycler = root.findViewById(R.id.rv_search_artist);
        // All three lists scroll horizontally as a single row inside their section.
        artistsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        artistsRecycler.setItemAnimator(new DefaultItemAnimator());
        artistsRecycler.setHasFixedSize(true);

        albumsRecycler = root.findViewById(R.id.rv_search_albums);
        albumsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        songsRecycler = root.findViewById(R.id.rv_search_songs);
        songsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        searchContainer = root.findViewById(R.id.ll_search);
        songsContainer = root.findViewById(R.id.ll_search_song);
        artistsContainer = root.findViewById(R.id.ll_search_artist);
        albumsContainer = root.findViewById(R.id.ll_search_albums);

        artistsCount = root.findViewById(R.id.tv_search_artist_tot);
        albumsCount = root.findViewById(R.id.tv_search_albums_tot);
        songsCount = root.findViewById(R.id.tv_search_songs_tot);

        artistsLabel = root.findViewById(R.id.tv_search_artist);
        songsAllLabel = root.findViewById(R.id.tv_search_songs_all);
        albumsLabel = root.findViewById(R.id.tv_search_albums);

        artistsRecycler.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The loader compares this type name with the same string resource to choose the
                // artist screen.
                playbackHelper.openItem(position, getString(R.string.artist));
            }
        }));

        albumsRecycler.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackHelper.openItem(position, getString(R.string.albums));
            }
        }));

        songsAllLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchSongsFragment searchSongsFragment = new SearchSongsFragment();

                // Adds the new fragment into R.id.fragment and hides the current one instead of
                // replacing it, so this screen keeps its views and reappears on back.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Picks the fragment to hide by using the back-stack count as an index into the
                // manager's fragment list; with one back-stack entry, index 1 is hidden.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, searchSongsFragment, getString(R.string.search_songs));
                // The back-stack name equals the tag given in add.
                transaction.addToBackStack(getString(R.string.search_songs));
                transaction.commit();
            }
        });

        artistsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistSearchFragment artistSearchFragment = new ArtistSearchFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Same hide-and-add pattern as for songs, opening the artist-only search.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, artistSearchFragment, getString(R.string.search_artist));
                transaction.addToBackStack(getString(R.string.search_artist));
                transaction.commit();
            }
        });

        albumsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SearchAlbumsFragment, which reads the same AppState.searchText and pages
                // through album results.
                SearchAlbumsFragment searchAlbumsFragment = new SearchAlbumsFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, searchAlbumsFragment, getString(R.string.search_albums));
                transaction.addToBackStack(getString(R.string.search_albums));
                transaction.commit();
            }
        });

        // initial load
        loadResults();

        // set has options menu
        setHasOptionsMenu(true);

        return root;
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (playbackHelper.isOnline()) {
                // The query is percent-encoded because loadResults concatenates this value straight
                // into the query string.
                AppState.searchText = Uri.encode(query);

                // Cleared because onResponse appends; without this, new results would follow the
                // old ones.
                songs.clear();
                artists.clear();
                albums.clear();

                // Adapters exist only after a first successful response, hence the null checks.
                if (songsAdapter != null)
                    songsAdapter.notifyDataSetChanged();
                if (artistsAdapter != null)
                    artistsAdapter.notifyDataSetChanged();
                if (albumsAdapter != null)
                    albumsAdapter.notifyDataSetChanged();

                loadResults();
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            // Returning true marks the submit as handled by this listener.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false means typing triggers no search; only a submit does.
            return false;
        }
    };

    /**
     * Fetches page 1 of the mixed search and appends the results, so callers clear the lists first
     * when the query changes.
     */
    private void loadResults() {
        if (playbackHelper.isOnline()) {
            // No search_type is sent, and the response carries all three result kinds; only the
            // first page is requested here.
            String url = "https://api.songsearch.example/newapi.php?method_name=song_search&page=1&search_text=" + AppState.searchText;
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            ApiClient.getInstance().searchSongs(url).enqueue(new Callback<SongSearchResponse>() {
                @Override
                public void onResponse(Call<SongSearchResponse> call, Response<SongSearchResponse> response) {
                    // isAdded() guards against the view having gone away while the request was in
                    // flight; the UI fields below belong to that view.
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        SongSearchResponse res = response.body();
                        // An error status comes without a body: shown as a failed request
                        if (res == null) {
                            onFailure(call, new Throwable("HTTP " + response.code()));
                            return;
                        }
                        // Set before the lists are filled, so if all three come back empty,
                        // updateViewState shows the no-data layout.
                        errorMessage = getString(R.string.err_no_data_found);
                        songs.addAll(res.getOnlineMp3().getSearchSongs());
                        artists.addAll(res.getOnlineMp3().getSearchArtist());
                        albums.addAll(res.getOnlineMp3().getSearchAlbum());

                        // Counts show the whole list size; 12 albums gives "(12)".
                        albumsCount.setText("(" + albums.size() + ")");
                        artistsCount.setText("(" + artists.size() + ")");
                        songsCount.setText("(" + songs.size() + ")");
                        setupAdapters();
                    }
                }

                @Override
                public void onFailure(Call<SongSearchResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    // Lists keep their contents, so the error view appears only if all three are
                    // already empty.
                    progressBar.setVisibility(View.GONE);
                    errorMessage = getString(R.string.err_server);
                    updateViewState();
                }
            });
        } else {
            // Offline: no request is sent and the internet error is shown if nothing is loaded.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateViewState();
        }
    }

    /**
     * Builds all three adapters afresh on every response rather than notifying old ones, then
     * refreshes section visibility.
     */
    private void setupAdapters() {
        songsAdapter = new RecentSongsAdapter(getActivity(), songs, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                // When the song adapter reports a position, the shared queue is replaced with this
                // result list and PlayerService is started; tapping the third song sets
                // currentIndex to 2.
                AppState.onlineQueue = true;
                AppState.songList.clear();
                // songList is cleared and refilled in place, so every reference to the AppState
                // list sees the new contents.
                AppState.songList.addAll(songs);
                AppState.queueReplaced = true;
                AppState.currentIndex = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }

            @Override
            public void onLoaded() {

            }
        });
        // Attached before updateViewState so visible sections already have data.
        songsRecycler.setAdapter(songsAdapter);

        artistsAdapter = new ArtistAdapter(artists);
        artistsRecycler.setAdapter(artistsAdapter);

        albumsAdapter = new AlbumHomeAdapter(albums);
        albumsRecycler.setAdapter(albumsAdapter);

        updateViewState();
    }

    public void updateViewState() {
        // A section count of zero for all three is the only case that shows the error view.
        if (songs.size() <= 0 && albums.size() <= 0 && artists.size() <= 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            // The error layout is chosen by comparing errorMessage with three string resources.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_data_found))) {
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
                    // Retry sends the same page-1 request without clearing; the lists are all
                    // empty here, so nothing is duplicated.
                    loadResults();
                }
            });
            emptyContainer.addView(emptyView);
        } else {
            // Each section is shown only when its own list has items.
            searchContainer.setVisibility(View.VISIBLE);
            if (songs.size() > 0)
                songsContainer.setVisibility(View.VISIBLE);
            else
                songsContainer.setVisibility(View.GONE);
            if (artists.size() > 0)
                artistsContainer.setVisibility(View.VISIBLE);
            else
                artistsContainer.setVisibility(View.GONE);
            if (albums.size() > 0)
                albumsContainer.setVisibility(View.VISIBLE);
            else
                albumsContainer.setVisibility(View.GONE);
        }
    }
}
