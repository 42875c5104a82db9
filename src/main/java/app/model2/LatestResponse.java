/*
 * Gson holder for the 'Latest' array of songs; the list stays null when that key is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LatestResponse {

    @SerializedName("Latest")
    @Expose
    private List<Song> latest = null;

    public List<Song> getLatest() {
        return latest;
    }

}
