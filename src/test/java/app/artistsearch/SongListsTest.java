package app.artistsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obmetra.santali.AppRun;
import com.obmetra.santali.LoginActivity;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.UserSession;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

/** All songs, trending, latest, favourites and recently played: paging, filter, play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongListsTest {
    private MainActivity main;
    private ServiceController<PlayerService> service;
    private int startId;

    @Before
    public void setUp() {
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.adsEnabled = true;
        AppState.loginInProgress = false;
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
        // what the app started on its way up is not this test's concern
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ApiStubServer.stop();
    }

    private void select(int navItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        AppRun.settle(3000);
    }

    private View screen(int tag) {
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(tag)).getView();
    }

    private void click(int tag, int viewId) {
        screen(tag).findViewById(viewId).performClick();
        AppRun.settle(3000);
    }

    private static void scrollToEnd(RecyclerView list) {
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, 5000);
            AppRun.settle(1500);
        }
    }

    /** Taps the song row at that position, as a finger does. */
    private static void play(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.settle(300);
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.ll_songlist).performClick();
    }

    /** The player service, as the system runs it, takes the play request the screen sent. */
    private void runPlayer() {
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        AppRun.settle(300);
    }

    private static List<String> pages(String method) {
        return ApiStubServer.received(method).stream().map(p -> p.get("page")).collect(Collectors.toList());
    }

    @Test
    public void allSongsPagesToTheEndPlaysAndSearchOpensTheSongSearch() {
        AppRun.startServer();
        start();
        select(R.id.nav_allsongs);
        RecyclerView list = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(List.of("1", "2", "3", "4"), pages("all_songs"));

        play(list, 11);
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        assertEquals("all", AppState.authToken);
        assertEquals(30, AppState.songList.size());
        assertEquals("Sin Chando", AppState.songList.get(AppState.currentIndex).getMp3Title());

        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("remix", true);
        AppRun.settle(3000);
        List<String> shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.contains("Dak Rimil Remix") && shown.contains("Enec Sereng Remix"));
    }

    @Test
    public void trendingPagesMostViewedFirstUntilTheListIsLeftOut() {
        AppRun.startServer();
        start();
        click(R.string.home, R.id.tv_home_songs_all);
        RecyclerView list = screen(R.string.trending_songs).findViewById(R.id.rv_song_by_cat);
        assertEquals("Gate Lagit", AppRun.texts(list.getChildAt(0)).get(0));
        scrollToEnd(list);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(List.of("1", "2", "3", "4"), pages("trading_song"));
        play(list, 1);
        assertEquals("Jiwi Sereng", AppState.songList.get(AppState.currentIndex).getMp3Title());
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
        AppRun.settle(500);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hor Disom", AppRun.texts(list.getChildAt(1)).get(0));
        play(list, 1);
        assertEquals("lat", AppState.authToken);
        assertEquals("Hor Disom", AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    @Test
    public void favouritesAskForLoginWhenLoggedOut() {
        AppRun.startServer();
        start();
        select(R.id.nav_favourite);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        click(R.string.home, R.id.favourite_all);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ApiStubServer.received("favourite_songs").isEmpty());
    }

    @Test
    public void favouritesListTheUsersSongsAndRemovingOneUpdatesTheList() {
        AppRun.startServer();
        new UserSession(main()).saveUser("u12", "Sita Hembrom", "sita@example.com", null, true);
        new UserSession(main()).setLoggedIn(true);
        AppState.loginInProgress = true;
        start();
        select(R.id.nav_allsongs);
        RecyclerView all = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        for (int position : new int[] {0, 2}) {
            play(all, position);
            main.findViewById(R.id.iv_max_fav).performClick();
            AppRun.settle(2000);
        }
        select(R.id.nav_favourite);
        RecyclerView favourites = screen(R.string.favourite).findViewById(R.id.rv_latest);
        assertEquals(2, favourites.getAdapter().getItemCount());
        assertEquals("Dular Gate", AppRun.texts(favourites.getChildAt(0)).get(0));
        assertEquals("u12", ApiStubServer.received("favourite_songs").get(0).get("user_id"));

        play(favourites, 0);
        assertEquals("fav", AppState.authToken);
        main.findViewById(R.id.iv_max_fav).performClick();
        AppRun.settle(2000);
        select(R.id.nav_favourite);
        favourites = screen(R.string.favourite).findViewById(R.id.rv_latest);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Rimil Dak", AppRun.texts(favourites.getChildAt(0)).get(0));
    }

    @Test
    public void recentlyPlayedShowsTheLatestThirtyMostRecentFirstFiltersAndPlays() throws Exception {
        // two songs more than the recent list keeps
        AppRun.startServer(data -> {
            JsonArray songs = data.getAsJsonArray("songs");
            for (int i = 31; i <= 32; i++) {
                JsonObject extra = songs.get(i - 31).getAsJsonObject().deepCopy();
                extra.addProperty("id", String.valueOf(i));
                extra.addProperty("title", "Extra Song " + i);
                songs.add(extra);
            }
        });
        System.out.println("DBG0 " + System.currentTimeMillis());
        start();
        select(R.id.nav_allsongs);
        RecyclerView all = screen(R.string.all_songs).findViewById(R.id.rv_song_by_cat);
        scrollToEnd(all);
        System.out.println("DBG1 " + System.currentTimeMillis());
        play(all, 0);
        runPlayer();
        for (int i = 1; i < 32; i++) {
            service.withIntent(new Intent(main, PlayerService.class).setAction("action.ACTION_NEXT")).startCommand(0, ++startId);
        }
        System.out.println("DBG2 " + System.currentTimeMillis());
        service.destroy();
        service = null;

        select(R.id.nav_home);
        click(R.string.home, R.id.recent_all);
        RecyclerView recent = screen(R.string.recently_played).findViewById(R.id.rv_recent);
        System.out.println("DBG " + System.currentTimeMillis() + " " + new com.obmetra.utils.SongDatabase(main).getRecentSongs(true, "40").stream().map(x -> x.getMp3Title()).collect(Collectors.toList()));
        assertEquals(30, recent.getAdapter().getItemCount());
        assertEquals("Extra Song 32", AppRun.texts(recent.getChildAt(0)).get(0));
        assertEquals("Extra Song 31", AppRun.texts(recent.getChildAt(1)).get(0));

        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery("dak", true);
        AppRun.settle(500);
        // "Rimil Dak", played first, is past the thirty kept
        assertEquals(2, recent.getAdapter().getItemCount());
        assertEquals("Hasa Dak", AppRun.texts(recent.getChildAt(0)).get(0));
        play(recent, 0);
        assertEquals("recent", AppState.authToken);
        assertEquals("Hasa Dak", AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    private static android.app.Application main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
