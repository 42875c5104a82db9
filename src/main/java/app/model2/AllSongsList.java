/*
 * Gson holder for the 'All_songs' array of songs; the list stays null when that key is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AllSongsList {

    @SerializedName("All_songs")
    @Expose
    private List<Song> allSongs = null;

    public List<Song> getAllSongs() {
        return allSongs;
    }

}
