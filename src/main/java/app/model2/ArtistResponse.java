/*
 * Gson holder for the artists under the 'Artist' key; getArtists returns null if the response
 * lacks that key.
 */
package app.model2;

import app.model.Artist;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistResponse {

    @SerializedName("Artist")
    @Expose
    private List<Artist> artists = null;

    public List<Artist> getArtists() {
        return artists;
    }

}
