package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Album record filled from keys such as "aid" and "album_name".
 */
public class Album {
    @Expose
    @SerializedName("aid")
    private String aid;
    @Expose
    @SerializedName("albumArtist")
    private String albumArtist = "";
    @Expose
    @SerializedName("album_image")
    private String albumImage;
    @Expose
    @SerializedName("album_image_thumb")
    private String albumImageThumb;
    @Expose
    @SerializedName("album_name")
    private String albumName;
    @Expose
    @SerializedName("total_records")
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

    /**
     * Sets only the id, the name and the image, like the 4-argument one without the thumbnail.
     */
    public Album(String aid2, String albumName2, String albumImage2) {
        this.aid = aid2;
        this.albumName = albumName2;
        this.albumImage = albumImage2;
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

    public String getId() {
        return this.aid;
    }
}
