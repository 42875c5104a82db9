package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain serializable group with an id, a name and a list of string items.
 */
public class MediaGroup implements Serializable {
    private ArrayList<String> items;
    private String id;
    private String name;

    public MediaGroup(String id, String name, ArrayList<String> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Returns the same list object, so changes to it also change this group.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public String getGroupId() {
        return id;
    }

    public String getGroupName() {
        return name;
    }
}
