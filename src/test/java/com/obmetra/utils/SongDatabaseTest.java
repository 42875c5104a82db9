/*
 * Runs SongDatabase on Robolectric's application context and checks recent songs, favourites,
 * playlists, downloads and the saved app details. Several checks read or set static fields of
 * AppState, so tearDown puts three of them back after each test. The last test also calls tearDown
 * mid-way to clear values before they are restored from the database. The helpers build songs that
 * differ by id and reduce results to lists of ids or names for comparison.
 */
package com.obmetra.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.AppConfig;
import app.model.MediaGroup;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the app's local store (issue 5): recent songs, favourites, playlists, downloads, app details. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseTest {
    private final SongDatabase db = new SongDatabase(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // These are the values the tests expect at start; the recent-songs test lowers recentLimit
        // to "2".
        AppState.recentLimit = "30";
        AppState.publisherId = "";
        AppState.interstitialAdClicks = 3;
    }

    @Test
    public void recentSongsComeNewestFirstOnceEachUpToTheLimitAndApartByKind() {
        // songs played within the same millisecond keep the order they were played in
        for (String id : new String[]{"1", "2", "3", "4", "2"}) {
            // The id "2" is added twice, and the second add moves it to the front instead of
            // adding a copy, leaving 2, 4, 3, 1 in the true list.
            db.addToRecent(song(id), true);
        }
        // Passing false puts "9" in the other kind's list, which the true list never shows.
        db.addToRecent(song("9"), false);
        // The second argument caps the result, so "3" of the four songs gives 2, 4, 3.
        assertEquals(asList("2", "4", "3"), ids(db.loadRecentSongs(true, "3")));
        assertEquals(asList("9"), ids(db.getRecentSongs(false, "30")));
        // at each start the lists are cut to AppState.recentLimit songs
        AppState.recentLimit = "2";
        // prepare trims each kind's list to the limit of "2". The true list keeps 2 and 4 even
        // when 30 are asked for later, and the false list keeps its one song.
        db.prepare();
        assertEquals(asList("2", "4"), ids(db.loadRecentSongs(true, "30")));
        assertEquals(asList("9"), ids(db.loadRecentSongs(false, "30")));
    }

    @Test
    public void favouriteIsToggledBySongId() {
        // A second add of the same id still leaves the song a favourite; only removeFromFavourite
        // clears it.
        db.addToFavourite(song("5"));
        db.addToFavourite(song("5"));
        assertTrue(db.isFavourite("5"));
        db.removeFromFavourite("5");
        assertFalse(db.isFavourite("5"));
    }

    @Test
    public void playlistsOfEachKindHoldASongOnceAndCallersRemoveItFromAllOfThatKind() {
        // createPlaylist and addPlaylist both return every playlist of that kind, in creation
        // order.
        assertEquals(asList("Road"), names(db.createPlaylist("Road", true)));
        List<MediaGroup> online = db.addPlaylist("Hills", true);
        assertEquals(asList("Road", "Hills"), names(online));
        String road = online.get(0).getGroupId();
        // A playlist made with false is kept apart from the true ones, so only Home is listed for
        // false.
        String home = db.createPlaylist("Home", false).get(0).getGroupId();
        assertEquals(asList("Home"), names(db.getPlaylists(false)));
        // "1" is added to Road twice but stored once, so Road's items are 1, 2.
        for (String id : new String[]{"1", "2", "1"}) {
            db.addToPlaylist(song(id), road, true);
        }
        // The same song also goes into Hills and into the false-kind Home.
        db.addToPlaylist(song("1"), online.get(1).getGroupId(), true);
        db.addToPlaylist(song("1"), home, false);
        assertEquals(asList("1", "2"), db.getPlaylists(true).get(0).getItems());
        // Song "1" leaves every true-kind playlist, Road and Hills, while Home still holds it.
        db.removeFromPlaylist("1", true);
        assertEquals(asList("2"), ids(db.getPlaylistSongs(road, true)));
        assertEquals(asList(asList("2"), asList(), asList("1")), asList(db.getPlaylists(true).get(0).getItems(),
                db.getPlaylists(true).get(1).getItems(), db.getPlaylists(false).get(0).getItems()));
        // removeSong with false then empties Home.
        db.removeSong("1", false);
        assertEquals(0, db.getPlaylistSongs(home, false).size());
        // Deleting Road leaves only Hills of the true kind.
        db.deletePlaylist(road, true);
        assertEquals(asList("Hills"), names(db.getPlaylists(true)));
    }

    @Test
    public void downloadsAreListedInOrderWithTheirFileNamePartUntilRemoved() {
        Song seven = song("7");
        // The extra info is stored with the download and comes back unchanged from getDownloads.
        seven.setExtraInfo("_7.mp3");
        db.addDownload(seven);
        db.addDownload(song("3"));
        // Downloads come back in the order they were added.
        assertEquals(asList("7", "3"), ids(db.getDownloads()));
        assertEquals("_7.mp3", db.getDownloads().get(0).getExtraInfo());
        assertTrue(db.isDownloaded("7"));
        db.removeDownload("7");
        assertFalse(db.isDownloaded("7"));
        assertEquals(asList("3"), ids(db.getDownloads()));
    }

    @Test
    public void appDetailsAreSavedReplacedAndRestoredAfterTheTablesAreCreatedAgain() {
        // Nothing has been saved yet, so restoring reports false.
        assertFalse(db.restoreAppDetails());
        AppState.appInfo = new AppConfig("Santali", "logo", "About", "2.0", "Me", "123", "a@b.c", "site", "pp", "Dev");
        AppState.publisherId = "pub-1";
        AppState.interstitialAdClicks = 5;
        AppState.songDownloadOn = true;
        db.saveAppDetails();
        // Set after saving, so it can only reach the database through refresh.
        AppState.bannerAdUnit = "banner-2";
        db.refresh();
        // MyApplication creates the tables again on the open database at each start
        db.onCreate(db.getWritableDatabase());
        // Clears publisherId and interstitialAdClicks, so the checks below pass only if
        // loadOffline restores them.
        tearDown();
        assertTrue(db.loadOffline());
        assertEquals(asList("Santali", "a@b.c", "banner-2", "pub-1"), asList(AppState.appInfo.getAppName(),
                AppState.appInfo.getAppEmail(), AppState.bannerAdUnit, AppState.publisherId));
        assertEquals(5, AppState.interstitialAdClicks);
        assertTrue(AppState.songDownloadOn);
    }

    private static Song song(String id) {
        // Only the id and the URL and title built from it differ between songs; the duration is
        // always "03:00".
        return new Song(id, "1", "Cat", "Artist", "http://x/" + id, "b", "s", "Title " + id, "03:00", "", "0", "0", "0", "0");
    }

    private static List<String> ids(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) {
            out.add(s.getId());
        }
        return out;
    }

    private static List<String> names(List<MediaGroup> playlists) {
        List<String> out = new ArrayList<>();
        for (MediaGroup p : playlists) {
            out.add(p.getGroupName());
        }
        return out;
    }
}
