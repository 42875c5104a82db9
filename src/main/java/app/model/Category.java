/*
 * Holds one category decoded from JSON through the implicit no-argument constructor; only the
 * thumbnail, the name and cid have getters.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {
    @Expose
    @SerializedName("category_image")
    private String categoryImage;
    @Expose
    @SerializedName("category_image_thumb")
    private String categoryImageThumb;
    @Expose
    @SerializedName("category_name")
    private String categoryName;
    /**
     * The id comes from the key cid, the same key that Song reads into catId.
     */
    @Expose
    @SerializedName("cid")
    private String cid;
    @Expose
    @SerializedName("total_records")
    private String totalRecords;

    public String getCategoryImageThumb() {
        return this.categoryImageThumb;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public String getCid() {
        return this.cid;
    }
}
