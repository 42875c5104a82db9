/*
 * Exercises the streamed song lists reached from the drawer and from the home screen's links. Each
 * test starts the server, sets up any session or database state, and only then launches the
 * activity with start, so that state is read at launch. Lists are paged by scrolling, filtered
 * through the toolbar search box and played by tapping rows, after which the shared AppState
 * queue, its key and its current index are checked. errorThenFailedPage serves several lists: it
 * opens one while the server returns errors, retries, then makes one page fail, and checks that
 * the page is asked for again, comparing only the page requests made since the helper began.
 */
package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.model.Song;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import com.obmetra.santali.AppRun;
import com.obmetra.santali.LoginActivity;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.SongDatabase;
import com.obmetra.utils.UserSession;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

/** All songs, trending, latest, favourites and recently played: paging, filter, play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongListsTest {
    /**
     * Set by start, which each test calls only after preparing the server, the session or the
     * database.
     */
    private MainActivity main;

    /**
     * Kept out of any setup method so a test can save a user or recent songs before the activity
     * reads them.
     */
    private void start() {
        main = AppRun.startMain();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private void select(int navItem) {
        AppRun.drawer(main, navItem);
    }

    private View screen(int tag) {
        return AppRun.screen(main, tag);
    }

    /**
     * The fixed 3000 ms settle after each click gives the opened list time to load its first page.
     */
    private void click(int tag, int viewId) {
        screen(tag).findViewById(viewId).performClick();
        AppRun.settle(3000);
    }

    /** Taps the song row at that position, as a finger does. */
    private static void play(RecyclerView list, int position) {
        // Scrolling first lays out the row, so findViewByPosition does not return null for an
        // off-screen position such as 11.
        list.scrollToPosition(position);
        AppRun.settle(300);
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.ll_songlist).performClick();
    }

    /**
     * The player service, as the system runs it, takes the play request the screen sent and is stopped then.
     */
    private void runPlayer() {
        // Takes the intent the screen started, checks it targets the player service, and runs the
        // service through one start command before destroying it; the recently played test relies
        // on this run for the played songs to appear.
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        AppRun.player(intent).startCommand(0, 1).destroy();
    }

    @Test
    public void allSongsPagesToTheEndPlaysAndSearchOpensTheSongSearch() {
        AppRun.startServer();
        start();
        select(R.id.nav_allsongs);
        RecyclerView list = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        assertEquals(10, list.getAdapter().getItemCount());
        AppRun.scrollToEnd(list, "all_songs");
        // The list starts with 10 rows, and scrolling to the end brings 30 over pages 1 to 3; the
        // empty page 4 stops further requests.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(List.of("1", "2", "3", "4"), AppRun.pages("all_songs"));

        // Position 11 is the second row of page 2, "Sin Chando", and the queue holds all 30 loaded
        // songs under the key "all".
        play(list, 11);
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        assertEquals("all", AppState.queueKey);
        assertEquals(30, AppState.songList.size());
        assertEquals("Sin Chando", AppState.songList.get(AppState.currentIndex).getMp3Title());

        // A query submitted on this screen opens the combined search results rather than filtering
        // the list.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("remix", true);
        AppRun.settle(3000);
        List<String> shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.contains("Dak Rimil Remix") && shown.contains("Enec Sereng Remix"));
    }

    /**
     * The list, opened while the server answers with an error status, shows the server error; "try again" loads its
     * first page, and a further page that fails to arrive is asked for again on the next scroll.
     */
    private void errorThenFailedPage(Runnable open, int tag, int listId, int spinnerId, String method) throws IOException {
        // The server address property is saved so it can be put back after the error calls below,
        // which sends later requests to the server startServer set up.
        String stub = System.getProperty("santali.api");
        // Counts the page requests made before this call, so the final check compares only the
        // ones it caused.
        int asked = AppRun.pages(method).size();
        AppRun.serverAnswers(500);
        open.run();
        View screen = screen(tag);
        assertTrue(AppRun.texts(screen).contains(main.getString(R.string.err_server)));
        System.setProperty("santali.api", stub);
        screen.findViewById(R.id.btn_empty_try).performClick();
        RecyclerView list = screen.findViewById(listId);
        // Waits until the retried first page has filled exactly 10 rows.
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        AppRun.serverUnreachable();
        // With the server unreachable, this scroll's next-page request fails, and the spinner
        // going away marks the failure as handled.
        list.scrollBy(0, 5000);
        AppRun.settle(100);
        AppRun.await(() -> screen.findViewById(spinnerId).getVisibility() == View.GONE);
        System.setProperty("santali.api", stub);
        // Scrolling up and down again must ask for the failed page once more rather than treat the
        // list as finished.
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        AppRun.await(() -> list.getAdapter().getItemCount() > 10);
        List<String> pages = AppRun.pages(method);
        // Exactly page 1 from the retry and page 2 from the repeated scroll must have been
        // recorded since the call began.
        assertEquals(List.of("1", "2"), pages.subList(asked, pages.size()));
    }

    @Test
    public void allSongsShowAServerErrorAndAskForAFailedPageAgain() throws IOException {
        AppRun.startServer();
        start();
        errorThenFailedPage(() -> select(R.id.nav_allsongs), R.string.all_songs, R.id.rv_song_by_cat, R.id.pb_song_by_cat, "all_songs");
    }

    @Test
    public void trendingPagesMostViewedFirstUntilTheListIsLeftOut() {
        AppRun.startServer();
        start();
        click(R.string.home, R.id.tv_home_songs_all);
        RecyclerView list = screen(R.string.trending_songs).findViewById(R.id.rv_song_by_cat);
        assertEquals("Gate Lagit", AppRun.texts(list.getChildAt(0)).get(0));
        // The method name is "trading_song" as the server records it; 30 rows over 4 requests
        // follow the same paging as All Songs.
        AppRun.scrollToEnd(list, "trading_song");
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(List.of("1", "2", "3", "4"), AppRun.pages("trading_song"));
        play(list, 1);
        assertEquals("Jiwi Sereng", AppState.songList.get(AppState.currentIndex).getMp3Title());
        // a tap in All songs then plays the tapped song, from All songs' queue
        select(R.id.nav_allsongs);
        // Both taps use position 1, so the two different titles show that each list built its own
        // queue.
        play(screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat), 1);
        assertEquals("Ipil Ninda", AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    @Test
    public void adRowsComeBetweenTheSongsAndATapWhileTheListRefreshesIsIgnored() {
        AppRun.startServer();
        start();
        select(R.id.nav_allsongs);
        RecyclerView list = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        // After all 30 songs load, the twentieth row's title and view are kept, to compare once an
        // ad row is inserted.
        AppRun.scrollToEnd(list, "all_songs");
        list.scrollToPosition(19);
        AppRun.settle(300);
        String twentieth = title(list, 19);
        View row = list.getLayoutManager().findViewByPosition(19);
        // native ads on, and ads that fill
        AppState.nativeAdOn = true;
        ((SongAdapter) list.getAdapter()).setAdsManager(new NativeAdsManager(main, "", 5) {
            @Override
            public NativeAd nextNativeAd() {
                // Every ad request returns a new ad, so each ad slot gets filled.
                return new NativeAd();
            }
        });
        // The refresh is only queued here, so the old row view clicked next belongs to a list that
        // is being rebuilt.
        list.getAdapter().notifyDataSetChanged();
        row.findViewById(R.id.ll_songlist).performClick();
        // An empty queue key shows that the tap on the stale row started no play.
        assertEquals("", AppState.queueKey);

        AppRun.settle(300);
        // 30 songs plus one ad row make 31; the ad takes position 19, so the twentieth song moves
        // to position 20.
        assertEquals(31, list.getAdapter().getItemCount());
        assertTrue(list.getLayoutManager().findViewByPosition(19).findViewById(R.id.native_ad_title).isShown());
        list.scrollToPosition(20);
        AppRun.settle(300);
        assertEquals(twentieth, title(list, 20));
    }

    @Test
    public void trendingShowsAnEmptyFirstPageAServerErrorAndAsksForAFailedPageAgain() throws IOException {
        AppRun.startServer();
        start();
        String stub = System.getProperty("santali.api");
        // The trending request now returns an empty list, so the screen shows the no-songs view.
        AppRun.serverReplies("{\"trading_songs\":[]}");
        click(R.string.home, R.id.tv_home_songs_all);
        assertTrue(AppRun.texts(screen(R.string.trending_songs)).contains(main.getString(R.string.err_no_songs_found)));
        // With the address restored, the helper reopens trending through the empty view's
        // try-again button.
        System.setProperty("santali.api", stub);
        errorThenFailedPage(() -> click(R.string.trending_songs, R.id.btn_empty_try), R.string.trending_songs, R.id.rv_song_by_cat,
                R.id.pb_song_by_cat, "trading_song");
    }

    @Test
    public void latestFiltersByTitleAndPlaysTheTappedSong() {
        AppRun.startServer();
        start();
        click(R.string.home, R.id.tv_latest_songs_all);
        RecyclerView list = screen(R.string.latest).findViewById(R.id.rv_latest);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Hasa Dak", AppRun.texts(list.getChildAt(0)).get(0));
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("disom", false);
        AppRun.settle(1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hor Disom", AppRun.texts(list.getChildAt(1)).get(0));
        play(list, 1);
        assertEquals("lat", AppState.queueKey);
        assertEquals("Hor Disom", AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    @Test
    public void latestShowsAServerErrorAsksForAFailedPageAgainAndANewViewStartsAtPageOne() throws IOException {
        AppRun.startServer();
        start();
        errorThenFailedPage(() -> click(R.string.home, R.id.tv_latest_songs_all), R.string.latest, R.id.rv_latest, R.id.pb_latest, "latest");
        // its view made again, as when the screen comes back from the back stack
        Fragment latest = AppRun.top(main);
        // Detaching destroys the fragment's view while the fragment stays, and attaching builds a
        // new view; commitNow runs each step at once, in this order.
        main.getSupportFragmentManager().beginTransaction().detach(latest).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(latest).commitNow();
        RecyclerView list = latest.getView().findViewById(R.id.rv_latest);
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // The new view asks for page 1 again after the helper's 1 and 2, instead of carrying on at
        // page 3.
        assertEquals(List.of("1", "2", "1"), AppRun.pages("latest"));
    }

    @Test
    public void favouritesAskForLoginWhenLoggedOut() {
        AppRun.startServer();
        start();
        // Signed out, choosing favourites starts the login activity instead of a list.
        select(R.id.nav_favourite);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        click(R.string.home, R.id.favourite_all);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Neither route sends a favourites request while signed out.
        assertTrue(ApiStubServer.received("favourite_songs").isEmpty());
    }

    @Test
    public void favouritesListTheUsersSongsAndRemovingOneUpdatesTheList() {
        AppRun.startServer();
        // A saved, logged-in user plus the signedIn flag make the app treat the session as active
        // at launch.
        new UserSession(app()).saveUser("u12", "Sita Hembrom", "sita@example.com", null, true);
        new UserSession(app()).setLoggedIn(true);
        AppState.signedIn = true;
        start();
        select(R.id.nav_allsongs);
        RecyclerView all = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        // Plays the first and third songs and taps the player's favourite icon for each.
        for (int position : new int[] {0, 2}) {
            play(all, position);
            main.findViewById(R.id.iv_max_fav).performClick();
            AppRun.settle(2000);
        }
        select(R.id.nav_favourite);
        RecyclerView favourites = screen(R.string.favourite).findViewById(R.id.rv_latest);
        assertEquals(2, favourites.getAdapter().getItemCount());
        // The third song, favourited last, is listed first, and the request carries the saved
        // user's id.
        assertEquals("Dular Gate", AppRun.texts(favourites.getChildAt(0)).get(0));
        assertEquals("u12", ApiStubServer.received("favourite_songs").get(0).get("user_id"));

        play(favourites, 0);
        assertEquals("fav", AppState.queueKey);
        // Tapping the icon for a song that is already a favourite removes it; reopening the screen
        // shows the one left.
        main.findViewById(R.id.iv_max_fav).performClick();
        AppRun.settle(2000);
        select(R.id.nav_favourite);
        favourites = screen(R.string.favourite).findViewById(R.id.rv_latest);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Rimil Dak", AppRun.texts(favourites.getChildAt(0)).get(0));
    }

    @Test
    public void favouritesShowAServerErrorAndAskForAFailedPageAgain() throws IOException {
        AppRun.startServer();
        // Registers twelve favourites for the user directly with the server, so the first page
        // fills its 10 rows and a second page exists for the helper to fail.
        new URL(System.getProperty("santali.api") + "newapi.php?method_name=user_favourite_songs&user_id=u12&song_ids=1,2,3,4,5,6,7,8,9,10,11,12")
                .openStream().close();
        new UserSession(app()).saveUser("u12", "Sita Hembrom", "sita@example.com", null, true);
        new UserSession(app()).setLoggedIn(true);
        AppState.signedIn = true;
        start();
        errorThenFailedPage(() -> select(R.id.nav_favourite), R.string.favourite, R.id.rv_latest, R.id.pb_latest, "favourite_songs");
    }

    @Test
    public void recentlyPlayedShowsTheLatestThirtyMostRecentFirstFiltersAndPlays() {
        AppRun.startServer();
        SongDatabase played = new SongDatabase(app());
        // Ids are built by joining "10" and i, giving 101 to 109 and then 1010 to 1031, all
        // distinct, so 31 earlier songs already exceed the 30 the list shows.
        for (int i = 1; i <= 31; i++) {
            // songs the player played on an earlier day, as it records them
            played.addToRecent(new Song("10" + i, "1", "Earlier", "Earlier Artist", "http://127.0.0.1:9/a.wav", "http://127.0.0.1:9/a.png", "http://127.0.0.1:9/a.png",
                    "Earlier Song " + i, "00:13", "", "0", "4", "10", "1"), true);
        }
        start();
        select(R.id.nav_allsongs);
        RecyclerView all = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        play(all, 2);
        // Each tap is followed by a service run, so the two new songs are recorded in play order
        // and the later one, Rimil Dak, ranks first.
        runPlayer();
        play(all, 0);
        runPlayer();

        select(R.id.nav_home);
        click(R.string.home, R.id.recent_all);
        RecyclerView recent = screen(R.string.recently_played).findViewById(R.id.rv_recent);
        assertEquals(30, recent.getAdapter().getItemCount());
        // 33 songs were played in all, and the newest 30 are shown newest first: the two new ones,
        // then Earlier Song 31.
        assertEquals(List.of("Rimil Dak", "Dular Gate", "Earlier Song 31"), List.of(title(recent, 0), title(recent, 1),
                title(recent, 2)));

        // The filter matches titles without regard to case, among the 30 songs kept, so "earlier
        // song 3" keeps 31 and 30.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("earlier song 3", true);
        AppRun.settle(1000);
        // "Earlier Song 3" is past the thirty kept
        assertEquals(2, recent.getAdapter().getItemCount());
        assertEquals(List.of("Earlier Song 31", "Earlier Song 30"), List.of(title(recent, 0), title(recent, 1)));
        play(recent, 1);
        // A tap in the filtered list plays under the key "recent", with the current index on the
        // tapped title.
        assertEquals("recent", AppState.queueKey);
        assertEquals("Earlier Song 30", AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    private static String title(RecyclerView list, int position) {
        // The first text in a row is its title.
        return AppRun.texts(list.getLayoutManager().findViewByPosition(position)).get(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
