package app.model;

import c.b.d.x.a_2;
import c.b.d.x.c_2;

/**
 * Has no constructor, so it is only ever filled from a response.
 */
public class Category {
    @a_2
    @c_2("category_image")
    private String categoryImage;
    @a_2
    @c_2("category_image_thumb")
    private String categoryImageThumb;
    @a_2
    @c_2("category_name")
    private String categoryName;
    @a_2
    @c_2("cid")
    private String cid;
    /**
     * categoryImage and totalRecords have no getters here.
     */
    @a_2
    @c_2("total_records")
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
