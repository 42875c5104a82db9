package com.obmetra.santali;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app as Robolectric creates it for each test: it takes this class, named Test and the app's class name, in the
 * app's place. On a device each start of the app is a new process; here the loaded classes stay from one test to the
 * next, so the app's static event bus and its downloads flag are reset, and the Picasso singleton that MyApplication sets is cleared
 * before it is set again.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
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
            com.obmetra.utils.AppState.debugMode = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
