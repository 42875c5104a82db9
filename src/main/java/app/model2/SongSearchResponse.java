/*
 * Gson wrapper that reads 'ONLINE_MP3' as one SearchResult object; it is null when that key is
 * missing.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SongSearchResponse {

    @SerializedName("ONLINE_MP3")
    @Expose
    private SearchResult onlineMp3;

    public SearchResult getOnlineMp3() {
        return onlineMp3;
    }

}
