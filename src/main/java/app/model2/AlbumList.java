package app.model2;

import app.model.Album;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "Album_list"; starts null, so callers must null-check.
 */
public class AlbumList {

    @SerializedName("Album_list")
    @Expose
    private List<Album> albumList = null;

    public List<Album> getAlbumList() {
        return albumList;
    }

}
