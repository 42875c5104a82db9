/*
 * Gson holder for the 'favourite_songs' array; the list stays null when the response does not
 * contain that key.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavouritesResponse {

    @SerializedName("favourite_songs")
    @Expose
    private List<Song> favouriteSongs = null;

    public List<Song> getFavouriteSongs() {
        return favouriteSongs;
    }

}
