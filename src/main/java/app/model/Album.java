/*
 * Holds one album, filled either by Gson from the JSON keys named in @SerializedName or in code
 * through one of three constructors. There is no no-argument constructor, so Gson creates
 * instances without running field initializers. As a result, a decoded album whose JSON lacks
 * albumArtist reads null, not "".
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Album {
    @Expose
    @SerializedName("aid")
    private String aid;
    /**
     * The "" default holds only for objects made by the 3- or 4-argument constructors; the
     * 5-argument one overwrites it, possibly with null.
     */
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
    /**
     * No constructor sets this, so it is non-null only after JSON decoding that includes
     * total_records.
     */
    @Expose
    @SerializedName("total_records")
    private String totalRecords;

    public Album(String aid, String albumName, String albumImage, String albumImageThumb, String albumArtist) {
        this.aid = aid;
        this.albumName = albumName;
        this.albumImage = albumImage;
        this.albumImageThumb = albumImageThumb;
        this.albumArtist = albumArtist;
    }

    public Album(String aid, String albumName, String albumImage, String albumImageThumb) {
        this.aid = aid;
        this.albumName = albumName;
        this.albumImage = albumImage;
        this.albumImageThumb = albumImageThumb;
    }

    /**
     * Sets only the id, the name and the image, like the 4-argument one without the thumbnail.
     */
    public Album(String aid, String albumName, String albumImage) {
        this.aid = aid;
        this.albumName = albumName;
        this.albumImage = albumImage;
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

    public String getTotalRecords() {
        return this.totalRecords;
    }

    /**
     * Returns the same value as getAid, under the name Artist and Song also use.
     */
    public String getId() {
        return this.aid;
    }
}
