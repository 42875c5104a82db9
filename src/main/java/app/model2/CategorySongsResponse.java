/*
 * Gson holder for the 'Cat_songs' array of songs; getCatSongs returns null if the response lacks
 * that key.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategorySongsResponse {

    @SerializedName("Cat_songs")
    @Expose
    private List<Song> catSongs = null;

    public List<Song> getCatSongs() {
        return catSongs;
    }

}
