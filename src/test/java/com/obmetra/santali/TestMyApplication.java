package com.obmetra.santali;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as Robolectric creates it for each test: it takes this class, named Test and the app's class name, in the
 * app's place. On a device each start of the app is a new process; here the loaded classes stay from one test to the
 * next, so the app's static event bus and its downloads flag are reset, and the Picasso singleton that MyApplication sets is cleared
 * before it is set again. The windows of the screens that earlier tests left open are taken down, as the end of their
 * process would: else a late image or reply lays them out again, from the queue that the new test has changed.
 */
public class TestMyApplication extends MyApplication {
    private static final List<Activity> LEFT_OPEN = new ArrayList<>();

    @Override
    public void onCreate() {
        for (Activity screen : LEFT_OPEN) {
            View window = screen.getWindow().peekDecorView();
            if (window != null && window.isAttachedToWindow()) {
                screen.getWindowManager().removeViewImmediate(window);
            }
        }
        LEFT_OPEN.clear();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                LEFT_OPEN.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LEFT_OPEN.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // a bus of its own: screens that earlier tests left started would otherwise still take its events, and
            // lay out pages from the queue that the test has changed under them
            Field bus = com.obmetra.utils.EventBus.class.getDeclaredField("bus");
            bus.setAccessible(true);
            bus.set(null, org.greenrobot.eventbus.EventBus.builder().build());
            // a new process starts with no downloads list open, whatever an earlier test left
            com.obmetra.utils.AppState.downloadsQueue = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
