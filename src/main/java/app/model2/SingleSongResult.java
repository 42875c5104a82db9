/*
 * Gson holder for the 'Single_song' key, which the response sends as an array; the list is null
 * when the key is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SingleSongResult {

    @SerializedName("Single_song")
    @Expose
    private List<Song> singleSong = null;

    public List<Song> getSingleSong() {
        return singleSong;
    }

}
