/*
 * Gson holder for the 'trading_songs' array. Its key is spelled differently from 'trending_songs'
 * in Home, and the list is null when the key is missing.
 */
package app.model2;

import app.model.Song;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TradingSongsResult {

    @SerializedName("trading_songs")
    @Expose
    private List<Song> tradingSongs = null;

    public List<Song> getTradingSongs() {
        return tradingSongs;
    }

}
