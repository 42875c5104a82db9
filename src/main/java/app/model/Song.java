/*
 * Holds one song and its stats, decoded by Gson from JSON or built with the fourteen-argument
 * constructor. Every value is a String, including counts, ratings and the duration, so any
 * arithmetic needs parsing by the caller. After creation, setters update the thumbnails, the URL,
 * the ratings, the user rate and the extra info. A second set of getters exposes the same fields
 * under shorter names.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so adding, removing or retyping a field changes the
 * derived id, and previously stored songs stop deserializing.
 */
public class Song implements Serializable {
    /**
     * Two category ids come from different keys: cid fills catId, which has no getter, and cat_id
     * fills subCatId, which getSubCatId returns.
     */
    @Expose
    @SerializedName("cid")
    private String catId;
    @Expose
    @SerializedName("category_image")
    private String categoryImage;
    @Expose
    @SerializedName("category_image_thumb")
    private String categoryImageThumb;
    @Expose
    @SerializedName("category_name")
    private String categoryName;
    private String extraInfo;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("mp3_artist")
    private String mp3Artist;
    @Expose
    @SerializedName("mp3_description")
    private String mp3Description = "fagunkoyel";
    @Expose
    @SerializedName("mp3_duration")
    private String mp3Duration;
    @Expose
    @SerializedName("mp3_thumbnail_b")
    private String mp3ThumbnailBig;
    @Expose
    @SerializedName("mp3_thumbnail_s")
    private String mp3ThumbnailSmall;
    @Expose
    @SerializedName("mp3_title")
    private String mp3Title;
    @Expose
    @SerializedName("mp3_type")
    private String mp3Type;
    @Expose
    @SerializedName("mp3_url")
    private String mp3Url;
    @Expose
    @SerializedName("rate_avg")
    private String rateAvg;
    @Expose
    @SerializedName("cat_id")
    private String subCatId;
    @Expose
    @SerializedName("total_download")
    private String totalDownload;
    @Expose
    @SerializedName("total_rate")
    private String totalRate;
    @Expose
    @SerializedName("total_records")
    private String totalRecords;
    @Expose
    @SerializedName("total_views")
    private String totalViews;
    /**
     * This device's rating of the song, "" until one is known; the server sends it as "user_rate".
     */
    @Expose
    @SerializedName("user_rate")
    private String userRate = "";

    public String getCategoryName() {
        return this.categoryName;
    }

    public String getId() {
        return this.id;
    }

    public String getMp3Artist() {
        return this.mp3Artist;
    }

    public String getMp3Description() {
        return this.mp3Description;
    }

    public String getMp3Duration() {
        return this.mp3Duration;
    }

    public String getMp3ThumbnailBig() {
        return this.mp3ThumbnailBig;
    }

    public String getMp3ThumbnailSmall() {
        return this.mp3ThumbnailSmall;
    }

    public String getMp3Title() {
        return this.mp3Title;
    }

    public String getMp3Url() {
        return this.mp3Url;
    }

    public String getRateAvg() {
        return this.rateAvg;
    }

    public String getSubCatId() {
        return this.subCatId;
    }

    public String getTotalDownload() {
        return this.totalDownload;
    }

    public String getTotalRate() {
        return this.totalRate;
    }

    public String getTotalRecords() {
        return this.totalRecords;
    }

    public String getTotalViews() {
        return this.totalViews;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * The thumbnail setters change only this object. getImageUrl reads the same field, so it
     * follows setMp3ThumbnailBig.
     */
    public void setMp3ThumbnailBig(String mp3ThumbnailBig) {
        this.mp3ThumbnailBig = mp3ThumbnailBig;
    }

    public void setMp3ThumbnailSmall(String mp3ThumbnailSmall) {
        this.mp3ThumbnailSmall = mp3ThumbnailSmall;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    /**
     * This only replaces the stored string; rateAvg and totalRate are not recomputed from each
     * other.
     */
    public void setRateAvg(String rateAvg) {
        this.rateAvg = rateAvg;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setTotalRate(String totalRate) {
        this.totalRate = totalRate;
    }

    /**
     * All fourteen parameters are Strings assigned by name, so swapped arguments compile silently.
     * catId, the category images, mp3Type and totalRecords stay null. userRate becomes "", and
     * mp3Description takes the argument in place of its default.
     */
    public Song(String id, String subCatId, String categoryName, String mp3Artist, String mp3Url, String mp3ThumbnailBig, String mp3ThumbnailSmall, String mp3Title, String mp3Duration, String mp3Description, String totalRate, String rateAvg, String totalViews, String totalDownload) {
        this.id = id;
        this.subCatId = subCatId;
        this.mp3Title = mp3Title;
        this.mp3Url = mp3Url;
        this.mp3ThumbnailBig = mp3ThumbnailBig;
        this.mp3ThumbnailSmall = mp3ThumbnailSmall;
        this.mp3Duration = mp3Duration;
        this.mp3Artist = mp3Artist;
        this.mp3Description = mp3Description;
        this.totalRate = totalRate;
        this.rateAvg = rateAvg;
        this.totalViews = totalViews;
        this.totalDownload = totalDownload;
        this.categoryName = categoryName;
    }

    /**
     * A song built from a response skips the field initializer, so null reads as "".
     */
    public String getUserRate() {
        // For JSON without user_rate, or after setUserRate(null), the field is null and this
        // returns ""; a value such as "4" is returned unchanged.
        return this.userRate == null ? "" : this.userRate;
    }

    public void setUserRate(String userRate) {
        this.userRate = userRate;
    }

    /**
     * Shorter names for the fields above, as the report screen reads them.
     */
    public String getViews() {
        return this.totalViews;
    }

    public String getDownloads() {
        return this.totalDownload;
    }

    public String getTitle() {
        return this.mp3Title;
    }

    public String getDuration() {
        return this.mp3Duration;
    }

    public String getImageUrl() {
        return this.mp3ThumbnailBig;
    }

    public String getAverageRating() {
        return this.rateAvg;
    }

    /**
     * A song keeps no album of its own; the artist stands in for it.
     */
    public String getAlbumName() {
        return this.mp3Artist;
    }
}
