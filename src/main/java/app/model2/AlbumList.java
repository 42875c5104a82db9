/*
 * Gson holder for the 'Album_list' array; both getters return the same list, which is null when
 * the key is missing.
 */
package app.model2;

import app.model.Album;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumList {

    @SerializedName("Album_list")
    @Expose
    private List<Album> albumList = null;

    public List<Album> getAlbumList() {
        return albumList;
    }

    public List<Album> getAlbums() {
        return albumList;
    }
}
