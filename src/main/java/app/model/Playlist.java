package app.model;

import c.b.d.x.a_2;
import c.b.d.x.c_2;

import java.io.Serializable;

/**
 * Serializable playlist record with no constructor, so it is only filled from a response.
 */
public class Playlist implements Serializable {
    @a_2
    @c_2("pid")
    private String pid;
    @a_2
    @c_2("playlist_image")
    private String playlistImage;
    @a_2
    @c_2("playlist_image_thumb")
    private String playlistImageThumb;
    @a_2
    @c_2("playlist_name")
    private String playlistName;
    /**
     * Kept as a string, as in the other models; parse it before doing arithmetic.
     */
    @a_2
    @c_2("total_records")
    private String totalRecords;

    public String getPid() {
        return this.pid;
    }

    public String getPlaylistImage() {
        return this.playlistImage;
    }

    public String getPlaylistImageThumb() {
        return this.playlistImageThumb;
    }

    public String getPlaylistName() {
        return this.playlistName;
    }

    public String getTotalRecords() {
        return this.totalRecords;
    }
}
