/*
 * Covers the sleep timer through the shared CountdownSettings singleton, the alarm it schedules,
 * the ongoing notification with id 2, and the screens SetTimerActivity and CountdownActivity.
 * Setting a time stores the end time, schedules an alarm for PauseMusicReceiver at that instant
 * and posts the notification. Stopping clears all three; expiry clears the end time and the
 * notification, and stops playback if a song is loaded. The drawer opens the countdown while a
 * future end time is stored and the set screen otherwise. setUp resets the settings so no end time
 * carries over, and tearDown destroys a running PlayerService and unregisters every shown activity
 * from the EventBus.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiStubServer;

/** The sleep timer from the drawer of the main screen: set, count down, stop, and its expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SleepTimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Assigned only in the expiry test; tearDown destroys it only while PlayerService reports an
     * instance.
     */
    private ServiceController<PlayerService> service;
    /**
     * Every activity built by show, kept so tearDown can unregister each from the EventBus.
     */
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void setUp() {
        CountdownSettings.getInstance(app).reset();
    }

    @After
    public void tearDown() {
        if (PlayerService.getInstance() != null) {
            service.destroy();
        }
        for (Activity activity : shown) {
            EventBus.getBus().unregister(activity); // as their onStop would
        }
        ApiStubServer.stop();
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Builds through setup, so the activity is created, started and resumed before the test
        // touches it.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shown.add(activity);
        return activity;
    }

    /** Picks "Sleep timer" in the drawer; returns the screen it opens, created and shown. */
    private Activity openSleepTimer(MainActivity main, Class<? extends Activity> expected) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        // The drawer starts the timer screen for a result; the test builds that screen from the
        // very intent MainActivity sent, after checking which class the drawer chose.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return show(expected, started.intent);
    }

    private void set5Minutes() {
        SetTimerActivity set = show(SetTimerActivity.class, null);
        // Row 0 is the five-minute choice, as the first test asserts from the adapter.
        shadowOf((ListView) set.findViewById(R.id.lv_set_timer)).performItemClick(0);
    }

    @Test
    public void setTimeShowsCountdownAndOngoingNotificationAndStopClearsBoth() {
        AppRun.startServer();
        MainActivity main = show(MainActivity.class, null);
        AppRun.settle(3000);

        Activity set = openSleepTimer(main, SetTimerActivity.class);
        ListView durations = set.findViewById(R.id.lv_set_timer);
        assertEquals("5 minutes", durations.getAdapter().getItem(0));
        // The clock read before the tap bounds the stored end: it must lie within 2000 ms of
        // before plus 300000 ms, which is 5 times 60000.
        long before = System.currentTimeMillis();
        shadowOf(durations).performItemClick(0);
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        Date end = CountdownSettings.getInstance(app).getEndTime();
        assertEquals(before + 5 * 60000, end.getTime(), 2000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is set for exactly the stored end time, not a rounded one.
        assertEquals(end.getTime(), alarm.triggerAtTime);
        assertEquals(PauseMusicReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Notification ongoing = shadowOf(notifications).getNotification(2);
        assertEquals("Sleep timer", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TEXT).startsWith("Music will stop at "));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Hands RESULT_OK from the set screen back to MainActivity, which must stay open
        // afterwards.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        // with a time set, the drawer opens the countdown
        CountdownActivity countdown = (CountdownActivity) openSleepTimer(main, CountdownActivity.class);
        // Two seconds of main looper time pass, so five minutes minus about two seconds reads as
        // 04:5x on the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String left = ((TextView) countdown.findViewById(R.id.time_remaining_view)).getText().toString();
        assertTrue(left, left.startsWith("04:5"));
        // Called directly with a null argument, as the stop button's handler.
        countdown.stopCountdown(null);
        assertEquals("Sleep timer cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(countdown.isFinishing());
        assertNull(CountdownSettings.getInstance(app).getEndTime());
        assertNull(shadowOf(notifications).getNotification(2));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // a time already past counts as none
        CountdownSettings.getInstance(app).setEndTime(new Date(System.currentTimeMillis() - 1000));
        // openSleepTimer asserts the chosen class itself, so this call is the check that a past
        // time opens SetTimerActivity.
        openSleepTimer(main, SetTimerActivity.class);
    }

    @Test
    public void atExpiryPlaybackStopsAndTheTimerIsCleared() throws Exception {
        // A song in the queue and an ACTION_PLAY start make the player load and play it before the
        // timer is set.
        AppState.songList.add(PlayerServiceTest.song(1));
        Intent play = new Intent(app, PlayerService.class).setAction("action.ACTION_PLAY");
        service = AppRun.player(play);
        service.startCommand(0, 1);
        set5Minutes();

        // Sends the alarm's PendingIntent instead of advancing the clock five minutes; idling the
        // main looper then lets the receiver run.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CountdownSettings.getInstance(app).getEndTime());
        assertNull(shadowOf(notifications).getNotification(2));
        // The receiver asks the player to stop by starting it with ACTION_STOP; the test hands
        // that intent to the service by hand.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action.ACTION_STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(PlayerService.isPlaying());
        assertFalse(AppState.songLoaded);
        // Notification 1 is still posted after the stop, now for paused music.
        assertNotNull(shadowOf(notifications).getNotification(1)); // music paused

        // with nothing loaded, expiry only clears the timer
        set5Minutes();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CountdownSettings.getInstance(app).getEndTime());
        // The ACTION_STOP start was already taken above, so null here means this expiry started no
        // service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // the countdown screen closes when its time runs out, or at once when it is already past
        CountdownSettings.getInstance(app).setEndTime(new Date(System.currentTimeMillis() + 3000));
        CountdownActivity countdown = show(CountdownActivity.class, null);
        assertFalse(countdown.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(countdown.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countdown).getResultCode());
        CountdownSettings.getInstance(app).setEndTime(new Date(System.currentTimeMillis() - 1000));
        // An end already in the past makes the screen finish during setup itself.
        assertTrue(show(CountdownActivity.class, null).isFinishing());
    }
}
