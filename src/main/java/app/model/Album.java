package app.model;

import c.b.d.x.a_2;
import c.b.d.x.c_2;

/**
 * Album record filled from keys such as "aid" and "album_name".
 */
public class Album {
    @a_2
    @c_2("aid")
    private String aid;
    @a_2
    @c_2("albumArtist")
    private String albumArtist = "";
    @a_2
    @c_2("album_image")
    private String albumImage;
    @a_2
    @c_2("album_image_thumb")
    private String albumImageThumb;
    @a_2
    @c_2("album_name")
    private String albumName;
    @a_2
    @c_2("total_records")
    private String totalRecords;

    public Album(String aid2, String albumName2, String albumImage2, String albumImageThumb2, String albumArtist2) {
        // assigns the field to itself; totalRecords is not set from the arguments
        this.totalRecords = this.totalRecords;
        this.aid = aid2;
        this.albumName = albumName2;
        this.albumImage = albumImage2;
        this.albumImageThumb = albumImageThumb2;
        this.albumArtist = albumArtist2;
    }

    /**
     * This constructor does not set albumArtist, so it keeps its empty default; totalRecords stays
     * null.
     */
    public Album(String aid2, String albumName2, String albumImage2, String albumImageThumb2) {
        this.aid = aid2;
        this.albumName = albumName2;
        this.albumImage = albumImage2;
        this.albumImageThumb = albumImageThumb2;
    }

    public String getAid() {
        return this.aid;
    }

    public String getAlbumArtist() {
        return this.albumArtist;
    }

    public String getAlbumImage() {
        return this.albumImage;
    }

    public String getAlbumImageThumb() {
        return this.albumImageThumb;
    }

    public String getAlbumName() {
        return this.albumName;
    }

    /**
     * Only set when the record is built from a response, since neither constructor assigns it.
     */
    public String getTotalRecords() {
        return this.totalRecords;
    }
}
