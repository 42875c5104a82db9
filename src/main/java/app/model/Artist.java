/*
 * Holds one artist, decoded from JSON or built with the four-argument constructor, which leaves
 * totalRecords null. Each value has two getter names; for example, getName and getArtistName both
 * return artistName.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so the JVM derives one from the class shape; adding or
 * changing fields makes previously serialized artists fail to deserialize.
 */
public class Artist implements Serializable {
    @Expose
    @SerializedName("artist_image")
    private String artistImage;
    @Expose
    @SerializedName("artist_image_thumb")
    private String artistImageThumb;
    @Expose
    @SerializedName("artist_name")
    private String artistName;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("total_records")
    private String totalRecords;

    public Artist(String id, String artistName, String artistImage, String artistImageThumb) {
        this.id = id;
        this.artistName = artistName;
        this.artistImage = artistImage;
        this.artistImageThumb = artistImageThumb;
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

    public String getName() {
        return this.artistName;
    }

    public String getPic() {
        return this.artistImage;
    }

    public String getThumb() {
        return this.artistImageThumb;
    }

    /**
     * An alias of getTotalRecords; it returns null for artists built in code.
     */
    public String getRecords() {
        return this.totalRecords;
    }
}
