/*
 * Shows an About screen with the app's name, logo, version, contact cards and an HTML description.
 * On create, it fetches details from the API when the network is up, or otherwise binds saved ones
 * when restoreAppDetails returns true. The fetch callback copies the first returned record into
 * the static AppState: ad settings and a rebuilt appInfo. It then calls bindAppDetails and stores
 * the details. bindAppDetails reads only AppState.appInfo, so it must run after appInfo is set.
 */
package com.obmetra.santali;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.model.AppConfig;
import app.model2.OnlineMp3List;

import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutActivity extends AppCompatActivity {
    PlaybackHelper themeHelper;
    Toolbar toolbar;
    String appName, appVersion, logoUrl, siteUrl, emailText, companyText, contactText, descriptionHtml;
    
    WebView webView;
    TextView appNameView, siteView, versionView, emailView, contactView, companyView;
    ImageView logoView;
    SongDatabase dataManager;
    CardView emailCard, websiteCard, companyCard, contactCard;

    /**
     * Only the network path reaches this method. Its callback is the only place here that writes
     * AppState, so the ad and download flags are refreshed only when this screen is opened online.
     */
    public void loadAppDetails() {
        ApiClient.getApiService().getAppDetails("https://api.musicapp.example/newapi.php?method_name=app_detail&page=0").enqueue(new Callback<OnlineMp3List>() {
            @Override
            public void onResponse(Call<OnlineMp3List> call, Response<OnlineMp3List> response) {
                // A null body or an empty list is routed to onFailure with a null Throwable, so
                // the log reads "Failed null". Nothing is bound, and the views keep their layout
                // defaults.
                if (response.body() == null || response.body().getOnlineMp3List().isEmpty()) {
                    onFailure(call, null);
                    return;
                }
                // Only the first record is used; any further entries are ignored.
                AppConfig appDetails =response.body().getOnlineMp3List().get(0);
                
                String appName = appDetails.getAppName();
                String appLogo=appDetails.getAppLogo();
                String appDescription=appDetails.getAppDescription();
                String appVersion=appDetails.getAppVersion();
                String appAuthor=appDetails.getAppAuthor();
                String appContact=appDetails.getAppContact();
                String appEmail=appDetails.getAppEmail();
                String appWebsite=appDetails.getAppWebsite();
                String appPrivacyPolicy=appDetails.getAppPrivacyPolicy();
                String appDevelopedBy=appDetails.getAppDevelopedBy();
                AppState.bannerAdUnit=appDetails.getBannerAdId();
                AppState.interstitialAdUnit=appDetails.getInterstitialAdId();
                AppState.nativeAdUnit=appDetails.getNativeAdId();
                // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
                // text, or null, yields false, so such a flag switches its feature off.
                AppState.bannerAdOn = Boolean.parseBoolean(appDetails.getBannerAd());
                AppState.interstitialAdOn = Boolean.parseBoolean(appDetails.getInterstitialAd());
                AppState.nativeAdOn = Boolean.parseBoolean(appDetails.getNativeAd());
                // Integer.parseInt throws NumberFormatException on null or non-numeric text. That
                // ends this callback before appInfo is rebuilt and before anything is bound or
                // stored.
                AppState.nativeAdCount = Integer.parseInt(appDetails.getNativeAds());
                AppState.publisherId=appDetails.getPublisherId();
                AppState.interstitialAdClicks = Integer.parseInt(appDetails.getInterstitialAdClick());
                AppState.songDownloadOn = Boolean.parseBoolean(appDetails.getSongDownload());
                AppState.appPackageName =appDetails.getPackageName();
                // appInfo is rebuilt from the ten text fields before the two calls below. Both
                // depend on it, so it must stay ahead of them.
                AppState.appInfo =new AppConfig(appName,appLogo,appDescription,appVersion,appAuthor,appContact,appEmail,appWebsite,appPrivacyPolicy,appDevelopedBy);
                bindAppDetails();
                dataManager.storeAppDetails();
            }

            @Override
            public void onFailure(Call<OnlineMp3List> call, Throwable t) {
                Log.wtf("App Details", "Failed " + t);
            }
        });
    }


    /**
     * Needs AppState.appInfo set and all its text fields non-null, since each is trimmed. A
     * card is made visible only for a non-blank value; otherwise it is left as the layout has it.
     */
    public void bindAppDetails() {
        this.appName = AppState.appInfo.getAppName();
        this.logoUrl = AppState.appInfo.getAppLogo();
        // The stored value is a file name, turned into a full URL under the server's images path.
        // For example, "logo.png" becomes ".../images/logo.png".
        this.logoUrl = "https://api.musicapp.example/images/" + logoUrl;
        this.descriptionHtml = AppState.appInfo.getAppDescription();
        this.appVersion = AppState.appInfo.getAppVersion();
        this.companyText = AppState.appInfo.getAppAuthor();
        this.contactText = AppState.appInfo.getAppContact();
        this.emailText = AppState.appInfo.getAppEmail();
        this.siteUrl = AppState.appInfo.getAppWebsite();
        AppState.appInfo.getAppPrivacyPolicy();
        AppState.appInfo.getAppDevelopedBy();

        // The app name is set unconditionally. The other text views are filled only when their
        // value is non-blank.
        appNameView.setText(appName);
        if (!emailText.trim().isEmpty()) {
            emailCard.setVisibility(View.VISIBLE);
            emailView.setText(emailText);
        }
        if (!siteUrl.trim().isEmpty()) {
            websiteCard.setVisibility(View.VISIBLE);
            siteView.setText(siteUrl);
        }
        if (!companyText.trim().isEmpty()) {
            companyCard.setVisibility(View.VISIBLE);
            companyView.setText(companyText);
        }
        if (!contactText.trim().isEmpty()) {
            contactCard.setVisibility(View.VISIBLE);
            contactView.setText(contactText);
        }
        // A blank version leaves whatever text the layout gives versionView; it does not clear it.
        if (!appVersion.trim().isEmpty()) {
            versionView.setText(appVersion);
        }
        if (logoUrl.trim().isEmpty()) {
            logoView.setVisibility(View.GONE);
        } else {
            com.squareup.picasso.Picasso.get().load(logoUrl).into(logoView);
        }

        // The description is inserted as raw HTML inside a minimal page whose style forces black
        // body text.
        String summary = "<html><head><style> body{color:#000 !important;text-align:left,height:auto;}</style></head><body>"
                + descriptionHtml + "</body></html>";
        // A transparent background lets the surrounding layout show behind the description text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The base URL makes relative links or images in the description resolve against that
        // host.
        webView.loadDataWithBaseURL("https://musicapp.example", summary, "text/html;charset=UTF-8", "utf-8", "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // dataManager must exist before the fetch callback or restoreAppDetails can use it.
        this.dataManager = new SongDatabase(this);
        this.themeHelper = new PlaybackHelper(this);
        this.themeHelper.prepareWindow(getWindow());
        this.themeHelper.styleWindow(getWindow());
        this.toolbar = findViewById(R.id.toolbar_about);
        this.toolbar.setTitle(this.getString(R.string.about_us));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CircularProgressBar progressBar = findViewById(R.id.pb_about);
        this.webView = findViewById(R.id.webView);
        this.appNameView = findViewById(R.id.textView_about_appname);
        this.emailView = findViewById(R.id.textView_about_email);
        this.siteView = findViewById(R.id.textView_about_site);
        this.companyView = findViewById(R.id.textView_about_company);
        this.contactView = findViewById(R.id.textView_about_contact);
        this.versionView = findViewById(R.id.textView_about_appversion);
        this.logoView = findViewById(R.id.imageView_about_logo);

        // Passing the current typeface keeps its font family and only adds bold.
        this.appNameView.setTypeface(this.appNameView.getTypeface(), Typeface.BOLD);

        this.emailCard = findViewById(R.id.ll_email);
        this.websiteCard = findViewById(R.id.ll_website);
        this.contactCard =  findViewById(R.id.ll_contact);
        this.companyCard =  findViewById(R.id.ll_company);
        
        this.dataManager.restoreAppDetails();

        // Online, binding happens later in the async callback. Offline, bindAppDetails runs only
        // when restoreAppDetails reports true; if not, the screen keeps its layout defaults.
        if (this.themeHelper.isNetworkAvailable()) {
            loadAppDetails();
        } else if (this.dataManager.restoreAppDetails()) {
            bindAppDetails();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
