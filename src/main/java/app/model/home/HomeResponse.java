/*
 * Gson wrapper for the top-level 'Home' object; getHome returns null if that key is missing.
 */
package app.model.home;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeResponse {

    @SerializedName("Home")
    @Expose
    private Home home;

    public Home getHome() {
        return home;
    }

}
