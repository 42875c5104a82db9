package app.model;

import c.b.d.x.a_2;
import c.b.d.x.c_2;

import java.util.ArrayList;

/**
 * Banner record with its own embedded song list.
 */
public class Banner {
    @a_2
    @c_2("banner_image")
    private String bannerImage;
    @a_2
    @c_2("banner_image_thumb")
    private String bannerImageThumb;
    @a_2
    @c_2("banner_sort_info")
    private String bannerSortInfo;
    @a_2
    @c_2("banner_title")
    private String bannerTitle;
    @a_2
    @c_2("bid")
    private String bid;
    /**
     * Can be null when the response has no "songs_list" key, so callers should check before
     * iterating.
     */
    @a_2
    @c_2("songs_list")
    private ArrayList<Song> songsList;
    /**
     * An Integer rather than a String, so a missing key gives null, not 0.
     */
    @a_2
    @c_2("total_songs")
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
