/*
 * Gson-mapped body of the home screen data: seven lists of songs, playlists, banners, albums and
 * artists, each bound to its JSON key. A key missing from the response leaves its list null, so
 * callers must check before use.
 */
package app.model.home;

import app.model.Album;
import app.model.Artist;
import app.model.Banner;
import app.model.Playlist;
import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Home {

    @SerializedName("Latest")
    @Expose
    private List<Song> latest = null;
    @SerializedName("playlist")
    @Expose
    private List<Playlist> playlist = null;
    @SerializedName("home_banner")
    @Expose
    private List<Banner> homeBanner = null;
    @SerializedName("latest_album")
    @Expose
    private List<Album> latestAlbum = null;
    @SerializedName("latest_artist")
    @Expose
    private List<Artist> latestArtist = null;
    @SerializedName("trending_songs")
    @Expose
    private List<Song> trendingSongs = null;
    /**
     * JSON keys match case-sensitively, so 'Djsong' and 'Latest' must appear exactly like this in
     * the response.
     */
    @SerializedName("Djsong")
    @Expose
    private List<Song> djSongs = null;

    public List<Song> getDjSongs() {
        return djSongs;
    }

    public List<Banner> getHomeBanner() {
        return homeBanner;
    }

    public List<Album> getLatestAlbum() {
        return latestAlbum;
    }

    public List<Artist> getLatestArtist() {
        return latestArtist;
    }

    public List<Song> getLatest() {
        return latest;
    }

    public List<Playlist> getPlaylist() {
        return playlist;
    }

    public List<Song> getTrendingSongs() {
        return trendingSongs;
    }

}
