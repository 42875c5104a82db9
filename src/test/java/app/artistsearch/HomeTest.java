/*
 * Opens MainActivity under Robolectric against the stub server, which setUp starts before each
 * test and tearDown stops, and checks the home screen built from the single "home" request. The
 * tests tap rows and read the started activity or service from the shadow. They follow "see all"
 * labels and shortcuts to the fragment on top and back, submit a search, and switch the network or
 * server off to see the error states. Some steps set AppState fields directly, such as the queue
 * and the sign-in flag, and read them back after a tap.
 */
package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.santali.AppRun;
import com.obmetra.santali.LoginActivity;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.OfflineMusicActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.santali.SetTimerActivity;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.santali.SongByCatActivity;
import com.obmetra.santali.SongByPlaylistActivity;
import com.obmetra.utils.AppState;

import java.util.ArrayList;
import java.util.List;

import app.model.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Home (job 5): its sections from "home", taps, "see all", shortcuts, search, the seeded queue, offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    /**
     * Replaced by each openMain, so home, row and screen always read the latest activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(1000);
    }

    private void openMainAndWaitForHome() {
        openMain();
        // Home counts as loaded once its trending list has an adapter; row needs those rows laid
        // out.
        AppRun.await(() -> ((RecyclerView) home().findViewById(R.id.rv_home_songs)).getAdapter() != null);
    }

    private View home() {
        // The home fragment is registered under the home string as its tag.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home));
        return home.getView();
    }

    private View row(int listId, int position) {
        RecyclerView list = home().findViewById(listId);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // rows visible on the test screen can be used.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> screen() {
        // Reads the whole window, not just the home fragment, so texts of the player such as
        // "1/10" count too.
        return AppRun.texts(main.getWindow().getDecorView());
    }

    @Test
    public void sectionsFillFromHomeAndAnEmptyQueueIsSeededWithTrending() {
        openMainAndWaitForHome();
        // Opening home makes exactly one home request.
        assertEquals(1, ApiStubServer.received("home").size());
        List<String> texts = screen();
        // trending (most viewed first), artists, albums, latest and DJ rows show their first items
        for (String shown : new String[]{"Gate Lagit", "Durga Kisku", "Buru Gada", "Hasa Dak", "Rimil Rimil"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // Two banners and three playlists come from the same answer.
        assertEquals(2, ((RecyclerView) home().findViewById(R.id.viewPager_items)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) home().findViewById(R.id.rv_home_playlist)).getAdapter().getItemCount());
        // the empty queue now holds the trending songs, the first one in the player
        assertEquals(10, AppState.songList.size());
        assertEquals("Gate Lagit", AppState.songList.get(0).getMp3Title());
        assertTrue(texts.contains("1/10"));

        // a queue that holds songs is left as it is
        Song kept = AppState.songList.get(3);
        AppState.songList = new ArrayList<>();
        AppState.songList.add(kept);
        openMainAndWaitForHome();
        assertEquals(1, AppState.songList.size());
        assertEquals(kept, AppState.songList.get(0));
    }

    @Test
    public void tappingAnItemOpensItsScreenOrPlaysTheSong() {
        openMainAndWaitForHome();
        // Row one of the artists is the second artist, Lakhi Besra.
        AppRun.tap(row(R.id.rv_home_artist, 1));
        Intent artist = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByArtistActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals("Lakhi Besra", artist.getStringExtra("name"));

        AppRun.tap(row(R.id.rv_home_albums, 0));
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Buru Gada", album.getStringExtra("name"));
        assertEquals("5", album.getStringExtra("id"));

        AppRun.tap(row(R.id.rv_home_playlist, 0));
        Intent playlist = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByPlaylistActivity.class.getName(), playlist.getComponent().getClassName());
        assertNotNull(playlist.getStringExtra("id"));

        AppRun.tap(row(R.id.viewPager_items, 0));
        Intent banner = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(main.getString(R.string.banner), banner.getStringExtra("type"));
        // The banner carries its five songs as a serializable list extra.
        assertEquals(5, ((List<?>) banner.getSerializableExtra("songs")).size());

        // a song of a section plays with that section as the queue
        while (shadowOf(main).getNextStartedService() != null) {
            // services started before the taps
        }
        // Each song list paired with the queue key its tap must set; the keys are checked as they
        // stand.
        Object[][] sections = {{R.id.rv_home_songs, "trend"}, {R.id.rv_latest_songs, "latest"}, {R.id.rv_dj_songs, "Rimix"}};
        for (Object[] section : sections) {
            View song = row((Integer) section[0], 1);
            // The row's image starts playback; tapping row one makes the expected index 1.
            song.findViewById(R.id.iv_recent).performClick();
            Intent play = shadowOf(main).getNextStartedService();
            assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
            assertEquals("action.ACTION_PLAY", play.getAction());
            // The tap switches the queue to that section with its second song current, and the row
            // shows that song's title.
            assertEquals(section[1], AppState.queueKey);
            assertEquals(1, AppState.currentIndex);
            assertTrue(AppRun.texts(song).contains(AppState.songList.get(1).getMp3Title()));
        }
    }

    @Test
    public void seeAllOpensEachList() {
        openMainAndWaitForHome();
        // Each entry gives the label, the fragment it must put on top, and the endpoint that
        // fragment asks.
        Object[][] lists = {{R.id.tv_home_artist_all, ArtistListFragment.class, "artist_list"},
                {R.id.tv_home_albums_all, AlbumListFragment.class, "album_list"},
                {R.id.tv_home_songs_all, TradingSongsFragment.class, "trading_song"},
                {R.id.tv_latest_songs_all, LatestFragment.class, "latest"}};
        for (Object[] list : lists) {
            home().findViewById((Integer) list[0]).performClick();
            // Waits until that endpoint got its first request before checking the fragment on top.
            AppRun.await(() -> ApiStubServer.received((String) list[2]).size() == 1);
            assertEquals(list[1], AppRun.top(main).getClass());
            assertTrue(AppRun.top(main).isVisible());
            // Back must return to a shown home before the next label is clicked.
            main.onBackPressed();
            AppRun.settle(500);
            assertTrue(home().isShown());
        }
        // The DJ label starts an activity for category "2" instead of showing a list fragment.
        home().findViewById(R.id.tv_dj_songs_all).performClick();
        Intent dj = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), dj.getComponent().getClassName());
        assertEquals("2", dj.getStringExtra("id"));
        assertEquals(main.getString(R.string.categories), dj.getStringExtra("type"));
    }

    @Test
    public void shortcutsOpenTheirScreens() {
        openMainAndWaitForHome();
        home().findViewById(R.id.recent_all).performClick();
        AppRun.settle(500);
        assertEquals(RecentSongsFragment.class, AppRun.top(main).getClass());
        main.onBackPressed();
        AppRun.settle(500);

        // The local, favourites and sleep-timer shortcuts start activities, not fragments.
        home().findViewById(R.id.local_all).performClick();
        assertEquals(OfflineMusicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // favourites need a login; logged out the login screen opens
        home().findViewById(R.id.favourite_all).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home().findViewById(R.id.sleep_timer).performClick();
        assertEquals(SetTimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        home().findViewById(R.id.download_all).performClick();
        AppRun.settle(500);
        assertEquals(DownloadsFragment.class, AppRun.top(main).getClass());
        main.onBackPressed();
        AppRun.settle(500);

        // Once signed in, the favourites shortcut shows its fragment instead of the login screen.
        AppState.signedIn = true;
        home().findViewById(R.id.favourite_all).performClick();
        AppRun.settle(500);
        assertEquals(FavouritesFragment.class, AppRun.top(main).getClass());
    }

    @Test
    public void searchSubmitOpensTheResults() {
        openMainAndWaitForHome();
        // Submitting the query puts the search results on top, and song_search receives the text
        // as typed.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("sona murmu", true);
        AppRun.settle(500);
        assertEquals(SearchFragment.class, AppRun.top(main).getClass());
        AppRun.await(() -> AppRun.texts(AppRun.top(main).getView()).contains("Sona Murmu"));
        assertEquals("sona murmu", ApiStubServer.received("song_search").get(0).get("search_text"));
    }

    @Test
    public void offlineOrAServerErrorShowsTryAgainAndAServerErrorAToast() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // Offline from the start, home shows the no-internet message and sends no home request.
        shadowOf(net).setActiveNetworkInfo(null);
        openMain();
        assertTrue(screen().contains(main.getString(R.string.err_internet_not_conn)));
        assertTrue(ApiStubServer.received("home").isEmpty());

        // back online, "try again" loads home
        shadowOf(net).setActiveNetworkInfo(online);
        // Try again after going online loads home and clears the message.
        home().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> screen().contains("Gate Lagit"));
        assertFalse(screen().contains(main.getString(R.string.err_internet_not_conn)));

        // the server down: a toast tells
        ApiStubServer.stop();
        // A fresh activity with the server stopped must show the slow-network toast and try again.
        openMain();
        AppRun.await(() -> "Network Speed Slow".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen().contains("Gate Lagit"));
        assertTrue(screen().contains(main.getString(R.string.try_again)));

        // an error status as well; "try again" then loads home
        AppRun.serverAnswers(500);
        // The toast count before the click, so the wait needs a new toast rather than the earlier
        // one.
        int toasts = ShadowToast.shownToastCount();
        home().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(screen().contains(main.getString(R.string.try_again)));
        // With the server back, try again fills home.
        AppRun.startServer();
        home().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> screen().contains("Gate Lagit"));
    }
}
