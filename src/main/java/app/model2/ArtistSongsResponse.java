/*
 * Gson holder for the songs under the 'Artist_name_songs' key; the list stays null when that key
 * is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistSongsResponse {

    @SerializedName("Artist_name_songs")
    @Expose
    private List<Song> artistNameSongs = null;

    public List<Song> getArtistNameSongs() {
        return artistNameSongs;
    }

}
