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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obmetra.santali.AppRun;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.santali.SongByAlbumActivity;
import com.obmetra.santali.SongByArtistActivity;
import com.obmetra.santali.SongByCatActivity;
import com.obmetra.utils.AppState;
import com.obmetra.utils.GlobalBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/** Categories, artist list and album list (jobs 13-15): paging, filter, search submit, tap, empty and error states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseListsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        AppState.songList = new ArrayList<>();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.downloadCount = "0";
        AppState.countryCode = "";
        AppState.searchText = "";
        GlobalBus.getBus().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
    }

    private void openCategories() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_category, 0);
        AppRun.settle(3000);
    }

    /** "See all" of a home section. */
    private void seeAll(int labelId) {
        main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home)).getView().findViewById(labelId).performClick();
        AppRun.settle(3000);
    }

    private Fragment top() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    private RecyclerView grid(int id) {
        return top().getView().findViewById(id);
    }

    private List<String> shown() {
        return AppRun.texts(top().getView());
    }

    private String startedName(String type) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type, started.getComponent().getClassName());
        return started.getStringExtra("name");
    }

    private static List<String> pages(String method) {
        List<String> pages = new ArrayList<>();
        for (Map<String, String> request : ApiStubServer.received(method)) {
            pages.add(request.get("page"));
        }
        return pages;
    }

    @Test
    public void categoriesFilterAndOpenTheSongs() {
        AppRun.startServer();
        openMain();
        openCategories();
        assertEquals(CategoriesFragment.class, top().getClass());
        assertEquals(List.of("1"), pages("cat_list"));
        assertTrue(shown().containsAll(List.of("Santali Modern", "DJ Santali", "Traditional", "Devotional", "Dance")));

        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("dan", false);
        AppRun.settle(500);
        assertEquals(List.of("Dance"), shown());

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
        seeAll(R.id.tv_home_artist_all);
        assertEquals(ArtistListFragment.class, top().getClass());
        assertEquals(6, grid(R.id.rv_cat).getAdapter().getItemCount());
        AppRun.tap(grid(R.id.rv_cat).getChildAt(1));
        assertEquals("Ramesh Hansda", startedName(SongByArtistActivity.class.getName()));

        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("murmu", true);
        AppRun.settle(3000);
        assertEquals(ArtistSearchFragment.class, top().getClass());
        Map<String, String> search = ApiStubServer.received("song_search").get(0);
        assertEquals("artist", search.get("search_type"));
        assertEquals("murmu", search.get("search_text"));
        assertEquals(List.of("Sona Murmu"), shown());
    }

    @Test
    public void albumListOpensAnAlbumAndSearchSubmitSearchesAlbums() {
        AppRun.startServer();
        openMain();
        seeAll(R.id.tv_home_albums_all);
        assertEquals(AlbumListFragment.class, top().getClass());
        assertEquals(5, grid(R.id.rv_albums).getAdapter().getItemCount());
        AppRun.tap(grid(R.id.rv_albums).getChildAt(1));
        assertEquals("Sohrae Sin", startedName(SongByAlbumActivity.class.getName()));

        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("baha parab", true);
        AppRun.settle(3000);
        assertEquals(SearchAlbumsFragment.class, top().getClass());
        Map<String, String> search = ApiStubServer.received("song_search").get(0);
        assertEquals("album", search.get("search_type"));
        assertEquals("baha parab", search.get("search_text"));
        assertTrue(shown().contains("Baha Parab"));
    }

    @Test
    public void scrollingLoadsTheNextPageUntilAnEmptyOne() throws Exception {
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
        seeAll(R.id.tv_home_albums_all);
        RecyclerView grid = grid(R.id.rv_albums);
        assertEquals(10, grid.getAdapter().getItemCount());
        grid.scrollBy(0, -50);
        AppRun.settle(1000);
        assertEquals("scrolling up loads nothing", List.of("1"), pages("album_list"));

        for (int count : new int[]{20, 25}) {
            grid.scrollBy(0, 10000);
            AppRun.settle(3000);
            assertEquals(count, grid.getAdapter().getItemCount());
        }
        grid.scrollBy(0, 10000);
        AppRun.settle(3000);
        assertEquals(List.of("1", "2", "3", "4"), pages("album_list"));
        // page 4 was empty: the end; scrolling asks for nothing more and the list stays
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        AppRun.settle(3000);
        assertEquals(4, pages("album_list").size());
        assertEquals(25, grid.getAdapter().getItemCount());
        assertTrue(shown().contains("Album 25"));
    }

    @Test
    public void noNetworkServerErrorAndNoDataShowTheirMessagesAndTryAgainReloads() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        AppRun.startServer(data -> data.add("categories", new JsonArray()));
        openMain();
        openCategories();
        assertEquals(List.of(main.getString(R.string.err_no_cat_found), main.getString(R.string.try_again)), shown());
        ApiStubServer.stop();

        shadowOf(net).setActiveNetworkInfo(null);
        openMain();
        openCategories();
        assertEquals(List.of(main.getString(R.string.err_internet_not_conn), main.getString(R.string.try_again)), shown());

        // online, but the server down
        shadowOf(net).setActiveNetworkInfo(online);
        View tryAgain = top().getView().findViewById(R.id.btn_empty_try);
        tryAgain.performClick();
        AppRun.settle(3000);
        assertEquals("Network Speed Slow", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(main.getString(R.string.err_server), main.getString(R.string.try_again)), shown());

        AppRun.startServer();
        top().getView().findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle(3000);
        assertEquals(List.of("1"), pages("cat_list"));
        assertEquals(5, grid(R.id.rv_cat).getAdapter().getItemCount());
        assertFalse(shown().contains(main.getString(R.string.try_again)));
    }
}
