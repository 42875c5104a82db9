package com.obmetra.santali;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app as Robolectric creates it for each test: it takes this class, named Test and the app's class name, in the
 * app's place. On a device each start of the app is a new process; here the loaded classes stay from one test to the
 * next, so the Picasso singleton that MyApplication sets is cleared before it is set again.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
