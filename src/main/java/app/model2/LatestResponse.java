package app.model2;

import app.model.Song;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "Latest"; starts null, so callers must null-check.
 */
public class LatestResponse {

    @SerializedName("Latest")
    @Expose
    private List<Song> latest = null;

    public List<Song> getLatest() {
        return latest;
    }

}
