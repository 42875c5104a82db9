package app.model2;

import app.model.Song;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "Artist_name_songs"; starts null, so callers must null-check.
 */
public class ArtistSongsResponse {

    @SerializedName("Artist_name_songs")
    @Expose
    private List<Song> artistNameSongs = null;

    public List<Song> getArtistNameSongs() {
        return artistNameSongs;
    }

}
