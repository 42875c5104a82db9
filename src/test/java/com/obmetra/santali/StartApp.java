package com.obmetra.santali;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubapi.ApiStubServer;

/**
 * The start command (see README): runs the app from SplashActivity against the stub API server, follows each
 * activity it starts, prints each screen's visible texts and saves a screenshot of it. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.startServer();
        try {
            open("first-open");
            open("next-open");
        } finally {
            ApiStubServer.stop();
        }
    }

    private void open(String run) throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 1; screen != null && step <= 4; step++) {
            AppRun.settle(3000);
            String name = run + "-" + step + "-" + screen.getClass().getSimpleName();
            System.out.println("== " + name);
            for (String text : AppRun.texts(screen.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            System.out.println("   screenshot: " + AppRun.screenshot(screen.getWindow().getDecorView(), name));
            screen = AppRun.next(screen);
        }
    }
}
