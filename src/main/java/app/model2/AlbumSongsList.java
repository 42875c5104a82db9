package app.model2;

import app.model.Song;
import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

import java.util.List;

/**
 * Holds the JSON array under "Album_songs"; starts null, so callers must null-check.
 */
public class AlbumSongsList {

    @SerializedName("Album_songs")
    @Expose
    private List<Song> albumSongs = null;

    public List<Song> getAlbumSongs() {
        return albumSongs;
    }

}
