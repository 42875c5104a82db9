package com.obmetra.utils;

import android.content.Context;

import app.model.Album;
import app.model.Artist;
import app.model.AppConfig;
import app.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Global mutable state shared through static fields, living until the process ends and not
 * synchronized.
 */
public class AppState implements Serializable {
    public static Boolean notificationsEnabled = false;
    public static Boolean shuffleEnabled = false;
    public static Boolean repeatEnabled = false;
    /**
     * Has no initializer, so it is null until assigned; unboxing it before then throws.
     */
    public static Boolean loggedIn;
    public static String authToken = "";
    /**
     * SuggestionActivity treats true as permission to submit.
     */
    public static Boolean loginInProgress = false;
    public static Boolean autoPlay = true;

    public static Boolean offlineMode = false;

    public static Boolean darkTheme = false;
    public static Boolean adsEnabled = true;
    public static Boolean debugMode = false;
    public static Boolean consentRequired = true;
    public static Boolean privacyAccepted = true;
    public static Boolean tutorialShown = true;
    public static Boolean nightMode = false;
    /**
     * Shows the "report" entry of the player's option menu.
     */
    public static Boolean reportEnabled = true;

    public static String cacheDuration = "30";
    public static Boolean premiumUser = false;

    public static String downloadCount = "0";
    public static String likeCount = "0";
    public static String shareCount = "0";
    public static String playCount = "0";
    public static String lastSongId = "";
    public static String searchQuery = "";
    public static String languageCode = "";
    public static String countryCode = "";
    /**
     * Empty by default; ConsentManager passes it as the only publisher id in its request.
     */
    public static String consentPublisherId = "";
    /**
     * Written from the server's app details; ConsentManager reads it for the consent request.
     */
    public static String publisherId = "";
    public static String apiKey = "";
    public static String userAgent = "";
    public static String deviceId = "";
    public static Boolean initialized = true;

    public static ArrayList<Song> songList = new ArrayList<>();
    public static ArrayList<Song> playlist = new ArrayList<>();
    public static ArrayList<Album> albumList = new ArrayList<>();
    public static ArrayList<Artist> artistList = new ArrayList<>();

    public static com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient;
    public static AppConfig loginCallback;

    public static int currentIndex;
    /**
     * Counts are kept as strings, such as "0", while sizes and limits such as this one are ints.
     */
    public static int bufferSizeBytes = 25000;
    public static int retryCount = 0;
    public static int maxRetries = 3;
    public static int maxConnections = 3;

    public static Context appContext;
    public static String pendingMessage;
}
