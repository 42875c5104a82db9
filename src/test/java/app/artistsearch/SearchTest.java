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

import java.util.List;
import java.util.Map;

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
    private MainActivity main;

    @Before
    public void setUp() {
        AppRun.startServer();
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
        AppState.countryCode = "";
        main = AppRun.startMain();
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    /** Submits the query in the search box of the screen on top, as the user does. */
    private void search(String query) {
        AppRun.searchView(main, R.id.toolbar_offline_music).setQuery(query, true);
        AppRun.settle(3000);
    }

    private View screen(int tag) {
        return AppRun.screen(main, tag);
    }

    @Test
    public void combinedResultsPlaySongsAndOpenArtistsAndAlbums() {
        search("ba");
        List<String> shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.containsAll(List.of("Baha Sereng", "Baha Dance Mix", "Dular Baha",
                "Babulal Soren", "Baha Parab")));
        assertEquals(List.of("(3)", "(1)", "(1)"), List.of(shown.get(shown.indexOf("Songs") + 1),
                shown.get(shown.indexOf("Artists") + 1), shown.get(shown.indexOf("Albums") + 1)));

        RecyclerView songs = screen(R.string.search).findViewById(R.id.rv_search_songs);
        songs.getLayoutManager().findViewByPosition(2).findViewById(R.id.iv_recent).performClick();
        Intent play = shadowOf(main).getNextStartedService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals(3, AppState.songList.size());
        assertEquals("Dular Baha", AppState.songList.get(AppState.currentIndex).getMp3Title());

        AppRun.tap(((RecyclerView) screen(R.string.search).findViewById(R.id.rv_search_artist)).getChildAt(0));
        Activity artist = AppRun.next(main);
        AppRun.settle(3000);
        assertEquals(SongByArtistActivity.class, artist.getClass());
        assertTrue(AppRun.texts(artist.getWindow().getDecorView()).contains("Sohrae Enec"));

        AppRun.tap(((RecyclerView) screen(R.string.search).findViewById(R.id.rv_search_albums)).getChildAt(0));
        Activity album = AppRun.next(main);
        AppRun.settle(3000);
        assertEquals(SongByAlbumActivity.class, album.getClass());
        assertTrue(AppRun.texts(album.getWindow().getDecorView()).contains("Dular Gate"));
    }

    @Test
    public void ownSearchBoxReplacesResultsAndNothingFoundShowsTheEmptyView() {
        search("rimil");
        search("zzz");
        List<String> shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.err_no_data_found)));
        assertTrue(shown.toString(), !shown.contains("Songs") && !shown.contains("Artists"));
        search("dak");
        shown = AppRun.texts(screen(R.string.search));
        assertTrue(shown.toString(), shown.contains("(3)") && shown.contains("Hasa Dak") && !shown.contains("Rimil Rimil"));
        assertEquals("dak", last("song_search").get("search_text"));
    }

    @Test
    public void allSongsLinkPagesToTheEndAndHasItsOwnSearchBox() {
        search("a");
        screen(R.string.search).findViewById(R.id.tv_search_songs_all).performClick();
        AppRun.settle(3000);
        RecyclerView list = screen(R.string.search_songs).findViewById(R.id.rv_latest);
        assertEquals(10, list.getAdapter().getItemCount());
        AppRun.scrollToEnd(list, "song_search");
        assertEquals(25, list.getAdapter().getItemCount());
        // pages 1-3 hold songs, page 4 is empty and ends the paging
        assertEquals(List.of("1", "2", "3", "4"), pages("song_search", "songs"));

        list.scrollToPosition(0);
        AppRun.settle(500);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.ll_songlist).performClick();
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        assertEquals(25, AppState.songList.size());

        search("remix");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1", last("song_search").get("page"));
    }

    @Test
    public void artistSearchLinkSearchesTheSameQueryAndOpensTheArtist() {
        search("ba");
        screen(R.string.search).findViewById(R.id.tv_search_artist).performClick();
        AppRun.settle(3000);
        View artists = screen(R.string.search_artist);
        assertEquals("ba", last("song_search").get("search_text"));
        assertTrue(AppRun.texts(artists).contains("Babulal Soren"));

        search("tudu");
        assertTrue(AppRun.texts(artists).contains("Mina Tudu") && !AppRun.texts(artists).contains("Babulal Soren"));
        AppRun.tap(((RecyclerView) artists.findViewById(R.id.rv_cat)).getChildAt(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByArtistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Mina Tudu", open.getStringExtra("name"));

        search("zzz");
        assertTrue(AppRun.texts(artists).contains(main.getString(R.string.err_no_artist_found)));
    }

    @Test
    public void albumSearchLinkPagesAlbumsWithItsOwnSearchBoxAndOpensTheAlbum() {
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
        assertEquals("5", open.getStringExtra("id"));
    }

    private static Map<String, String> last(String method) {
        List<Map<String, String>> all = ApiStubServer.received(method);
        return all.get(all.size() - 1);
    }

    private static List<String> pages(String method, String type) {
        return ApiStubServer.received(method).stream().filter(p -> type.equals(p.get("search_type")))
                .map(p -> p.get("page")).collect(java.util.stream.Collectors.toList());
    }
}
