/*
 * Holds one playlist decoded from JSON. No constructor is declared, so Gson uses the implicit one,
 * and fields whose keys are absent stay null.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so field changes alter the derived id and break reading
 * playlists serialized earlier.
 */
public class Playlist implements Serializable {
    @Expose
    @SerializedName("pid")
    private String pid;
    @Expose
    @SerializedName("playlist_image")
    private String playlistImage;
    @Expose
    @SerializedName("playlist_image_thumb")
    private String playlistImageThumb;
    @Expose
    @SerializedName("playlist_name")
    private String playlistName;
    @Expose
    @SerializedName("total_records")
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
