package com.obmetra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The signed-in user and a few start-up flags, kept in the app's preferences.
 */
public class UserSession {

    private static final String PREFS_NAME = "user_session";
    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_LOGIN_ACTION_PENDING = "login_action_pending";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_IMAGE = "user_image";

    private SharedPreferences preferences;

    public UserSession(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until the player screen has synced the signed-in user's data once.
     */
    public boolean isFirstTime() {
        return preferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    /**
     * True until the splash screen has been through its first start.
     */
    public boolean isFirstOpen() {
        return preferences.getBoolean(KEY_FIRST_OPEN, true);
    }

    public void setFirstOpen(boolean firstOpen) {
        preferences.edit().putBoolean(KEY_FIRST_OPEN, firstOpen).apply();
    }

    /**
     * The last argument of saveUser: whether a later start signs the stored user in again.
     */
    public boolean isAutoLogin() {
        return preferences.getBoolean(KEY_AUTO_LOGIN, false);
    }

    /**
     * The stored user's id while a user is signed in, otherwise null.
     */
    public String getLoginData() {
        if (!preferences.getBoolean(KEY_LOGGED_IN, false)) {
            return null;
        }
        return preferences.getString(KEY_USER_ID, null);
    }

    /**
     * The image is the account's photo, kept as its text form; an account without one keeps none.
     */
    public void saveUser(String id, String name, String email, Uri image, boolean autoLogin) {
        preferences.edit()
                .putString(KEY_USER_ID, id)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_EMAIL, email)
                .putString(KEY_USER_IMAGE, image == null ? null : image.toString())
                .putBoolean(KEY_AUTO_LOGIN, autoLogin)
                .apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    /**
     * Set when a screen sent the user to sign in before doing what was asked.
     */
    public boolean isLoginActionPending() {
        return preferences.getBoolean(KEY_LOGIN_ACTION_PENDING, false);
    }

    public void setLoginActionPending(boolean pending) {
        preferences.edit().putBoolean(KEY_LOGIN_ACTION_PENDING, pending).apply();
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, "");
    }

    public String getUserEmail() {
        return preferences.getString(KEY_USER_EMAIL, "");
    }

    /**
     * Null when no image was stored, which an image loader shows as its placeholder.
     */
    public String getUserImage() {
        return preferences.getString(KEY_USER_IMAGE, null);
    }
}
