/*
 * Drives MainActivity under Robolectric against the stub API server to check the category, artist
 * and album lists: filtering, search submit, taps that start the song screens, paging on scroll,
 * and the empty, offline and server-error states. Each test except the adapter one starts the
 * server, and openMain builds the activity into the shared main field. A list is reached through
 * the drawer or a home "see all" label. The helpers then read the fragment on top: grid finds its
 * list, shown its texts, and AppRun.pages the page numbers asked of an endpoint. tearDown stops
 * the server after every test, including tests that restarted it midway.
 */
package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.adapter.CategoryAdapter;
import app.model.Album;
import app.model.Artist;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obmetra.santali.AppRun;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.santali.SongByCatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** Categories, artist list and album list (jobs 13-15): paging, filter, search submit, tap, empty and error states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseListsTest {
    /**
     * Replaced on each openMain, so a test that opens the activity twice works on the second one
     * from then on.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Stops whichever server the test started last, since several tests start a new one
        // midway.
        ApiStubServer.stop();
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(1000);
    }

    /** Opens the categories from the drawer, and waits till they show the text. */
    private void openCategories(String text) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_category, 0);
        AppRun.settle(500);
        // The list loads asynchronously, so the check is repeated until the text shows; the
        // empty-state tests pass an error or "try again" text here instead of a category.
        AppRun.await(() -> shown().contains(text));
    }

    /** "See all" of a home section; waits till its list holds the count. */
    private RecyclerView seeAll(int labelId, int listId, int count) {
        // The home fragment is found by its tag, the home string. Its trending list getting an
        // adapter marks home as filled, and only then is the label clicked.
        View home = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home)).getView();
        AppRun.await(() -> ((RecyclerView) home.findViewById(R.id.rv_home_songs)).getAdapter() != null);
        home.findViewById(labelId).performClick();
        AppRun.settle(500);
        // With count 0, as in the album error test, this holds at once, because count treats a
        // list without an adapter as empty.
        AppRun.await(() -> count(grid(listId)) == count);
        return grid(listId);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private RecyclerView grid(int id) {
        // Looks the id up in whichever fragment is in front, so the same id finds the list of the
        // screen just opened.
        return AppRun.top(main).getView().findViewById(id);
    }

    private List<String> shown() {
        return AppRun.texts(AppRun.top(main).getView());
    }

    private String startedName(String type) {
        // Takes the next activity start recorded by the shadow and checks its class before
        // returning its "name" extra.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type, started.getComponent().getClassName());
        return started.getStringExtra("name");
    }

    @Test
    public void categoriesFilterAndOpenTheSongs() {
        AppRun.startServer();
        openMain();
        openCategories("Dance");
        assertEquals(CategoriesFragment.class, AppRun.top(main).getClass());
        assertEquals(List.of("1"), AppRun.pages("cat_list"));
        assertTrue(shown().containsAll(List.of("Santali Modern", "DJ Santali", "Traditional", "Devotional", "Dance")));

        // Without submitting, the query only filters the loaded list, so "dan" leaves just Dance.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("dan", false);
        AppRun.await(() -> shown().equals(List.of("Dance")));

        // After the filter Dance is the first child, so the intent carries Dance's id "5".
        AppRun.tap(grid(R.id.rv_cat).getChildAt(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("id"));
        assertEquals("Dance", open.getStringExtra("name"));
        assertEquals(main.getString(R.string.categories), open.getStringExtra("type"));
    }

    @Test
    public void artistListOpensAnArtistAndSearchSubmitSearchesArtists() {
        AppRun.startServer();
        openMain();
        // The list holds six artists; the second child is Ramesh Hansda, whose name the started
        // activity must carry.
        AppRun.tap(seeAll(R.id.tv_home_artist_all, R.id.rv_cat, 6).getChildAt(1));
        assertEquals(ArtistListFragment.class, AppRun.top(main).getClass());
        assertEquals("Ramesh Hansda", startedName(SongByArtistActivity.class.getName()));

        // Submitting the query replaces the list with the artist search screen instead of
        // filtering it.
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("murmu", true);
        AppRun.settle(500);
        assertEquals(ArtistSearchFragment.class, AppRun.top(main).getClass());
        AppRun.await(() -> shown().equals(List.of("Sona Murmu")));
        // The first song_search request the stub received; its fields give the search type and the
        // text as typed.
        Map<String, String> search = ApiStubServer.received("song_search").get(0);
        assertEquals("artist", search.get("search_type"));
        assertEquals("murmu", search.get("search_text"));
    }

    @Test
    public void albumListOpensAnAlbumAndSearchSubmitSearchesAlbums() {
        AppRun.startServer();
        openMain();
        AppRun.tap(seeAll(R.id.tv_home_albums_all, R.id.rv_albums, 5).getChildAt(1));
        assertEquals(AlbumListFragment.class, AppRun.top(main).getClass());
        assertEquals("Sohrae Sin", startedName(SongByAlbumActivity.class.getName()));

        // As in the artist case, but submitting from the album list must send search_type "album".
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("baha parab", true);
        AppRun.settle(500);
        assertEquals(SearchAlbumsFragment.class, AppRun.top(main).getClass());
        AppRun.await(() -> shown().contains("Baha Parab"));
        Map<String, String> search = ApiStubServer.received("song_search").get(0);
        assertEquals("album", search.get("search_type"));
        assertEquals("baha parab", search.get("search_text"));
    }

    @Test
    public void filteringPassesOverALoadingRow() {
        Context context = RuntimeEnvironment.getApplication();
        // The trailing null is the loading row. Both filters must pass over it and keep just the
        // one matching entry, so each adapter ends with one item.
        AlbumAdapter albums = new AlbumAdapter(context, new ArrayList<>(Arrays.asList(new Album("1", "Sohrae", "", ""), null)), true);
        CategoryAdapter artists = new CategoryAdapter(context, new ArrayList<>(Arrays.asList(new Artist("1", "Sita Tudu", "", ""), null)));
        albums.getFilter().filter("soh");
        artists.getFilter().filter("sita");
        AppRun.await(() -> albums.getItemCount() == 1 && artists.getItemCount() == 1);
    }

    @Test
    public void scrollingLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        // Adds albums 6 to 25 as copies of the first, making 25. At ten a page that gives pages of
        // 10, 10 and 5, and page four comes back empty.
        AppRun.startServer(data -> {
            JsonArray albums = data.getAsJsonArray("albums");
            for (int i = 6; i <= 25; i++) {
                JsonObject album = albums.get(0).getAsJsonObject().deepCopy();
                album.addProperty("aid", "" + i);
                album.addProperty("album_name", "Album " + i);
                albums.add(album);
            }
        });
        openMain();
        RecyclerView grid = seeAll(R.id.tv_home_albums_all, R.id.rv_albums, 10);
        // Scrolling up must not start a load, so the list stays at page one.
        grid.scrollBy(0, -50);
        AppRun.settle(1000);
        assertEquals("scrolling up loads nothing", List.of("1"), AppRun.pages("album_list"));

        // Each scroll to the bottom adds one page: 10 grows to 20, then to 25.
        for (int count : new int[]{20, 25}) {
            grid.scrollBy(0, 10000);
            AppRun.await(() -> count(grid) == count);
        }
        // The next scroll asks for page four, which is empty; waiting on the request count and
        // then a while longer lets its answer be handled.
        grid.scrollBy(0, 10000);
        AppRun.await(() -> AppRun.pages("album_list").size() == 4);
        AppRun.settle(1000);
        assertEquals(List.of("1", "2", "3", "4"), AppRun.pages("album_list"));
        // page 4 was empty: the end; scrolling asks for nothing more and the list stays
        grid.scrollBy(0, -10000);
        // Scrolling up and back down after the empty page must not ask for a fifth page, and all
        // 25 albums stay, with the last one shown.
        grid.scrollBy(0, 10000);
        AppRun.settle(3000);
        assertEquals(4, AppRun.pages("album_list").size());
        assertEquals(25, grid.getAdapter().getItemCount());
        assertTrue(shown().contains("Album 25"));
    }

    /** Adds 25 copies of the list's first entry, with new ids and the names prefix 1 to prefix 25. */
    static void copies(JsonArray list, String id, String name, String prefix) {
        // New ids run from 101 to 125, so a list of five albums grows to thirty, three full pages
        // of ten.
        for (int i = 1; i <= 25; i++) {
            JsonObject copy = list.get(0).getAsJsonObject().deepCopy();
            copy.addProperty(id, "" + (100 + i));
            copy.addProperty(name, prefix + i);
            list.add(copy);
        }
    }

    @Test
    public void albumListAfterAServerErrorTryAgainAndScrollingLoadAndAFailedPageIsAskedAgain() throws Exception {
        // The same change is passed to every restart, so each new server serves the same thirty
        // albums.
        Consumer<JsonObject> more = data -> copies(data.getAsJsonArray("albums"), "aid", "album_name", "Album ");
        AppRun.startServer(more);
        openMain();
        // The next answers carry status 500, so the album list's first page fails; seeAll is told
        // to wait for 0 items, which holds at once.
        AppRun.serverAnswers(500);
        seeAll(R.id.tv_home_albums_all, R.id.rv_albums, 0);
        String tryAgain = main.getString(R.string.try_again);
        AppRun.await(() -> shown().contains(tryAgain));
        assertEquals(List.of(main.getString(R.string.err_server), tryAgain), shown());

        // A fresh server with the same albums: try again must reload page one, and then a scroll
        // loads page two.
        AppRun.startServer(more);
        AppRun.top(main).getView().findViewById(R.id.btn_empty_try).performClick();
        RecyclerView grid = grid(R.id.rv_albums);
        AppRun.await(() -> count(grid) == 10);
        grid.scrollBy(0, 10000);
        AppRun.await(() -> count(grid) == 20);

        // With the server out of reach, page three fails, and the list's progress bar must not be
        // left showing.
        AppRun.serverUnreachable();
        grid.scrollBy(0, 10000);
        AppRun.settle(1000);
        assertEquals(View.GONE, AppRun.top(main).getView().findViewById(R.id.pb_albums).getVisibility());
        AppRun.startServer(more);
        // Scrolling away and back asks for the failed page again. The server started just before
        // has recorded only page three, so the failed page was not skipped and pages one and two
        // were not fetched again.
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        AppRun.await(() -> count(grid) == 30);
        assertEquals(List.of("3"), AppRun.pages("album_list"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi") // a phone on its side: ten artists fill more than a screen
    public void artistListAsksAgainForAPageThatFoundNoNetworkOrAServerError() throws Exception {
        // The online network info is kept so it can be restored after the offline step.
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // Six artists plus 25 copies gives 31, more than the first page of ten.
        Consumer<JsonObject> more = data -> copies(data.getAsJsonArray("artists"), "id", "artist_name", "Artist ");
        AppRun.startServer(more);
        openMain();
        RecyclerView grid = seeAll(R.id.tv_home_artist_all, R.id.rv_cat, 10);
        // With no network, the scroll to the bottom cannot load page two.
        shadowOf(net).setActiveNetworkInfo(null);
        grid.scrollBy(0, 10000);
        AppRun.settle(500);

        shadowOf(net).setActiveNetworkInfo(online);
        // Online again but answering 500: the retried page fails again, shows the slow-network
        // toast and hides the progress bar.
        AppRun.serverAnswers(500);
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        AppRun.await(() -> "Network Speed Slow".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, AppRun.top(main).getView().findViewById(R.id.pb_cat).getVisibility());
        AppRun.startServer(more);
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        // With a working server a third try loads page two, the only page the new server records.
        AppRun.await(() -> count(grid) == 20);
        assertEquals(List.of("2"), AppRun.pages("artist_list"));
    }

    @Test
    public void noNetworkServerErrorAndNoDataShowTheirMessagesAndTryAgainReloads() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // The stub answers with an empty category list, which must show the no-categories message.
        AppRun.startServer(data -> data.add("categories", new JsonArray()));
        String tryAgain = RuntimeEnvironment.getApplication().getString(R.string.try_again);
        openMain();
        openCategories(tryAgain);
        assertEquals(List.of(main.getString(R.string.err_no_cat_found), tryAgain), shown());
        // Stopped so that nothing answers once the device is back online below.
        ApiStubServer.stop();

        shadowOf(net).setActiveNetworkInfo(null);
        // A fresh MainActivity opened while offline must show the no-internet message.
        openMain();
        openCategories(tryAgain);
        assertEquals(List.of(main.getString(R.string.err_internet_not_conn), tryAgain), shown());

        // online, but the server down
        shadowOf(net).setActiveNetworkInfo(online);
        // Online but with no server, try again ends in the server-error message and the
        // slow-network toast.
        AppRun.top(main).getView().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> shown().equals(List.of(main.getString(R.string.err_server), tryAgain)));
        assertEquals("Network Speed Slow", ShadowToast.getTextOfLatestToast());

        // With the server back, try again fills the five categories from page one, and the
        // try-again button goes away.
        AppRun.startServer();
        AppRun.top(main).getView().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> count(grid(R.id.rv_cat)) == 5);
        assertEquals(List.of("1"), AppRun.pages("cat_list"));
        assertFalse(shown().contains(tryAgain));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp-xhdpi") // a screen too small for the ten categories of a page
    public void anErrorStatusShowsTheServerErrorAndAFailedPageIsAskedForAgain() throws Exception {
        // Twenty categories make two pages of ten; the short screen lets a scroll reach the end of
        // the first page.
        AppRun.startServer(data -> {
            JsonArray categories = data.getAsJsonArray("categories");
            while (categories.size() < 20) {
                categories.add(categories.get(0).deepCopy());
            }
        });
        openMain();
        // Home must have had its answer first, so the 500 reaches the category list and not home.
        AppRun.await(() -> ApiStubServer.received("home").size() == 1);
        // The stub's address, taken from the system property and put back after each failure mode,
        // so that the next requests reach the stub again.
        String stub = System.getProperty("santali.api");
        AppRun.serverAnswers(500);
        openCategories(main.getString(R.string.err_server));
        System.setProperty("santali.api", stub);
        AppRun.top(main).getView().findViewById(R.id.btn_empty_try).performClick();
        AppRun.await(() -> count(grid(R.id.rv_cat)) == 10);
        RecyclerView grid = grid(R.id.rv_cat);
        AppRun.serverUnreachable();
        grid.scrollBy(0, 10000);
        AppRun.settle(100);
        // The progress bar hiding marks the failed load of page two as finished.
        AppRun.await(() -> AppRun.top(main).getView().findViewById(R.id.pb_cat).getVisibility() == View.GONE);
        System.setProperty("santali.api", stub);
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        AppRun.await(() -> count(grid) == 20);
        // This stub saw page one after try again and page two on the retry.
        assertEquals(List.of("1", "2"), AppRun.pages("cat_list"));
    }

    @Test
    public void aRequestThatFailsAfterTheCategoriesAreLeftChangesNothing() throws Exception {
        AppRun.startServer();
        openMain();
        AppRun.await(() -> ApiStubServer.received("home").size() == 1);
        // a server that breaks the connection once the latch opens
        CountDownLatch drop = new CountDownLatch(1);
        // From here on, every request waits on the latch in the server's thread and is then closed
        // without an answer, so the category load is still pending when the user goes back.
        AppRun.serve(exchange -> {
            try {
                drop.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_category, 0);
        AppRun.settle(500);
        // Back leaves the categories while their first page is still unanswered.
        main.onBackPressed();
        AppRun.settle(500);
        // Only now does the request fail, after its fragment is gone.
        drop.countDown();
        AppRun.settle(2000);
        // The late failure must not put a fragment back on the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
