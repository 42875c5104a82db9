/*
 * Gson holder for the 'Playlist_songs' array, where each SongsData element carries one playlist
 * and its songs.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SongsResponse {

    @SerializedName("Playlist_songs")
    @Expose
    private List<SongsData> playlistSongs = null;

    public List<SongsData> getPlaylistSongs() {
        return playlistSongs;
    }

}
