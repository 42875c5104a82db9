package app.model.home;

import c.b.d.x.Expose;
import c.b.d.x.SerializedName;

/**
 * Wraps the home screen sections under the "Home" key; null when not filled.
 */
public class HomeResponse {

    @SerializedName("Home")
    @Expose
    private Home home;

    public Home getHome() {
        return home;
    }

}
