package com.obmetra.santali;

import android.app.Application;
import android.os.StrictMode;

import c.b.a.c.k.d_2;
import c.b.a.c.k.i_2;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OneSignal;
import com.obmetra.utils.SongDatabase;

import d.a.a.a.f_2;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
  
    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        // An empty builder sets no detections, so this replaces any earlier VM policy with one
        // that flags nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        f_2.a_2  viewPumpBuilder = f_2.c();
        viewPumpBuilder.a(
                new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
                )
         );
        f_2.e( viewPumpBuilder.b() );
        
        OneSignal.Builder oneSignalBuilder  =  OneSignal.o1(this);
        oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        oneSignalBuilder.c(true);
        oneSignalBuilder.b();

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.g();
        final Map<String,Object>defaults = new HashMap<>();
        // These defaults apply under the UpdateChecker keys until fetched values take their place.
        defaults.put(UpdateChecker.KEY_IS_UPDATE, false);
        defaults.put(UpdateChecker.KEY_VERSION, 2.0);
        defaults.put(UpdateChecker.KEY_UPDATE_URL, "https://play.google.com/store/apps/details?id=com.obmetra.santali");

        remoteConfig.q(defaults);
        // The argument is the cache expiration in seconds, so a fetch within 5 seconds of the last
        // one is served from cache.
        remoteConfig.fetch(5L)
        .c(new d_2<Void>() {
            @Override
            public void a(i_2<Void> task) {
                if( task.r() ){
                    remoteConfig.e();
                }
            }
        });

        // Runs in Application.onCreate, so the database is set up before any activity is created,
        // on the main thread.
        SongDatabase mydb = new SongDatabase(getApplicationContext());
        mydb.onCreate(mydb.getWritableDatabase());
        mydb.prepare();

    }
}
