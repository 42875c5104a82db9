/*
 * Lists the newest songs from the server one page at a time, with optional native ads, and plays
 * them as a streamed queue under the key "lat". onCreateView prepares ads, the playback callback
 * and the list, then loads page 1. A scroll listener loads later pages until an empty page sets
 * endReached, and isLoading blocks overlapping requests. Each response is appended to songs,
 * copied into AppState.songList when this list owns the player's queue, and shown through
 * refreshAdapter. A failure or a missing network lowers the page counter again and shows an error
 * view while nothing is loaded.
 */
package app.artistsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.api.PageListener;
import app.model.Album;
import app.model.MediaGroup;
import app.model.Song;
import app.model2.LatestResponse;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EndlessScrollListener;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LatestFragment extends Fragment implements NativeAdsManager.Listener {

    private RecyclerView songList;
    private ArrayList<Song> songs;
    private CircularProgressBar progressBar;
    /**
     * Queue key for this list in AppState.queueKey.
     */
    private String category = "lat";
    private FrameLayout emptyContainer;
    private String emptyMessage;
    private SearchView searchView;
    /**
     * Null unless AppState.nativeAdOn was set when the view was created.
     */
    private NativeAdsManager adsManager;
    /**
     * Page requested most recently. It goes up before each scroll request and back down when that
     * request cannot complete.
     */
    private int page = 1;
    /**
     * Becomes true once the server answers with no songs, which stops further scroll requests.
     */
    private Boolean endReached = false;
    /**
     * Stays false for the initial request and becomes true at the first load-more. It decides
     * between building and notifying the adapter, and whether a failure rolls the page back.
     */
    private Boolean isPaging = false;
    /**
     * Stops overlapping page requests. It is reset after a page that contains songs or a failure.
     */
    private Boolean isLoading = false;
    private PlaybackHelper playbackHelper;

    /**
     * Applies the adapter's search filter only while the search view is expanded. Submitting is
     * left to the search view's default handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (adapter != null) {
                if (searchView.isIconified()) {

                } else {
                    adapter.getSearchFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };
    private SongAdapter adapter;


    /**
     * A public no-argument constructor lets the system recreate this fragment.
     */
    public LatestFragment() {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search item from this menu resource.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_latest, container, false);

        setHasOptionsMenu(true);

        // The ad manager exists only when native ads are on, and its results come back through
        // onAdsLoaded.
        if (AppState.nativeAdOn) {
            AudienceNetworkAds.initialize(getActivity());
            adsManager = new NativeAdsManager(getActivity(), AppState.nativeAdUnit, AppState.nativeAdCount);
            adsManager.setListener(this);
        }
        // Tap callback written as a lambda. It replaces the shared queue only when another list's
        // key is stored. Example: with "fav" playing, a tap on row 5 copies every loaded latest
        // song, stores "lat" and sets the index to 5.
        playbackHelper = new PlaybackHelper(getActivity(), (index, tag) -> {
            // Playback from this online list streams its songs.
            AppState.onlineQueue = true;

            // switch the player's queue to this list if another list is playing
            if (!AppState.queueKey.equals(category)) {
                AppState.songList.clear();
                AppState.songList.addAll(songs);
                AppState.queueKey = category;
                AppState.queueReplaced = true;
            }
            AppState.currentIndex = index;
            Intent intent = new Intent(getActivity(), PlayerService.class);
            intent.setAction("action.ACTION_PLAY");
            getActivity().startService(intent);

        });


        // Starting state for each new view: no songs, page 1, and neither paging nor loading.
        songs = new ArrayList<Song>();
        page = 1;
        endReached = false;
        isPaging = false;
        isLoading = false;


        progressBar = root.findViewById(R.id.pb_latest);
        songList = root.findViewById(R.id.rv_latest);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());


        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);

        emptyContainer = root.findViewById(R.id.fl_empty);

        // The page argument shadows the field, hence LatestFragment.this.page below. Setting
        // isLoading before posting means repeated scroll callbacks start only one request.
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (!endReached) {

                    if (!isLoading) {
                        isLoading = true;

                        // A zero-delay post runs the increment and the request after the current
                        // scroll callback has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                isPaging = true;
                                // Example: with page 1 shown, the first load-more makes page 2 and
                                // marks paging before loadLatest builds its request.
                                LatestFragment.this.page += 1;

                                loadLatest();

                            }
                        }, 0);


                    }


                }
            }
        });

        loadLatest();

        return root;
    }


    /**
     * Requests the current page and shows the progress bar. The Retrofit callback runs on the main
     * thread on Android.
     */
    private void loadLatest() {
        if (playbackHelper.isNetworkAvailable()) {

            String url = "https://api.music.example/newapi.php?method_name=latest&page=" + page;

            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

            ApiClient.getApi().getLatestSongs(url).enqueue(new Callback<LatestResponse>() {
                @Override
                public void onResponse(Call<LatestResponse> call, Response<LatestResponse> response) {


                    LatestResponse songResponse = response.body();
                    // A null body, as Retrofit gives for an unsuccessful response, is treated like
                    // a network failure.
                    if (songResponse == null) {
                        onFailure(call, null);
                        return;
                    }
                    // No songs in the response ends paging. The no-songs view appears only when
                    // nothing was loaded before, because updateEmptyState checks the whole list.
                    if (response.body().getLatest().size() == 0) {

                        // Checked because the callback can arrive after the fragment has been
                        // detached, when getString and the views are unusable.
                        if (isAdded()) {
                            endReached = true;
                            emptyMessage = getString(R.string.err_no_songs_found);
                            progressBar.setVisibility(View.GONE);
                            updateEmptyState();
                        }

                    } else {

                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);

                            // Each page is added to the end, so songs keeps all loaded pages in
                            // order.
                            songs.addAll(songResponse.getLatest());


                            // Only later pages are pushed into the player's queue here. The first
                            // page gets there through the tap callback.
                            if (isPaging) {

                                // keep the player's queue in step when this list is playing
                                if (AppState.queueKey.equals(category)) {
                                    // When this list is playing, the queue is rebuilt from every
                                    // loaded song, and a MediaGroup with blank fields is posted on
                                    // the bus. An exception from posting is only logged.
                                    AppState.songList.clear();

                                    AppState.songList.addAll(songs);

                                    try {
                                        EventBus.getBus().post(new MediaGroup("", "", null));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            refreshAdapter();

                            isLoading = false;
                        }
                    }

                }

                @Override
                public void onFailure(Call<LatestResponse> call, Throwable t) {
                    // the fragment may already be detached when the request fails
                    if (!isAdded()) {
                        return;
                    }
                    // Hides the progress bar and frees isLoading. While paging it undoes the
                    // increment, so a failed page 4 sets the counter back to 3 and the next scroll
                    // retries 4.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                    if (isPaging) {
                        page -= 1;
                    }
                    Toast.makeText(getContext(), "Network Speed Slow", Toast.LENGTH_SHORT).show();
                    emptyMessage = getString(R.string.err_server);

                    updateEmptyState();

                }
            });
        } else {
            // Without a network nothing is sent. The page rollback still applies, and the
            // no-internet view shows if the list is empty.
            isLoading = false;
            if (isPaging) {
                page -= 1;
            }
            emptyMessage = getString(R.string.err_internet_not_conn);

            updateEmptyState();
        }

    }

    /**
     * The first page builds and attaches the adapter, starts loading ads when enabled, and updates
     * the empty view. Later pages only notify the existing adapter.
     */
    private void refreshAdapter() {
        if (!isPaging) {
            adapter = new SongAdapter(getActivity(), songs, new PageListener() {

                @Override
                public void onPageChanged(int index) {

                    playbackHelper.onSongClick(index, "");
                }

                @Override
                public void onLoaded() {
                }
            }, "online");
            songList.setAdapter(adapter);


            if (AppState.nativeAdOn)
                adsManager.loadAds();


            updateEmptyState();
        } else {

            adapter.notifyDataSetChanged();


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events are handled only while the fragment is started, and pending sticky events
        // arrive on this register.
        EventBus.getBus().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);

        super.onStop();
    }

    /**
     * Shows the list when any song is loaded. Otherwise it rebuilds the empty view, chosen by
     * which error string emptyMessage equals, and wires its retry button to loadLatest with the
     * page value as it stands.
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {

            songList.setVisibility(View.VISIBLE);

            emptyContainer.setVisibility(View.GONE);
        } else {

            songList.setVisibility(View.GONE);

            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;

            if (emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView emptyMsg = view.findViewById(R.id.tv_empty_msg);
            emptyMsg.setText(emptyMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadLatest();
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {

        // Once ads load, the manager is handed to the adapter and the rows are redrawn.
        if (adsManager != null) {
            adapter.setNativeAdsManager(adsManager);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Redraws the rows for any sticky Album event, then removes that event so a later register
     * does not deliver it again.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album album) {

        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


        EventBus.getBus().removeStickyEvent(album);
    }
}
