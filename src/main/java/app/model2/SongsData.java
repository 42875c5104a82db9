/*
 * One playlist entry in the 'Playlist_songs' response: its id, name, image fields and songs. Gson
 * fills every field, but only the song list has a getter; it is null when 'songs_list' is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SongsData {

    @SerializedName("pid")
    @Expose
    private String pid;
    @SerializedName("playlist_name")
    @Expose
    private String playlistName;
    @SerializedName("playlist_image")
    @Expose
    private String playlistImage;
    @SerializedName("playlist_image_thumb")
    @Expose
    private String playlistImageThumb;
    @SerializedName("songs_list")
    @Expose
    private List<Song> songsList = null;

    public List<Song> getSongsList() {
        return songsList;
    }

}
