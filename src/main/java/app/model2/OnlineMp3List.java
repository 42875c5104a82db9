/*
 * Gson holder that maps the 'ONLINE_MP3' array to AppConfig entries. SongSearchResponse reads the
 * same key as a single object, so each class fits a different response shape.
 */
package app.model2;

import app.model.AppConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OnlineMp3List {

    @SerializedName("ONLINE_MP3")
    @Expose
    private List<AppConfig> onlineMp3List = null;

    public List<AppConfig> getOnlineMp3List() {
        return onlineMp3List;
    }

}
