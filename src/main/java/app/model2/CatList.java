/*
 * Gson holder for the 'Cat_list' array of categories; both getters return the same list, which is
 * null when the key is missing.
 */
package app.model2;

import app.model.Category;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatList {

    @SerializedName("Cat_list")
    @Expose
    private List<Category> catList = null;

    public List<Category> getCatList() {
        return catList;
    }

    public List<Category> getCategories() {
        return catList;
    }
}
