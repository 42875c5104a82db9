/*
 * Sets up process-wide services once, when the app process starts and before any activity runs:
 * the ad network, a default font for inflated views, image loading, push notifications, remote
 * update settings and the local song database. Most steps only register settings that later code
 * reads, so their order matters little. The exception is the Picasso singleton, which must be
 * installed before anything calls Picasso.get().
 */
package com.obmetra.santali;

import android.app.Application;
import android.os.StrictMode;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OneSignal;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.SongDatabase;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPump;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {
  
    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        // An empty builder yields a VM policy with no detections and no penalties, so any VM
        // policy that was active before is cleared.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        ViewPump.Builder  viewPumpBuilder = ViewPump.builder();
        // Text views inflated through ViewPump get this default font unless a layout sets the
        // fontPath attribute on that view.
        viewPumpBuilder.addInterceptor(
                new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
                )
         );
        ViewPump.init( viewPumpBuilder.build() );

        // Where the santali.api setting names a server, images go there too, as ApiClient's calls do.
        if (System.getProperty(ApiClient.SERVER_PROPERTY) != null) {
            // setSingletonInstance throws if the singleton already exists, so this must stay ahead
            // of any image loading.
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(
                    new OkHttpClient.Builder().addInterceptor(new ApiClient.ServerInterceptor()).build())).build());
        }
        
        OneSignal.Builder oneSignalBuilder  =  OneSignal.startInit(this);
        // Notifications that arrive while the app is in the foreground still appear in the
        // notification shade rather than being held back.
        oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(true);
        oneSignalBuilder.init();

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final Map<String,Object>defaults = new HashMap<>();
        // Until a fetched config is activated, lookups of these keys return these defaults, so
        // update checks still get values offline, with no update flagged.
        defaults.put(UpdateChecker.KEY_IS_UPDATE, false);
        defaults.put(UpdateChecker.KEY_VERSION, 2.0);
        defaults.put(UpdateChecker.KEY_UPDATE_URL, "https://play.google.com/store/apps/details?id=com.obmetra.santali");

        remoteConfig.setDefaultsAsync(defaults);
        // The 5-second cache expiry means nearly every launch asks the server again, and fetched
        // values take effect for later reads only once activate() is called on success.
        remoteConfig.fetch(5L)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if( task.isSuccessful() ){
                    remoteConfig.activate();
                }
            }
        });

        // The schema step runs on the writable handle before prepare(), and both run on the main
        // thread during startup.
        SongDatabase songDatabase = new SongDatabase(getApplicationContext());
        songDatabase.onCreate(songDatabase.getWritableDatabase());
        songDatabase.prepare();

    }
}
