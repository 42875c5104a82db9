/*
 * Gson holder for search results, with songs, albums and artists each under its own key.
 * SongSearchResponse nests it under 'ONLINE_MP3'. Any of the three lists is null when its key is
 * missing, so each must be checked on its own.
 */
package app.model2;

import app.model.Album;
import app.model.Artist;
import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResult {

    @SerializedName("search_songs")
    @Expose
    private List<Song> searchSongs = null;

    @SerializedName("search_album")
    @Expose
    private List<Album> searchAlbum = null;

    @SerializedName("search_artist")
    @Expose
    private List<Artist> searchArtist = null;

    public List<Album> getSearchAlbum() {
        return searchAlbum;
    }

    public List<Artist> getSearchArtist() {
        return searchArtist;
    }

    public List<Song> getSearchSongs() {
        return searchSongs;
    }
}
