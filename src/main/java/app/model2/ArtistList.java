/*
 * Gson holder for the 'Artist_list' array; getArtistList and getArtists return the same list,
 * which is null when the key is missing.
 */
package app.model2;

import app.model.Artist;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistList {

    @SerializedName("Artist_list")
    @Expose
    private List<Artist> artistList = null;

    public List<Artist> getArtistList() {
        return artistList;
    }

    public List<Artist> getArtists() {
        return artistList;
    }
}
