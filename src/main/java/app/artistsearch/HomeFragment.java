/*
 * Builds the home screen of a music app and routes every tap on it. onCreateView creates a
 * PlaybackHelper whose callback handles all taps, allocates the section lists, binds views, loads
 * three banner ads and calls loadHomeData, which fetches the home feed with Retrofit. On success
 * it appends to the lists, toggles section visibility and attaches one adapter per section. A song
 * tap rebuilds the shared queue in AppState only when the source section changes, then starts
 * PlayerService. An artist, album, playlist or banner tap opens a detail activity, and shortcut
 * buttons push other fragments over this one. mainActivity is set in onAttach, which must run
 * before onCreateView because the callback, database and adapters all use it.
 */
package app.artistsearch;

import android.app.Activity;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumHomeAdapter;
import app.adapter.ArtistAdapter;
import app.adapter.BannerAdapter;
import app.adapter.HomePlaylistAdapter;
import app.adapter.RecentSongsAdapter;
import app.api.PageListener;
import app.model.Album;
import app.model.Artist;
import app.model.Banner;
import app.model.Playlist;
import app.model.Song;
import app.model.home.HomeResponse;

import androidx.core.view.MenuItemCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.obmetra.santali.LoginActivity;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.OfflineMusicActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.santali.SongByCatActivity;
import com.obmetra.santali.SongByPlaylistActivity;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ItemClickListener;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The section lists, adapters and views live on this fragment, while the playback queue, the
 * current index and the search text live in static AppState fields that other screens also read.
 */
public class HomeFragment extends Fragment {
    /**
     * Created with the fragment but only attached to the SearchView in onCreateOptionsMenu, so it
     * does nothing until the options menu is built.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false lets the SearchView handle typing itself, so nothing is filtered or
            // requested until the query is submitted.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is percent-encoded, so "old song" is stored as "old%20song" and "r&b" as
            // "r%26b".
            AppState.searchText = Uri.encode(query);
            SearchFragment fragment = new SearchFragment();
            // This is the manager that hosts this fragment, the same one the home tag is looked up
            // in and the search fragment is added to.
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // requireNonNull throws NullPointerException when no fragment carries the home tag, so
            // the home fragment must have been added under getString(R.string.home).
            transaction.hide(Objects.requireNonNull(manager.findFragmentByTag(getString(R.string.home))));
            // The search fragment is added next to the hidden home fragment rather than replacing
            // it, so the home views, lists and adapters stay alive underneath.
            transaction.add(R.id.fragment, fragment, getString(R.string.search));
            // Popping this back-stack entry reverses the transaction: the search fragment is
            // removed and the home fragment is shown again.
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();
            // Returning true marks the submit as handled, so the SearchView does not run its
            // default action.
            return true;
        }
    };
    //ADS
    public AdView bannerAd1, bannerAd2, bannerAd3;
    /**
     * Shown while the home request is in flight. It is hidden on success, on failure and when
     * offline.
     */
    private CircularProgressBar progressBar;
    /**
     * Holds the inflated no-connection layout with its retry button. It is visible only after a
     * failed or skipped load.
     */
    private FrameLayout emptyContainer;
    private BannerAdapter bannerAdapter;
    private ArtistAdapter artistAdapter;
    /**
     * The four song adapters share one class and one list shape. They differ only in the list they
     * wrap and the type string their listener passes to playbackHelper.
     */
    private RecentSongsAdapter trendingSongAdapter, recentSongAdapter, latestSongAdapter, djSongAdapter;
    private AlbumHomeAdapter albumAdapter;
    private HomePlaylistAdapter playlistAdapter;
    //Arrays
    private ArrayList<Banner> banners;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Song> trendingSongs, recentSongs, latestSongs, djSongs;
    private ArrayList<Playlist> playlists;
    //Layouts
    private LinearLayout homeSection, trendingSection, artistSection, albumSection, recentSection, shortcutSection,
            playlistSection, bannerSection;
    private TextView artistAllLabel, songsAllLabel, albumsAllLabel, latestAllLabel, djAllLabel;
    private RecyclerView bannerRecycler, artistRecycler, albumRecycler, songsRecycler, recentRecycler, playlistRecycler, latestRecycler, djRecycler;
    private LinearLayout recentAllButton, localAllButton, favouriteAllButton, downloadAllButton, sleepTimerButton;
    private LinearLayout bannerContainer1, bannerContainer2, bannerContainer3;//Ad Container
    /**
     * Holds the queue key of the last song section tapped. It is copied into AppState.queueKey
     * whenever the queue is rebuilt.
     */
    private String playbackSource = "";
    /**
     * Set in onAttach by casting the host activity, so the cast throws ClassCastException if this
     * fragment is hosted by any other activity.
     */
    public MainActivity mainActivity;
    /**
     * Set to the server-error text on failure and to the no-artist text after a successful load.
     */
    public String emptyMessage;

    /**
     * This overload takes an Activity, and the cast below ties the fragment to MainActivity for
     * playSong, startService, startSleepTimer and the action bar.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Fetches the home feed and fills every section. The lists are appended to and never cleared,
     * so each successful call adds to whatever they already hold. The retry button calls this
     * method again, and it can only be reached once emptyContainer is visible.
     */
    private void loadHomeData() {
        // When offline, no request is made and the else branch shows the retry view at once.
        if (playbackHelper.isOnline()) {
            emptyContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // enqueue runs the request off the main thread, and Retrofit on Android delivers both
            // callbacks on the main thread, so they may touch views directly.
            ApiClient.getService().request("https://music.example/newapi.php?method_name=home&page=0").enqueue(new Callback<HomeResponse>() {
                @Override
                public void onResponse(Call<HomeResponse> call, Response<HomeResponse> response) {
                    // A missing body, as for a non-2xx response, is treated as a failure:
                    // onFailure gets a null throwable, which it never reads.
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    // The response can arrive after the fragment is detached. Without this guard,
                    // getString and getResources would throw IllegalStateException.
                    if (isAdded()) {
                        HomeResponse homeResponse = response.body();
                        // ArrayList.addAll throws NullPointerException if any of these getters
                        // returns null, so the response must carry every section, even when a
                        // section is empty.
                        playlists.addAll(homeResponse.getHome().getPlaylist());
                        banners.addAll(homeResponse.getHome().getHomeBanner());
                        albums.addAll(homeResponse.getHome().getLatestAlbum());
                        artists.addAll(homeResponse.getHome().getLatestArtist());
                        trendingSongs.addAll(homeResponse.getHome().getTrendingSongs());
                        latestSongs.addAll(homeResponse.getHome().getLatest());
                        djSongs.addAll(homeResponse.getHome().getDjSongs());
                        // Recent songs come from the local SongDatabase, not from the response,
                        // but they are loaded only when the network call succeeds.
                        recentSongs.addAll(songRepository.getSongsForHome(true, "15"));
                        // Autoplay starts only when the shared queue is empty and trending is
                        // non-empty. For example, with an empty queue and five trending songs, all
                        // five are queued and the first plays with source "home".
                        // AppState.queueKey is left unchanged here.
                        if (AppState.songList.size() == 0) {
                            if (homeResponse.getHome().getTrendingSongs().size() > 0) {
                                AppState.songList.addAll(homeResponse.getHome().getTrendingSongs());
                                mainActivity.playSong(AppState.songList.get(0), "home");
                            }
                        }
                        // Runs after the lists are filled, because visibility is decided from
                        // their sizes.
                        updateSectionVisibility();
                        //Banners
                        bannerAdapter = new BannerAdapter(banners);
                        bannerRecycler.setAdapter(bannerAdapter);

                        //Artist
                        artistAdapter = new ArtistAdapter(artists);
                        artistRecycler.setAdapter(artistAdapter);

                        //Trending Songs
                        trendingSongAdapter = new RecentSongsAdapter(mainActivity, trendingSongs, new PageListener() {
                            // position is the tapped index within trendingSongs. It is forwarded
                            // with the songs type string, and the callback in onCreateView matches
                            // that string to pick the trending branch.
                            @Override
                            public void onPageChanged(int position) {
                                // Streaming needs a network, so an offline tap only shows a toast
                                // and leaves the queue untouched.
                                if (playbackHelper.isOnline()) {
                                    playbackHelper.playSongAt(position, getString(R.string.songs));
                                } else {
                                    Toast.makeText(mainActivity, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoaded() {

                            }
                        });
                        songsRecycler.setAdapter(trendingSongAdapter);

                        //latest Songs
                        latestSongAdapter = new RecentSongsAdapter(mainActivity, latestSongs, new PageListener() {
                            @Override
                            public void onPageChanged(int position) {
                                if (playbackHelper.isOnline()) {
                                    // The latest type string selects the branch that queues
                                    // latestSongs under the key "latest".
                                    playbackHelper.playSongAt(position, getString(R.string.latest));
                                } else {
                                    Toast.makeText(mainActivity, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoaded() {

                            }
                        });
                        latestRecycler.setAdapter(latestSongAdapter);

                        //DJ Songs
                        djSongAdapter = new RecentSongsAdapter(mainActivity, djSongs, new PageListener() {
                            @Override
                            public void onPageChanged(int position) {
                                if (playbackHelper.isOnline()) {
                                    // The dj_santali type string selects the branch that queues
                                    // djSongs under the key "Rimix".
                                    playbackHelper.playSongAt(position, getString(R.string.dj_santali));
                                } else {
                                    Toast.makeText(mainActivity, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoaded() {

                            }
                        });
                        djRecycler.setAdapter(djSongAdapter);

                        //Recent Songs
                        recentSongAdapter = new RecentSongsAdapter(mainActivity, recentSongs, new PageListener() {
                            @Override
                            public void onPageChanged(int position) {
                                if (playbackHelper.isOnline()) {
                                    // The recent type string selects the branch that queues
                                    // recentSongs under the key "recent", although recentSection
                                    // itself is kept hidden.
                                    playbackHelper.playSongAt(position, getString(R.string.recent));
                                } else {
                                    Toast.makeText(mainActivity, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoaded() {

                            }
                        });
                        recentRecycler.setAdapter(recentSongAdapter);

                        //Albums
                        albumAdapter = new AlbumHomeAdapter(albums);
                        albumRecycler.setAdapter(albumAdapter);

                        //Playlist
                        playlistAdapter = new HomePlaylistAdapter(playlists);
                        playlistRecycler.setAdapter(playlistAdapter);

                        // The whole home container is revealed only after every adapter is
                        // attached, so no section shows up half-filled.
                        homeSection.setVisibility(View.VISIBLE);
                        // mainActivity is set in onAttach, and isAdded is checked again before
                        // getString, which needs an attached fragment.
                        if (mainActivity != null && isAdded()) {
                            emptyMessage = getString(R.string.err_no_artist_found);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<HomeResponse> call, Throwable throwable) {
                    // After detachment there are no views or resources left to update, so the
                    // failure is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // On failure a toast, the message and the retry view are set. The lists and
                    // sections stay as they were.
                    progressBar.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    emptyMessage = getString(R.string.err_server);
                }
            });
        } else {
            // Offline branch: the retry view is shown and the spinner hidden without starting any
            // request.
            getString(R.string.err_internet_not_conn);
            emptyContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a section only when its list is non-empty. For example, no playlists and three artists
     * gives playlistSection GONE and artistSection VISIBLE. The recent section is always hidden
     * and the shortcut row always shown. The latest and DJ sections are not changed here.
     */
    private void updateSectionVisibility() {
        recentSection.setVisibility(View.GONE);
        if (playlists.size() == 0) {
            playlistSection.setVisibility(View.GONE);
        } else {
            playlistSection.setVisibility(View.VISIBLE);
        }
        if (trendingSongs.size() == 0) {
            trendingSection.setVisibility(View.GONE);
        } else {
            trendingSection.setVisibility(View.VISIBLE);
        }
        if (artists.size() == 0) {
            artistSection.setVisibility(View.GONE);
        } else {
            artistSection.setVisibility(View.VISIBLE);
        }
        if (banners.size() == 0) {
            bannerSection.setVisibility(View.GONE);
        } else {
            bannerSection.setVisibility(View.VISIBLE);
        }
        if (albums.size() == 0) {
            albumSection.setVisibility(View.GONE);
        } else {
            albumSection.setVisibility(View.VISIBLE);
        }
        shortcutSection.setVisibility(View.VISIBLE);
    }

    /**
     * Opened in onCreateView and read once per successful load, in onResponse, for the recent
     * songs.
     */
    private SongDatabase songRepository;
    /**
     * Created in onCreateView before the adapters, because every adapter listener and touch
     * listener calls playSongAt on it.
     */
    private PlaybackHelper playbackHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Without this, onCreateOptionsMenu is never called and the search item never appears.
        setHasOptionsMenu(true);//Indicate that fragment need to deal with Menu
        // All taps arrive here as a position plus a type. The type is a localized resource string,
        // so every caller must pass the same getString(R.string...) value that is compared below.
        playbackHelper = new PlaybackHelper(mainActivity, (position, type) -> {
            // Branches compare against localized strings, so a caller passing a literal or a
            // different resource falls through every branch, and the tap is silently ignored.
            if (type.equals(getString(R.string.songs))) {
                AppState.onlineQueue = true;
                playbackSource = "trend";
                // AppState.queueKey holds the tag of the section that filled the queue. The queue
                // is rebuilt only when the source changes. Tapping another song in the same
                // section only moves the index.
                if (!AppState.queueKey.equals("trend")) {
                    // Example: with queueKey "recent", tapping trending item 3 clears the queue,
                    // loads trendingSongs, sets the key to "trend" and the index to 3. A later tap
                    // on trending item 5 only sets the index to 5.
                    AppState.songList.clear();
                    AppState.songList.addAll(trendingSongs);
                    AppState.queueKey = playbackSource;
                    // Set whenever the queue contents change, alongside the new key.
                    AppState.queueReplaced = true;
                }
                // The index is set on every tap, after any rebuild, so it always refers to the
                // queue as it stands when the service is started.
                AppState.currentIndex = position;
                // Uses an explicit intent with an action string, so PlayerService starts if needed
                // and receives ACTION_PLAY with the queue and index already in AppState.
                Intent serviceIntent = new Intent(mainActivity, PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                mainActivity.startService(serviceIntent);
            } else if (type.equals(getString(R.string.recent))) {
                playbackSource = "recent";
                AppState.onlineQueue = true;
                if (!AppState.queueKey.equals("recent")) {
                    AppState.songList.clear();
                    AppState.songList.addAll(recentSongs);
                    AppState.queueKey = playbackSource;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent serviceIntent = new Intent(mainActivity, PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                mainActivity.startService(serviceIntent);
            } else if (type.equals(getString(R.string.latest))) {
                playbackSource = "latest";
                AppState.onlineQueue = true;
                if (!AppState.queueKey.equals("latest")) {
                    AppState.songList.clear();
                    AppState.songList.addAll(latestSongs);
                    AppState.queueKey = playbackSource;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent serviceIntent = new Intent(mainActivity, PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                mainActivity.startService(serviceIntent);
            } else if (type.equals(getString(R.string.dj_santali))) {
                // The DJ section's queue key is the literal "Rimix", and the check two lines below
                // must use the same spelling.
                playbackSource = "Rimix";
                AppState.onlineQueue = true;
                if (!AppState.queueKey.equals("Rimix")) {
                    AppState.songList.clear();
                    AppState.songList.addAll(djSongs);
                    AppState.queueKey = playbackSource;
                    AppState.queueReplaced = true;
                }
                AppState.currentIndex = position;
                Intent serviceIntent = new Intent(mainActivity, PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                mainActivity.startService(serviceIntent);
            } else if (type.equals(getString(R.string.artist))) {
                // position indexes the artists list directly, so the adapter must show artists in
                // list order. A position past the end throws IndexOutOfBoundsException.
                Intent artistIntent = new Intent(mainActivity, SongByArtistActivity.class);
                artistIntent.putExtra("type", getString(R.string.artist));
                artistIntent.putExtra("id", artists.get(position).getId());
                artistIntent.putExtra("name", artists.get(position).getArtistName());
                artistIntent.putExtra("pic", artists.get(position).getArtistImage());
                artistIntent.putExtra("thumb", artists.get(position).getArtistImageThumb());
                artistIntent.putExtra("records", artists.get(position).getTotalRecords());
                startActivity(artistIntent);
            } else if (type.equals(getString(R.string.albums))) {
                // Album taps pass the album's aid as the id extra, with the name, images and
                // record count read from the same list index.
                Intent albumIntent = new Intent(mainActivity, SongByAlbumActivity.class);
                albumIntent.putExtra("type", getString(R.string.albums));
                albumIntent.putExtra("id", albums.get(position).getAid());
                albumIntent.putExtra("name", albums.get(position).getAlbumName());
                albumIntent.putExtra("pic", albums.get(position).getAlbumImage());
                albumIntent.putExtra("thumb", albums.get(position).getAlbumImageThumb());
                albumIntent.putExtra("records", albums.get(position).getTotalRecords());
                startActivity(albumIntent);
            } else if (type.equals(getString(R.string.playlist))) {
                // Playlist taps pass the playlist's pid as the id extra and open the playlist
                // detail activity.
                Intent playlistIntent = new Intent(mainActivity, SongByPlaylistActivity.class);
                playlistIntent.putExtra("type", getString(R.string.playlist));
                playlistIntent.putExtra("id", playlists.get(position).getPid());
                playlistIntent.putExtra("name", playlists.get(position).getPlaylistName());
                playlistIntent.putExtra("pic", playlists.get(position).getPlaylistImage());
                playlistIntent.putExtra("thumb", playlists.get(position).getPlaylistImageThumb());
                playlistIntent.putExtra("records", playlists.get(position).getTotalRecords());
                startActivity(playlistIntent);
            } else if (type.equals(getString(R.string.banner))) {
                // Banner taps open the category activity with the banner's id, title and song
                // list, and they carry no images or record count.
                Intent bannerIntent = new Intent(mainActivity, SongByCatActivity.class);
                bannerIntent.putExtra("type", getString(R.string.banner));
                bannerIntent.putExtra("id", banners.get(position).getBid());
                bannerIntent.putExtra("name", banners.get(position).getBannerTitle());
                bannerIntent.putExtra("songs", banners.get(position).getSongsList());
                startActivity(bannerIntent);
            }
        });
        //Data
        songRepository = new SongDatabase(mainActivity);
        // The lists are created once per view before loadHomeData runs. The adapters wrap these
        // same instances, and the tap callback reads them by position.
        recentSongs = new ArrayList<>();
        artists = new ArrayList<>();
        banners = new ArrayList<>();
        albums = new ArrayList<>();
        trendingSongs = new ArrayList<>();
        playlists = new ArrayList<>();
        latestSongs = new ArrayList<>();
        djSongs = new ArrayList<>();
        //Bind Layouts
        progressBar = root.findViewById(R.id.pb_home);
        // The error layout is inflated with a null parent, so it is added to emptyContainer with
        // that container's default layout params.
        emptyContainer = root.findViewById(R.id.fl_empty);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View notFoundView = layoutInflater.inflate(R.layout.layout_err_internet, null);
        emptyContainer.addView(notFoundView);
        notFoundView.findViewById(R.id.btn_empty_try).setOnClickListener(view -> {
            //Retry and fetch data again
            loadHomeData();
        });
        // Every home row is a horizontal list. setHasFixedSize tells RecyclerView that content
        // changes will not alter the view's own size.
        bannerRecycler = root.findViewById(R.id.viewPager_items);
        bannerRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        bannerRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        bannerRecycler.setHasFixedSize(true);
        artistRecycler = root.findViewById(R.id.rv_home_artist);
        artistRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        artistRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        artistRecycler.setHasFixedSize(true);
        albumRecycler = root.findViewById(R.id.rv_home_albums);
        albumRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        albumRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        albumRecycler.setHasFixedSize(true);
        songsRecycler = root.findViewById(R.id.rv_home_songs);
        songsRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        songsRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);
        recentRecycler = root.findViewById(R.id.rv_home_recent);
        recentRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        recentRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recentRecycler.setHasFixedSize(true);
        playlistRecycler = root.findViewById(R.id.rv_home_playlist);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        playlistRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        playlistRecycler.setHasFixedSize(true);
        latestRecycler = root.findViewById(R.id.rv_latest_songs);
        latestRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        latestRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        latestRecycler.setHasFixedSize(true);
        djRecycler = root.findViewById(R.id.rv_dj_songs);
        djRecycler.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        djRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        djRecycler.setHasFixedSize(true);
        //Bind Section
        homeSection = root.findViewById(R.id.ll_home);
        // These sections are toggled by updateSectionVisibility, except the latest and DJ rows,
        // which keep their layout defaults.
        trendingSection = root.findViewById(R.id.ll_trending);
        artistSection = root.findViewById(R.id.ll_artist);
        albumSection = root.findViewById(R.id.ll_albums);
        recentSection = root.findViewById(R.id.ll_recent);
        shortcutSection = root.findViewById(R.id.ll_shortcut);
        playlistSection = root.findViewById(R.id.ll_playlist);
        bannerSection = root.findViewById(R.id.ll_banner);
        artistAllLabel = root.findViewById(R.id.tv_home_artist_all);
        songsAllLabel = root.findViewById(R.id.tv_home_songs_all);
        albumsAllLabel = root.findViewById(R.id.tv_home_albums_all);
        latestAllLabel = root.findViewById(R.id.tv_latest_songs_all);
        djAllLabel = root.findViewById(R.id.tv_dj_songs_all);
        recentAllButton = root.findViewById(R.id.recent_all);
        localAllButton = root.findViewById(R.id.local_all);
        favouriteAllButton = root.findViewById(R.id.favourite_all);
        downloadAllButton = root.findViewById(R.id.download_all);
        sleepTimerButton = root.findViewById(R.id.sleep_timer);
        //Ad Setup
        bannerContainer1 = root.findViewById(R.id.banner_container1);
        bannerContainer2 = root.findViewById(R.id.banner_container2);
        bannerContainer3 = root.findViewById(R.id.banner_container3);
        // Each of the three banner ads uses the ad unit stored in AppState and a 50 dp height. It
        // is added to its container before loadAd starts the request.
        bannerAd1 = new AdView(getActivity(), AppState.bannerAdUnit, AdSize.BANNER_HEIGHT_50);
        bannerContainer1.addView(bannerAd1);
        bannerAd1.loadAd();

        bannerAd2 = new AdView(getActivity(), AppState.bannerAdUnit, AdSize.BANNER_HEIGHT_50);
        bannerContainer2.addView(bannerAd2);
        bannerAd2.loadAd();

        bannerAd3 = new AdView(getActivity(), AppState.bannerAdUnit, AdSize.BANNER_HEIGHT_50);
        bannerContainer3.addView(bannerAd3);
        bannerAd3.loadAd();

        // Must follow the view binding and list creation above, since it sets emptyContainer and
        // progressBar at once and its callback uses the recyclers and lists.
        loadHomeData();
        // These four rows do not play songs. Their taps go through playSongAt with a type string
        // that the callback maps to a detail activity.
        artistRecycler.addOnItemTouchListener(new ItemClickListener(mainActivity, (view, position) -> {
            playbackHelper.playSongAt(position, getString(R.string.artist));
        }));
        albumRecycler.addOnItemTouchListener(new ItemClickListener(mainActivity, (view, position) -> {
            playbackHelper.playSongAt(position, getString(R.string.albums));
        }));

        playlistRecycler.addOnItemTouchListener(new ItemClickListener(mainActivity, (view, position) -> {
            playbackHelper.playSongAt(position, getString(R.string.playlist));
        }));
        bannerRecycler.addOnItemTouchListener(new ItemClickListener(mainActivity, (view, position) -> {
            playbackHelper.playSongAt(position, getString(R.string.banner));
        }));
        artistAllLabel.setOnClickListener(view -> {
            ArtistListFragment fragment = new ArtistListFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose index in getFragments equals the back-stack count. With an
            // empty back stack, that is index 0. The same lookup is used by every shortcut below.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.artist));
            transaction.addToBackStack(getString(R.string.artist));
            transaction.commit();
            Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.artist));
        });

        albumsAllLabel.setOnClickListener(view -> {
            AlbumListFragment fragment = new AlbumListFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.albums));
            transaction.addToBackStack(getString(R.string.albums));
            transaction.commit();
            Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.albums));
        });

        songsAllLabel.setOnClickListener(view -> {
            TradingSongsFragment fragment = new TradingSongsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.trending_songs));
            transaction.addToBackStack(getString(R.string.trending_songs));
            transaction.commit();
            Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.trending_songs));
        });

        // This is the only shortcut wrapped in try/catch. Any exception during the transaction is
        // printed, and the screen does not change.
        recentAllButton.setOnClickListener((View view) -> {
            try {
                RecentSongsFragment fragment = new RecentSongsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.recently_played));
                transaction.addToBackStack(getString(R.string.recently_played));
                transaction.commit();
                Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.recently_played));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Unlike the other labels, the DJ label starts an activity instead of pushing a fragment,
        // passing the categories type and a fixed id of "2".
        djAllLabel.setOnClickListener(view -> {
            Intent remixIntent = new Intent(mainActivity, SongByCatActivity.class);
            remixIntent.putExtra("type", getString(R.string.categories));
            remixIntent.putExtra("id", "2");
            remixIntent.putExtra("name", getString(R.string.dj_santali));
            startActivity(remixIntent);
        });

        latestAllLabel.setOnClickListener(view -> {
            LatestFragment fragment = new LatestFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.latest));
            transaction.addToBackStack(getString(R.string.latest));
            transaction.commit();
            Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.latest));
        });

        // The offline library is a separate activity, so it needs no network and no fragment
        // transaction.
        localAllButton.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), OfflineMusicActivity.class));
        });

        favouriteAllButton.setOnClickListener(view -> {
            // Favourites open only when AppState.signedIn is true. Otherwise the login
            // screen is started.
            if (AppState.signedIn) {
                FavouritesFragment fragment = new FavouritesFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.favourite));
                transaction.addToBackStack(getString(R.string.favourite));
                transaction.commit();
                Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.favourite));
            } else {
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing LoginActivity
                // in the task and brings that instance forward, instead of stacking a new one.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // An empty from extra is passed to the login screen.
                loginIntent.putExtra("from", "");
                startActivity(loginIntent);
            }
        });

        // Downloads open without the sign-in check that favourites require.
        downloadAllButton.setOnClickListener(view -> {
            DownloadsFragment fragment = new DownloadsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.downloads));
            transaction.addToBackStack(getString(R.string.downloads));
            transaction.commit();
            Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(getString(R.string.downloads));
        });

        // The cast throws ClassCastException unless the host activity is MainActivity, which owns
        // the sleep timer.
        sleepTimerButton.setOnClickListener((View view) -> {
            ((MainActivity) getActivity()).startSleepTimer();
        });
        // The inflated view is returned before the home request completes, so sections fill in
        // later, in onResponse.
        return root;
    }

    /**
     * Clearing first removes items other fragments or the activity added, so only the search item
     * from menu_search remains.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Collapse-action-view makes the SearchView expand from an icon, and it is shown in the
        // bar only if room allows.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The listener is re-attached each time the menu is rebuilt, because the SearchView comes
        // from the freshly inflated item.
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
