package app.model;

import c.b.d.x.a_2;
import c.b.d.x.c_2;

import java.io.Serializable;

/**
 * Serializable, so it can be passed between components as a single value.
 */
public class Artist implements Serializable {
    @a_2
    @c_2("artist_image")
    private String artistImage;
    @a_2
    @c_2("artist_image_thumb")
    private String artistImageThumb;
    @a_2
    @c_2("artist_name")
    private String artistName;
    @a_2
    @c_2("id")
    private String id;
    /**
     * Not set by the constructor; this holds a value only when the artist comes from a response.
     */
    @a_2
    @c_2("total_records")
    private String totalRecords;

    /**
     * Leaves totalRecords null.
     */
    public Artist(String id2, String artistName2, String artistImage2, String artistImageThumb2) {
        this.id = id2;
        this.artistName = artistName2;
        this.artistImage = artistImage2;
        this.artistImageThumb = artistImageThumb2;
    }

    public String getArtistImage() {
        return this.artistImage;
    }

    public String getArtistImageThumb() {
        return this.artistImageThumb;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public String getId() {
        return this.id;
    }

    public String getTotalRecords() {
        return this.totalRecords;
    }
}
