/*
 * Gson holder for the 'Album_songs' array of songs; the list stays null when that key is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumSongsList {

    @SerializedName("Album_songs")
    @Expose
    private List<Song> albumSongs = null;

    public List<Song> getAlbumSongs() {
        return albumSongs;
    }

}
