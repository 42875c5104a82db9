/*
 * Holds process-wide state in public static fields that other classes read and write directly.
 * These cover playback flags and song lists, sign-in state, ad switches and unit ids, push-related
 * ids and names, and the loaded app config. No instance is needed, since every field belongs to
 * the class, and the Boolean fields use the wrapper type.
 */
package com.obmetra.utils;

import android.content.Context;

import app.model.Album;
import app.model.Artist;
import app.model.AppConfig;
import app.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

public class AppState implements Serializable {
    public static Boolean repeatOne = false;
    public static Boolean shuffleEnabled = false;
    public static Boolean songLoaded = false;
    /**
     * The only Boolean with no initial value: it is null until assigned, and unboxing it before
     * then throws NullPointerException.
     */
    public static Boolean openedFromNotification;
    public static String queueKey = "";
    /**
     * SuggestionActivity reads this to choose between submitting and opening the login screen.
     */
    public static Boolean signedIn = false;
    public static Boolean queueReplaced = true;

    public static Boolean openedFromPush = false;

    public static Boolean mainActivityOpen = false;
    public static Boolean onlineQueue = true;
    public static Boolean downloadsQueue = false;
    public static Boolean bannerAdOn = true;
    public static Boolean interstitialAdOn = true;
    public static Boolean nativeAdOn = true;
    public static Boolean songDownloadOn = false;
    /**
     * Shows the "report" entry of the player's option menu.
     */
    public static Boolean reportEnabled = true;

    public static String recentLimit = "30";
    public static Boolean premiumUser = false;

    /**
     * The id fields start as "0" and the name fields as empty strings.
     */
    public static String openSongId = "0";
    public static String pushCategoryId = "0";
    public static String pushAlbumId = "0";
    public static String pushArtistId = "0";
    public static String pushArtistName = "";
    public static String pushCategoryName = "";
    public static String pushAlbumName = "";
    public static String searchText = "";
    /**
     * Empty and unread; ConsentManager passes publisherId as the only publisher id in its request.
     */
    public static String consentPublisherId = "";
    /**
     * Written from the server's app details; ConsentManager reads it for the consent request.
     */
    public static String publisherId = "";
    public static String bannerAdUnit = "";
    public static String interstitialAdUnit = "";
    public static String nativeAdUnit = "";
    public static Boolean signInEnabled = true;

    public static ArrayList<Song> songList = new ArrayList<>();
    public static ArrayList<Song> deviceSongs = new ArrayList<>();
    public static ArrayList<Album> deviceAlbums = new ArrayList<>();
    public static ArrayList<Artist> deviceArtists = new ArrayList<>();

    /**
     * Null until assigned, like appInfo and currentActivity below.
     */
    public static com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient;
    public static AppConfig appInfo;

    /**
     * Starts at 0 until assigned.
     */
    public static int currentIndex;
    /**
     * One turn of the spinning cover art, in milliseconds.
     */
    public static int coverSpinMillis = 25000;
    public static int retryCount = 0;
    public static int interstitialAdClicks = 3;
    public static int nativeAdCount = 3;

    /**
     * A Context held in a static field stays reachable for the whole process, so whatever is
     * stored here is kept until the field is overwritten.
     */
    public static Context currentActivity;
    public static String appPackageName;
}
