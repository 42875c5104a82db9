package app.model2;

import app.model.Song;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "favourite_songs"; starts null, so callers must null-check.
 */
public class FavouritesResponse {

    @SerializedName("favourite_songs")
    @Expose
    private List<Song> favouriteSongs = null;

    public List<Song> getFavouriteSongs() {
        return favouriteSongs;
    }

}
