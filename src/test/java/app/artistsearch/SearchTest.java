/*
 * Drives search from the home screen's toolbar box against a local API server that each test
 * starts before the activity and stops afterwards, then reads the rendered screens, the started
 * services and activities, and the requests the server recorded. Each test submits a query with
 * search, may open a "See all" link on the combined results screen, and asserts on the texts under
 * the screen found by its title resource. The helpers last and pages read the server's record by
 * method name, so the tests can check the query text and page numbers the app actually sent.
 */
package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.santali.AppRun;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.utils.AppState;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

/** Search from the home screen: the combined results and the song, artist and album searches behind "See all". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    /**
     * The activity under test, started fresh in setUp; every screen lookup and search goes through
     * it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The server is started before the activity, so requests made while the home screen opens
        // can reach it.
        AppRun.startServer();
        main = AppRun.startMain();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's recorded requests and altered
        // answers from reaching the next.
        ApiStubServer.stop();
    }

    /** Submits the query in the search box of the screen on top, as the user does. */
    private void search(String query) {
        // Passing true submits the query rather than only typing it, and the fixed 3000 ms settle
        // gives the results request time to answer before the caller reads the screen.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery(query, true);
        AppRun.settle(3000);
    }

    /**
     * The screen is found by the string resource used as its tag, for example R.string.search for
     * the combined results.
     */
    private View screen(int tag) {
        return AppRun.screen(main, tag);
    }

    @Test
    public void combinedResultsPlaySongsAndOpenArtistsAndAlbums() {
        // "ba" matches three songs, one artist and one album in the server's data, as the counts
        // after each section header confirm.
        search("ba");
        List<String> shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.containsAll(List.of("Baha Sereng", "Baha Dance Mix", "Dular Baha",
                "Babulal Soren", "Baha Parab")));
        // In the text list each section header is followed by its count, so the element after
        // "Songs" must be "(3)"; if a header is missing, indexOf gives -1, get(0) reads the first
        // text, and the assertion fails.
        assertEquals(List.of("(3)", "(1)", "(1)"), List.of(shown.get(shown.indexOf("Songs") + 1),
                shown.get(shown.indexOf("Artists") + 1), shown.get(shown.indexOf("Albums") + 1)));

        RecyclerView songs = screen(R.string.search).findViewById(R.id.rv_search_songs);
        // Tapping the play icon on the third song row starts the player service with the play
        // action and queues all three found songs, with the current index on the tapped one.
        songs.getLayoutManager().findViewByPosition(2).findViewById(R.id.iv_recent).performClick();
        Intent play = shadowOf(main).getNextStartedService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals(3, AppState.songList.size());
        assertEquals("Dular Baha", AppState.songList.get(AppState.currentIndex).getMp3Title());

        // The first artist row opens the artist's songs in a new activity; next(main) takes that
        // started activity so its own view can be read.
        AppRun.tap(((RecyclerView) screen(R.string.search).findViewById(R.id.rv_search_artist)).getChildAt(0));
        Activity artist = AppRun.next(main);
        AppRun.settle(3000);
        assertEquals(SongByArtistActivity.class, artist.getClass());
        assertTrue(AppRun.texts(artist.getWindow().getDecorView()).contains("Sohrae Enec"));

        // The search screen is still reachable through main after the artist activity opens, so
        // its first album row is tapped the same way.
        AppRun.tap(((RecyclerView) screen(R.string.search).findViewById(R.id.rv_search_albums)).getChildAt(0));
        Activity album = AppRun.next(main);
        AppRun.settle(3000);
        assertEquals(SongByAlbumActivity.class, album.getClass());
        assertTrue(AppRun.texts(album.getWindow().getDecorView()).contains("Dular Gate"));
    }

    @Test
    public void ownSearchBoxReplacesResultsAndNothingFoundShowsTheEmptyView() {
        // "zzz" is searched right after results exist, so the check below shows a failed query
        // clears them instead of leaving them shown.
        search("rimil");
        search("zzz");
        List<String> shown = AppRun.texts(screen(R.string.search));
        // With no match only the empty view's message shows, and neither section header remains.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.err_no_data_found)));
        assertTrue(shown.toString(), !shown.contains("Songs") && !shown.contains("Artists"));
        search("dak");
        shown = AppRun.texts(screen(R.string.search));
        // "dak" brings back three songs and none of the "rimil" rows, so each search replaces the
        // results as a whole.
        assertTrue(shown.toString(), shown.contains("(3)") && shown.contains("Hasa Dak") && !shown.contains("Rimil Rimil"));
        // The last song_search request must carry the newest text, showing that a request was sent
        // for it.
        assertEquals("dak", last("song_search").get("search_text"));
    }

    @Test
    public void aServerErrorAndANetworkFailureShowTheServerMessage() throws Exception {
        // The server answers the next requests with status 500, so the first search ends on the
        // error view.
        AppRun.serverAnswers(500);
        search("ba");
        View results = screen(R.string.search);
        // The error view holds exactly two texts, the server error message and the try-again
        // label, in that order.
        List<String> error = List.of(main.getString(R.string.err_server), main.getString(R.string.try_again));
        assertEquals(error, AppRun.texts(results));
        // From here the server can't be reached at all, and a connection failure must show the
        // same message as the HTTP error.
        AppRun.serverUnreachable();
        results.findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle(1000);
        assertEquals(error, AppRun.texts(results));
        // The progress spinner must be hidden after the failure rather than left over the error
        // view.
        assertEquals(View.GONE, results.findViewById(R.id.pb_search).getVisibility());
    }

    @Test
    public void allSongsLinkPagesToTheEndAndHasItsOwnSearchBox() {
        // "a" matches enough songs to need several pages, while the combined screen shows only a
        // preview with the "See all" link.
        search("a");
        screen(R.string.search).findViewById(R.id.tv_search_songs_all).performClick();
        AppRun.settle(3000);
        // The song search screen starts with its first page of 10 rows.
        RecyclerView list = screen(R.string.search_songs).findViewById(R.id.rv_latest);
        assertEquals(10, list.getAdapter().getItemCount());
        AppRun.scrollToEnd(list, "song_search");
        // After scrolling to the end, the list holds every song from the pages requested below.
        assertEquals(25, list.getAdapter().getItemCount());
        // pages 1-3 hold songs, page 4 is empty and ends the paging
        assertEquals(List.of("1", "2", "3", "4"), pages("song_search", "songs"));

        // The first row is scrolled back into view because findViewByPosition returns null for a
        // row that is not laid out.
        list.scrollToPosition(0);
        AppRun.settle(500);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.ll_songlist).performClick();
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        // Tapping a row queues the whole loaded list, all 25 songs, not only the first page.
        assertEquals(25, AppState.songList.size());

        search("remix");
        // A search from this screen's own box replaces its rows: "remix" gives 2, and paging
        // restarts at page 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1", last("song_search").get("page"));
    }

    @Test
    public void artistSearchLinkSearchesTheSameQueryAndOpensTheArtist() {
        search("ba");
        screen(R.string.search).findViewById(R.id.tv_search_artist).performClick();
        AppRun.settle(3000);
        View artists = screen(R.string.search_artist);
        // The artist screen sends its own song_search request, with the query carried over from
        // the combined search.
        assertEquals("ba", last("song_search").get("search_text"));
        assertTrue(AppRun.texts(artists).contains("Babulal Soren"));

        // A new query on the artist screen replaces the old rows instead of adding to them.
        search("tudu");
        assertTrue(AppRun.texts(artists).contains("Mina Tudu") && !AppRun.texts(artists).contains("Babulal Soren"));
        AppRun.tap(((RecyclerView) artists.findViewById(R.id.rv_cat)).getChildAt(0));
        // The tapped row opens the artist activity and passes the artist's name as the "name"
        // extra.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByArtistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Mina Tudu", open.getStringExtra("name"));

        search("zzz");
        // An artist search with no match shows the artist-specific empty message.
        assertTrue(AppRun.texts(artists).contains(main.getString(R.string.err_no_artist_found)));
    }

    @Test
    public void albumSearchLinkPagesAlbumsWithItsOwnSearchBoxAndOpensTheAlbum() {
        // "o" matches albums across the data, so the album screen has several rows to show.
        search("o");
        screen(R.string.search).findViewById(R.id.tv_search_albums).performClick();
        AppRun.settle(3000);
        View albums = screen(R.string.search_albums);
        assertTrue(AppRun.texts(albums).containsAll(List.of("Sohrae Sin", "Rimil Disom", "DJ Night Vol. 1")));

        search("buru");
        assertTrue(AppRun.texts(albums).contains("Buru Gada") && !AppRun.texts(albums).contains("Sohrae Sin"));
        AppRun.tap(((RecyclerView) albums.findViewById(R.id.rv_albums)).getChildAt(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByAlbumActivity.class.getName(), open.getComponent().getClassName());
        // The album activity receives the album's id, here "5", as its "id" extra.
        assertEquals("5", open.getStringExtra("id"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi") // a phone on its side: ten artists fill more than a screen
    public void artistSearchPagesANewQueryAfterAnEmptyPageAndAsksAgainForAPageThatFailed() throws Exception {
        // The consumer changes the server's data by adding copies of the artists named with a
        // "Tudu " prefix, which gives the "tudu" query enough rows for two pages of 10.
        endThenNewQueryThenAFailedPage(data -> BrowseListsTest.copies(data.getAsJsonArray("artists"), "id", "artist_name", "Tudu "),
                "tudu", R.id.tv_search_artist, R.string.search_artist, R.id.rv_cat, "tudu");
        // pages keeps only the recorded requests whose search_type is "artist" and lists their
        // page values in order.
        assertEquals(List.of("2"), pages("song_search", "artist"));
    }

    @Test
    public void albumSearchSendsTheTextAsTypedAndPagesANewQueryAfterAnEmptyPageAndAFailedPage() throws Exception {
        // For albums the first query is "b" and the second "r&b", whose ampersand must reach the
        // server as part of the text, as the last assertion checks.
        endThenNewQueryThenAFailedPage(data -> BrowseListsTest.copies(data.getAsJsonArray("albums"), "aid", "album_name", "R&B "),
                "b", R.id.tv_search_albums, R.string.search_albums, R.id.rv_albums, "r&b");
        assertEquals(List.of("2"), pages("song_search", "album"));
        assertEquals("r&b", last("song_search").get("search_text"));
    }

    /**
     * Searches the first text, opens the link's screen and scrolls its list to the empty page, searches the query
     * there, scrolls with the server answering 500 and again with the server back: the new query shows two pages.
     */
    private void endThenNewQueryThenAFailedPage(Consumer<JsonObject> data, String first, int link, int tag, int listId,
            String query) throws Exception {
        // The server is restarted with the changed data before any search, so both queries see it.
        AppRun.startServer(data);
        search(first);
        screen(R.string.search).findViewById(link).performClick();
        AppRun.settle(3000);
        RecyclerView list = screen(tag).findViewById(listId);
        // Reaching the empty page ends paging for the first query; the new query below must still
        // page from the start.
        AppRun.scrollToEnd(list, "song_search");
        search(query);
        // While the server answers 500, the next scroll asks for the following page and fails.
        AppRun.serverAnswers(500);
        list.scrollBy(0, 5000);
        AppRun.settle(1000);
        // Restarting the server with the same data brings back normal answers; scrolling up and
        // back down then asks for the failed page again.
        AppRun.startServer(data);
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        AppRun.settle(3000);
        // 20 rows are two pages of 10 for the new query: its first page plus the retried second.
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingAScreenWhoseRequestThenFailsLeavesTheAppRunning() throws Exception {
        search("o");
        // Once the first search has answered, the server is swapped for one that drops every
        // request, so each screen opened below has its request fail after it is left.
        serverDropsRequests();
        for (int link : new int[]{R.id.tv_search_artist, R.id.tv_search_albums}) {
            screen(R.string.search).findViewById(link).performClick();
            leave();
        }
        // Going back from the search results returns to the home screen, whose "See all" links are
        // tried next.
        main.onBackPressed();
        for (int link : new int[]{R.id.tv_home_albums_all, R.id.tv_home_artist_all}) {
            screen(R.string.home).findViewById(link).performClick();
            leave();
        }
        // A third search from home, left at once, covers the combined results screen the same way.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("ba", true);
        leave();
        // An empty back stack shows every opened screen was popped and the activity outlived each
        // late failure.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Lets the screen just opened send its request, goes back at once, and lets that request fail meanwhile. */
    private void leave() {
        // Running pending transactions first makes the opened screen attach and send its request
        // before the back press removes it.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // 5000 ms is well past the 300 ms the server holds each request, so the failure arrives
        // after the screen has gone.
        AppRun.settle(5000);
    }

    /** Points the app at a loopback server that drops each request after 300 ms, as a lost network does. */
    private static void serverDropsRequests() throws java.io.IOException {
        // The handler never writes a response; closing the exchange after the delay ends the
        // connection, and the app sees a failed request.
        AppRun.serve(exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps an interruption visible on the server thread
                // instead of dropping it.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
    }

    private static Map<String, String> last(String method) {
        List<Map<String, String>> all = ApiStubServer.received(method);
        // With nothing recorded for the method, get(-1) throws IndexOutOfBoundsException and fails
        // the test at this lookup.
        return all.get(all.size() - 1);
    }

    private static List<String> pages(String method, String type) {
        // Requests without a search_type are dropped, because type.equals(null) is false.
        return ApiStubServer.received(method).stream().filter(p -> type.equals(p.get("search_type")))
                .map(p -> p.get("page")).collect(java.util.stream.Collectors.toList());
    }
}
