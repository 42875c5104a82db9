/*
 * Holds the app's settings as decoded by Gson from one JSON object: descriptive text such as name,
 * version and contacts, plus ad and package fields, every one kept as a String. The constructor
 * fills only the ten descriptive fields. An instance built in code therefore returns null from
 * every ad getter and from getPackageName, getPublisherId, getSongDownload and getNativeAds; only
 * decoded instances carry those values.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * There is no no-argument constructor, so Gson allocates instances without calling the one below
 * and sets every field straight from the JSON.
 */
public class AppConfig {
    @Expose
    @SerializedName("app_author")
    private String appAuthor;
    @Expose
    @SerializedName("app_contact")
    private String appContact;
    @Expose
    @SerializedName("app_description")
    private String appDescription;
    @Expose
    @SerializedName("app_developed_by")
    private String appDevelopedBy;
    @Expose
    @SerializedName("app_email")
    private String appEmail;
    @Expose
    @SerializedName("app_logo")
    private String appLogo;
    @Expose
    @SerializedName("app_name")
    private String appName;
    @Expose
    @SerializedName("app_privacy_policy")
    private String appPrivacyPolicy;
    @Expose
    @SerializedName("app_version")
    private String appVersion;
    @Expose
    @SerializedName("app_website")
    private String appWebsite;
    /**
     * Ad values arrive as strings, so any flag or number in them must be parsed by the reader; a
     * missing key leaves the field null.
     */
    @Expose
    @SerializedName("banner_ad")
    private String bannerAd;
    @Expose
    @SerializedName("banner_ad_id")
    private String bannerAdId;
    @Expose
    @SerializedName("interstital_ad")
    private String interstitialAd;
    @Expose
    @SerializedName("interstital_ad_click")
    private String interstitialAdClick;
    @Expose
    @SerializedName("interstital_ad_id")
    private String interstitialAdId;
    @Expose
    @SerializedName("native_ad")
    private String nativeAd;
    /**
     * nativeads is a separate key from native_ad; the two decode independently and each has its
     * own getter.
     */
    @Expose
    @SerializedName("nativeads")
    private String nativeAds;
    @Expose
    @SerializedName("native_ad_id")
    private String nativeAdId;
    @Expose
    @SerializedName("package_name")
    private String packageName;
    @Expose
    @SerializedName("publisher_id")
    private String publisherId;
    @Expose
    @SerializedName("song_download")
    private String songDownload;

    public String getAppAuthor() {
        return this.appAuthor;
    }

    public String getAppContact() {
        return this.appContact;
    }

    public String getAppDescription() {
        return this.appDescription;
    }

    public String getAppDevelopedBy() {
        return this.appDevelopedBy;
    }

    public String getAppEmail() {
        return this.appEmail;
    }

    public String getAppLogo() {
        return this.appLogo;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppPrivacyPolicy() {
        return this.appPrivacyPolicy;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getAppWebsite() {
        return this.appWebsite;
    }

    public String getBannerAd() {
        return this.bannerAd;
    }

    public String getBannerAdId() {
        return this.bannerAdId;
    }

    public String getInterstitialAd() {
        return this.interstitialAd;
    }

    public String getInterstitialAdClick() {
        return this.interstitialAdClick;
    }

    public String getInterstitialAdId() {
        return this.interstitialAdId;
    }

    public String getNativeAd() {
        return this.nativeAd;
    }

    public String getNativeAdId() {
        return this.nativeAdId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPublisherId() {
        return this.publisherId;
    }

    public String getSongDownload() {
        return this.songDownload;
    }

    /**
     * The parameters come in a different order from the assignments below: description is third,
     * and developed-by comes last after the privacy policy. All are Strings, so swapped arguments
     * compile without warning.
     */
    public AppConfig(String appName, String appLogo, String appDescription, String appVersion, String appAuthor, String appContact, String appEmail, String appWebsite, String appPrivacyPolicy, String appDevelopedBy) {
        this.appName = appName;
        this.appLogo = appLogo;
        this.appVersion = appVersion;
        this.appAuthor = appAuthor;
        this.appContact = appContact;
        this.appEmail = appEmail;
        this.appWebsite = appWebsite;
        this.appDescription = appDescription;
        this.appDevelopedBy = appDevelopedBy;
        this.appPrivacyPolicy = appPrivacyPolicy;
    }

    public String getNativeAds() {
        return this.nativeAds;
    }
}
