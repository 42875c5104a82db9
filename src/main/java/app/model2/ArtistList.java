package app.model2;

import app.model.Artist;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "Artist_list"; starts null, so callers must null-check.
 */
public class ArtistList {

    @SerializedName("Artist_list")
    @Expose
    private List<Artist> artistList = null;

    public List<Artist> getArtistList() {
        return artistList;
    }

}
