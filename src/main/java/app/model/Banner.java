/*
 * Holds one banner decoded from JSON, including its nested list of Song objects. The implicit
 * no-argument constructor is used, so fields without a matching key stay null.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Banner {
    @Expose
    @SerializedName("banner_image")
    private String bannerImage;
    @Expose
    @SerializedName("banner_image_thumb")
    private String bannerImageThumb;
    @Expose
    @SerializedName("banner_sort_info")
    private String bannerSortInfo;
    @Expose
    @SerializedName("banner_title")
    private String bannerTitle;
    @Expose
    @SerializedName("bid")
    private String bid;
    /**
     * Gson builds each element as a Song. getSongsList hands back this same list, so changes a
     * caller makes to it show in the banner.
     */
    @Expose
    @SerializedName("songs_list")
    private ArrayList<Song> songsList;
    @Expose
    @SerializedName("total_songs")
    private Integer totalSongs;

    public String getBannerImage() {
        return this.bannerImage;
    }

    public String getBannerTitle() {
        return this.bannerTitle;
    }

    public String getBid() {
        return this.bid;
    }

    public ArrayList<Song> getSongsList() {
        return this.songsList;
    }
}
