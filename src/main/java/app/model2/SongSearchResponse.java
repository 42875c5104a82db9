package app.model2;

import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

/**
 * Here "ONLINE_MP3" maps to a single object, unlike the array of the same key in OnlineMp3List.
 */
public class SongSearchResponse {

    @SerializedName("ONLINE_MP3")
    @Expose
    private SearchResult onlineMp3;

    public SearchResult getOnlineMp3() {
        return onlineMp3;
    }

}
