/*
 * Exercises the song list screens for a category, banner, artist, album and playlist against the
 * stub API server. It checks the requests each screen sends, the titles it shows, paging while
 * scrolling, search filtering, and playback through PlayerService. It also covers the collapsing
 * header, entry from a push through SplashActivity, and the empty, offline and server-error
 * states. Screens are reached as a user would reach them, from the home lists or the drawer of
 * MainActivity, or are built straight from an intent by open. The play queue and push ids live in
 * static AppState shared with the app, so setUp resets the push ids to "0". The shown helper
 * drains started services, so each play check reads only the start its own tap caused.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obmetra.utils.AppState;
import com.obmetra.utils.UserSession;

import app.model.Song;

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

/** The songs of a category, banner, artist, album and playlist (jobs 16-19): paging, filter, play, header, push entry, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongsOfTest {
    /**
     * Set by openMain; the home and category helpers read lists from its fragments.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The push ids are static and outlive a test, so each test starts from "0", which stands
        // for no push; the push test sets its own.
        AppState.pushCategoryId = "0";
        AppState.pushArtistId = "0";
        AppState.pushAlbumId = "0";
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(1000);
        // The tests tap home rows only after the home songs list has an adapter.
        AppRun.await(() -> ((RecyclerView) homeList(R.id.rv_home_songs)).getAdapter() != null);
    }

    private View homeList(int listId) {
        // Home lists live in the fragment tagged with the home string, so home must be the shown
        // fragment when this is called.
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home)).getView().findViewById(listId);
    }

    /** Taps a row of a home section and shows the screen it opens. */
    private Activity fromHome(int listId, int position) {
        // The view holder at the position must be bound, so only rows already laid out can be
        // tapped this way.
        AppRun.tap(((RecyclerView) homeList(listId)).findViewHolderForAdapterPosition(position).itemView);
        return shown(AppRun.next(main));
    }

    /** Opens the categories from the drawer and taps the category at the position. */
    private Activity category(int position) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_category, 0);
        AppRun.settle(500);
        RecyclerView grid = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.categories)).getView().findViewById(R.id.rv_cat);
        // The grid fills in after the fragment is shown, so the test waits until it has more
        // children than the position it will tap.
        AppRun.await(() -> grid.getChildCount() > position);
        AppRun.tap(grid.getChildAt(position));
        return shown(AppRun.next(main));
    }

    private static Activity shown(Activity screen) {
        AppRun.settle(1000);
        // Drains every service start queued while the screen opened, so assertPlays later sees
        // only the start caused by its own tap.
        while (shadowOf(screen).getNextStartedService() != null) {
            // services started while opening
        }
        return screen;
    }

    private static RecyclerView songList(Activity screen) {
        View list = screen.findViewById(R.id.rv_song_by_cat);
        // Tries the category list id first and falls back to the artist one, so one helper serves
        // every screen kind here.
        return (RecyclerView) (list != null ? list : screen.findViewById(R.id.rv_song_by_artist));
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = songList(screen);
        // Only attached rows are read, so titles lists what is laid out, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_songlist_name)).getText().toString());
        }
        return titles;
    }

    /** Taps the song's row; checks that the player service is asked to play it, from the whole list as queue. */
    private static void play(Activity screen, String title, int queueSize) {
        RecyclerView list = songList(screen);
        // The title must be on screen: indexOf gives -1 otherwise, getChildAt returns null and the
        // click throws.
        list.getChildAt(titles(screen).indexOf(title)).performClick();
        assertPlays(screen, title, queueSize);
    }

    private static void assertPlays(Activity screen, String title, int queueSize) {
        Intent play = shadowOf(screen).getNextStartedService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", play.getAction());
        // The queue becomes the whole list shown, so its size equals the list's count and
        // currentIndex points at the tapped title.
        assertEquals(queueSize, AppState.songList.size());
        assertEquals(title, AppState.songList.get(AppState.currentIndex).getMp3Title());
    }

    /** Waits till the screen's list holds the count of songs. */
    private static void await(Activity screen, int count) {
        // The adapter can be null until the first load finishes, hence the null check before the
        // count.
        AppRun.await(() -> songList(screen).getAdapter() != null && songList(screen).getAdapter().getItemCount() == count);
    }

    private static void scroll(Activity screen, int... steps) {
        // Each dy is applied in turn and work settles once at the end; -5000 then 5000 goes back
        // to the top and down to the bottom again, bringing the end of the list back into view.
        for (int dy : steps) {
            songList(screen).scrollBy(0, dy);
        }
        AppRun.settle(1000);
    }

    @Test
    public void categorySongsFilterAndPlayOne() {
        AppRun.startServer();
        openMain();
        // The category at grid position 4 is the one with id 5, as the received cat_id shows.
        Activity songs = category(4);
        assertEquals(SongByCatActivity.class, songs.getClass());
        await(songs, 4);
        // The first page request carries exactly these three fields, with page numbers starting at
        // 1.
        assertEquals(Map.of("method_name", "cat_songs", "page", "1", "cat_id", "5"), ApiStubServer.received("cat_songs").get(0));
        assertTrue(titles(songs).containsAll(List.of("Jiwi Sereng", "Marsal Ipil", "Rasika Enec", "Jom Nu")));

        // Filtering is done on the loaded rows: the lower-case query matches one capitalised
        // title.
        AppRun.searchView(songs, R.id.toolbar_offline_music).setQuery("enec", false);
        AppRun.await(() -> titles(songs).equals(List.of("Rasika Enec")));
        // the search cleared again: all four shown, and a tap plays from all four
        AppRun.searchView(songs, R.id.toolbar_offline_music).setQuery("", false);
        AppRun.await(() -> titles(songs).size() == 4);
        // Tapping after the filter is cleared must queue all four songs, not the filtered one.
        play(songs, "Jom Nu", 4);
    }

    @Test
    public void bannerSongsComeWithTheBannerAndPlay() {
        AppRun.startServer();
        openMain();
        Activity songs = fromHome(R.id.viewPager_items, 0);
        assertEquals(SongByCatActivity.class, songs.getClass());
        assertTrue(AppRun.texts(songs.getWindow().getDecorView()).contains("New This Week"));
        assertEquals(List.of("Hasa Dak", "Sagun Disom", "Pera Hor", "Rimil Rimil", "Jom Nu"), titles(songs));
        // Banner songs come with the banner from the home data, so the category screen sends no
        // cat_songs request for them.
        assertTrue(ApiStubServer.received("cat_songs").isEmpty());
        play(songs, "Pera Hor", 5);
    }

    @Test
    public void artistSongsWithCollapsingHeaderAndPlayAll() {
        AppRun.startServer();
        openMain();
        Activity songs = fromHome(R.id.rv_home_artist, 0);
        assertEquals(SongByArtistActivity.class, songs.getClass());
        await(songs, 3);
        // The artist screen asks the server by name rather than by id.
        assertEquals("Durga Kisku", ApiStubServer.received("artist_name_songs").get(0).get("artist_name"));
        assertEquals("Durga Kisku", ((CollapsingToolbarLayout) songs.findViewById(R.id.collapsing_play)).getTitle().toString());
        TextView count = songs.findViewById(R.id.tv_playlist_no_song);
        assertEquals("3 Songs", count.getText().toString());

        // the header's count and picture fade out as it collapses
        AppBarLayout header = songs.findViewById(R.id.pb_song_by_artist_appbar);
        // Collapses without animation, then settles so the header's fades have run before the
        // alphas are read.
        header.setExpanded(false, false);
        AppRun.settle(500);
        // Fully collapsed puts the count and picture at alpha 0; expanding again restores the
        // count to 1.
        assertEquals(0f, count.getAlpha(), 0.01f);
        assertEquals(0f, songs.findViewById(R.id.iv_collapse_playlist).getAlpha(), 0.01f);
        header.setExpanded(true, false);
        AppRun.settle(500);
        assertEquals(1f, count.getAlpha(), 0.01f);

        songs.findViewById(R.id.ll_Paly_all_button).performClick();
        assertPlays(songs, titles(songs).get(0), 3);
        // Play all queues the whole list starting at index 0.
        assertEquals(0, AppState.currentIndex);
    }

    @Test
    public void albumSongsAndPlayAll() {
        AppRun.startServer();
        openMain();
        Activity songs = fromHome(R.id.rv_home_albums, 0);
        assertEquals(SongByAlbumActivity.class, songs.getClass());
        await(songs, 6);
        assertEquals("5", ApiStubServer.received("album_songs").get(0).get("album_id"));
        assertEquals("Buru Gada", ((CollapsingToolbarLayout) songs.findViewById(R.id.collapsing_play)).getTitle().toString());
        assertEquals("6 Songs", ((TextView) songs.findViewById(R.id.tv_playlist_no_song)).getText().toString());
        songs.findViewById(R.id.ll_Paly_all_button).performClick();
        assertPlays(songs, titles(songs).get(0), 6);
    }

    @Test
    public void playlistSongsPageOnUntilTheListIsLeftOut() throws Exception {
        // Extends the first playlist in the stub data so it spans more than one page: ten rows
        // come first and twelve in all after paging.
        AppRun.startServer(data -> {
            JsonArray ids = data.getAsJsonArray("playlists").get(0).getAsJsonObject().getAsJsonArray("songs");
            for (String id : new String[]{"1", "4", "5", "6", "7"}) {
                ids.add(id);
            }
        });
        openMain();
        Activity songs = fromHome(R.id.rv_home_playlist, 0);
        assertEquals(SongByPlaylistActivity.class, songs.getClass());
        await(songs, 10);
        assertEquals("1", ApiStubServer.received("playlist_songs").get(0).get("playlist_id"));
        assertEquals("Top Romantic", ((CollapsingToolbarLayout) songs.findViewById(R.id.collapsing_play)).getTitle().toString());
        // Playing from the first page queues the ten songs loaded so far.
        play(songs, "Gate Lagit", 10);

        scroll(songs, 5000);
        await(songs, 12);
        assertEquals("the queue playing from the list grows with it", 12, AppState.songList.size());
        // Going back to the top and down again asks for page 3, which brings nothing new, so the
        // count stays at twelve.
        scroll(songs, -5000, 5000);
        AppRun.await(() -> AppRun.pages("playlist_songs").size() == 3);
        // After that empty page a further trip to the end asks for nothing more, so the pages stay
        // at 1, 2, 3.
        scroll(songs, -5000, 5000);
        assertEquals(List.of("1", "2", "3"), AppRun.pages("playlist_songs"));
        assertEquals(12, songList(songs).getAdapter().getItemCount());
    }

    @Test
    public void categoryPagesLoadOnlyNearTheEndAndStopAtAnEmptyPage() throws Exception {
        // Fifteen copies of the first song, with new ids and titles, make the category long enough
        // for pages of 10, 20, then 25 rows.
        AppRun.startServer(data -> {
            JsonArray all = data.getAsJsonArray("songs");
            for (int i = 1; i <= 15; i++) {
                JsonObject copy = all.get(0).getAsJsonObject().deepCopy();
                copy.addProperty("id", "" + (100 + i));
                copy.addProperty("title", "Extra " + i);
                all.add(copy);
            }
        });
        openMain();
        Activity songs = category(0);
        await(songs, 10);
        // With ten rows the last visible row is already within five of the end, so a 50-pixel
        // scroll is enough to fetch page 2.
        scroll(songs, 50);
        await(songs, 20);
        // back at the top and a little down: the last row shown is more than 5 rows from the end
        scroll(songs, -5000, 50);
        // No page 3 yet: from near the top of 20 rows the last visible row is too far from the
        // end.
        assertEquals(List.of("1", "2"), AppRun.pages("cat_songs"));
        scroll(songs, 5000);
        await(songs, 25);
        scroll(songs, -5000, 5000);
        // Page 4 comes back empty; later trips to the end fetch nothing, leaving four pages and 25
        // rows.
        AppRun.await(() -> AppRun.pages("cat_songs").size() == 4);
        scroll(songs, -5000, 5000);
        assertEquals(List.of("1", "2", "3", "4"), AppRun.pages("cat_songs"));
        assertEquals(25, songList(songs).getAdapter().getItemCount());
    }

    @Test
    public void pushOpensTheCategoryOrArtistAndBackGoesToMain() {
        AppRun.startServer();
        // Marks the app as opened before, so the splash screen runs for a returning user.
        new UserSession(RuntimeEnvironment.getApplication()).setFirstOpen(false);
        AppState.pushCategoryId = "3";
        AppState.pushCategoryName = "Traditional";
        Activity songs = fromPush(SongByCatActivity.class);
        await(songs, 7);
        assertEquals("3", ApiStubServer.received("cat_songs").get(0).get("cat_id"));
        assertBackGoesToMain(songs);

        // an artist push: the artist's own screen, which loads its songs by name
        AppState.pushCategoryId = "0";
        // The category id goes back to "0" so the artist id is the push target the splash screen
        // follows.
        AppState.pushArtistId = "4";
        AppState.pushArtistName = "Durga Kisku";
        songs = fromPush(SongByArtistActivity.class);
        AppRun.await(() -> !ApiStubServer.received("artist_name_songs").isEmpty());
        assertEquals("Durga Kisku", ApiStubServer.received("artist_name_songs").get(0).get("artist_name"));
        assertBackGoesToMain(songs);
    }

    private static Activity fromPush(Class<? extends Activity> screen) {
        // The ispushnoti extra marks the splash screen as opened from a notification; the AppState
        // push ids set by the test pick the target screen.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("ispushnoti", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        // Gives the splash screen 2500 ms to move on to the next activity.
        AppRun.settle(2500);
        Activity songs = shown(AppRun.next(splash));
        assertEquals(screen, songs.getClass());
        return songs;
    }

    private static void assertBackGoesToMain(Activity songs) {
        // Back on a push-opened screen must start MainActivity and finish the list screen.
        songs.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(songs.isFinishing());
    }

    @Test
    public void noSongsNoNetworkAndServerErrorShowTheirMessages() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after it is turned off below.
        NetworkInfo online = net.getActiveNetworkInfo();
        // Durga Kisku's songs go to Lakhi Besra: the first has none, the second six
        AppRun.startServer(data -> data.getAsJsonArray("songs").forEach(song -> {
            if (song.getAsJsonObject().get("artist").getAsString().equals("Durga Kisku")) {
                song.getAsJsonObject().addProperty("artist", "Lakhi Besra");
            }
        }));
        openMain();
        Activity none = fromHome(R.id.rv_home_artist, 0);
        String tryAgain = none.getString(R.string.try_again);
        List<String> noSongs = List.of(none.getString(R.string.err_no_songs_found), tryAgain);
        // The empty view must show exactly the no-songs message and the retry label.
        AppRun.await(() -> AppRun.texts(none.findViewById(R.id.fl_empty)).equals(noSongs));

        AppRun.tap(((RecyclerView) homeList(R.id.rv_home_artist)).findViewHolderForAdapterPosition(1).itemView);
        // The intent comes from the tap, but the screen is built only after the network is gone,
        // so its first load sees no connection.
        Intent lakhi = shadowOf(main).getNextStartedActivity();
        shadowOf(net).setActiveNetworkInfo(null);
        Activity songs = shown(Robolectric.buildActivity(SongByArtistActivity.class, lakhi).setup().get());
        assertEquals(List.of(songs.getString(R.string.err_internet_not_conn), tryAgain), AppRun.texts(songs.findViewById(R.id.fl_empty)));
        shadowOf(net).setActiveNetworkInfo(online);
        // Retrying with the network back loads the six moved songs and hides the empty view.
        songs.findViewById(R.id.btn_empty_try).performClick();
        await(songs, 6);
        assertEquals(View.GONE, songs.findViewById(R.id.fl_empty).getVisibility());

        // With the server stopped, a fresh screen's request fails and the screen shows its error
        // toast.
        ApiStubServer.stop();
        Robolectric.buildActivity(SongByArtistActivity.class, lakhi).setup();
        AppRun.await(() -> "Error On SongByArtistActivity".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the song list screen of that kind for the id, which is also its name, as the app opens it. */
    private static Activity open(Class<? extends Activity> screen, String id) {
        Context app = RuntimeEnvironment.getApplication();
        // The type extra is the label string for the list kind, picked by screen class; any class
        // not named gets the playlist label.
        int type = screen == SongByCatActivity.class ? R.string.categories : screen == SongByArtistActivity.class ? R.string.artist
                : screen == SongByAlbumActivity.class ? R.string.albums : R.string.playlist;
        // id and name share one value, so the artist screen, which asks by name, sends the same
        // value the others send as an id.
        Intent intent = new Intent(app, screen).putExtra("type", app.getString(type)).putExtra("id", id).putExtra("name", id);
        return shown(Robolectric.buildActivity(screen, intent).setup().get());
    }

    /** Waits till the screen shows the message with its retry button, and no progress. */
    private static Activity assertShows(Activity songs, int message) {
        AppRun.await(() -> AppRun.texts(songs.findViewById(R.id.fl_empty)).equals(List.of(songs.getString(message), songs.getString(R.string.try_again))));
        // Category screens have their own progress bar id; the other screens share the artist one.
        View progress = songs.findViewById(songs instanceof SongByCatActivity ? R.id.pb_song_by_cat : R.id.pb_song_by_artist);
        assertEquals(View.GONE, progress.getVisibility());
        return songs;
    }

    /**
     * Category comes last, so loops over this list leave a category screen in their last variable.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(SongByArtistActivity.class, SongByAlbumActivity.class, SongByPlaylistActivity.class, SongByCatActivity.class);

    @Test
    public void emptyErrorAndFailedFirstPagesShowTheirMessagesAndARetryPagesOn() throws Exception {
        AppRun.startServer();
        for (Class<? extends Activity> screen : SCREENS) {
            // Id 99 matches nothing in the stub data, so every screen kind ends on the no-songs
            // message.
            assertShows(open(screen, "99"), R.string.err_no_songs_found);
        }
        // A playlist reply with no playlist, and one whose song list is empty, both count as no
        // songs.
        AppRun.serverReplies("{\"Playlist_songs\":[]}");
        assertShows(open(SongByPlaylistActivity.class, "1"), R.string.err_no_songs_found);
        AppRun.serverReplies("{\"Playlist_songs\":[{\"pid\":\"1\",\"songs_list\":[]}]}");
        assertShows(open(SongByPlaylistActivity.class, "1"), R.string.err_no_songs_found);

        // a song asked for by a link while another list is queued: the server's error keeps the queue
        AppState.openSongId = "1";
        AppState.songList.add(new Song("2", "", "", "", "", "", "", "Jom Nu", "", "", "0", "0", "0", "0"));
        Activity songs = null;
        for (Class<? extends Activity> screen : SCREENS) {
            // Every screen meets a 500 reply and then no server at all, and both end on
            // err_server.
            AppRun.serverAnswers(500);
            assertShows(open(screen, "1"), R.string.err_server);
            AppRun.serverUnreachable();
            songs = assertShows(open(screen, "1"), R.string.err_server);
        }
        // After all eight failures the queue still holds only the one song put there before.
        assertEquals(1, AppState.songList.size());
        assertEquals("Jom Nu", AppState.songList.get(0).getMp3Title());

        // the category's first page, tried again, loads, and the next page follows
        AppRun.startServer();
        // The server is back, and the last screen from the loop, a category, retries: page one
        // loads, and a short scroll fetches page two.
        songs.findViewById(R.id.btn_empty_try).performClick();
        await(songs, 10);
        scroll(songs, 50);
        AppRun.await(() -> AppRun.pages("cat_songs").equals(List.of("1", "2")));
    }

    @Test
    public void aBannerListOnAnArtistAlbumOrPlaylistScreenFetchesNoPages() throws Exception {
        AppRun.startServer(data -> {
            // Twenty extra ids in the first banner make its list long enough to reach the 25 rows
            // asserted below.
            JsonArray ids = data.getAsJsonArray("banners").get(0).getAsJsonObject().getAsJsonArray("songs");
            for (int i = 1; i <= 20; i++) {
                ids.add("" + i);
            }
        });
        openMain();
        AppRun.tap(((RecyclerView) homeList(R.id.viewPager_items)).findViewHolderForAdapterPosition(0).itemView);
        Intent banner = shadowOf(main).getNextStartedActivity();
        for (Class<? extends Activity> screen : SCREENS.subList(0, 3)) {
            // The banner's intent is reused with only the target class changed, so each screen
            // gets the banner's songs instead of its own id.
            Activity songs = shown(Robolectric.buildActivity(screen, new Intent(banner).setClass(main, screen)).setup().get());
            scroll(songs, 5000);
            scroll(songs, 5000);
            // Two trips to the end leave the list at the banner's 25 rows, with no paging.
            assertEquals(25, songList(songs).getAdapter().getItemCount());
        }
        // Settles once more so any late page request would already have reached the server before
        // the check.
        AppRun.settle(2000);
        for (String method : List.of("artist_name_songs", "album_songs", "playlist_songs")) {
            assertEquals(method, List.of(), ApiStubServer.received(method));
        }
    }

    @Test
    public void anArtistNameWithAnAmpersandIsAskedForWhole() {
        AppRun.startServer();
        // The name holds characters that form encoding treats specially; it must reach the server
        // unchanged.
        open(SongByArtistActivity.class, "Durga & Kisku #1 + 5%");
        AppRun.await(() -> !ApiStubServer.received("artist_name_songs").isEmpty());
        assertEquals("Durga & Kisku #1 + 5%", ApiStubServer.received("artist_name_songs").get(0).get("artist_name"));
    }
}
