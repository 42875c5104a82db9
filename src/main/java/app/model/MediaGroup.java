package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain serializable group with a title, an image and a list of string items.
 */
public class MediaGroup implements Serializable {
    private ArrayList<String> items;
    private String title;
    private String imageUrl;

    public MediaGroup(String title, String imageUrl, ArrayList<String> items) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.items = items;
    }

    /**
     * Returns the same list object, so changes to it also change this group.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
