/*
 * Gson holder for the albums under the 'Album' key; getAlbums returns null if the response lacks
 * that key.
 */
package app.model2;

import app.model.Album;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumSearchResponse {

    @SerializedName("Album")
    @Expose
    private List<Album> albums = null;

    public List<Album> getAlbums() {
        return albums;
    }

}
