package com.obmetra.santali;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the end time of the sleep timer in preferences, one instance per package name like
 * CountdownNotifier. SetTimerActivity sets the alarm that sends PauseMusicReceiver its broadcast
 * at that time (request code 0); clear also cancels that alarm, reset (called by the receiver once
 * it fired) only forgets the time.
 */
public class CountdownSettings {

    private static ConcurrentMap<String, CountdownSettings> instances = new ConcurrentHashMap<>();

    private static final String PREFS_NAME = "countdown_settings";
    private static final String KEY_END_TIME = "end_time";

    private final Context appContext;
    private final SharedPreferences preferences;

    private CountdownSettings(Context context) {
        // Held by a static map, so it keeps the application context and not an activity.
        this.appContext = context.getApplicationContext();
        this.preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static CountdownSettings getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument context cannot be null");
        }
        String packageName = context.getPackageName();
        CountdownSettings settings = instances.putIfAbsent(packageName, new CountdownSettings(context));
        if (settings != null) {
            return settings;
        }
        return instances.get(packageName);
    }

    /**
     * The stored end time, or null when none is set. A time already past is returned as it is;
     * callers compare it with the clock.
     */
    public Date getEndTime() {
        long time = preferences.getLong(KEY_END_TIME, -1);
        if (time < 0) {
            return null;
        }
        return new Date(time);
    }

    public void setEndTime(Date endTime) {
        preferences.edit().putLong(KEY_END_TIME, endTime.getTime()).apply();
    }

    /**
     * The timer was stopped by the user: the time is forgotten and its alarm cancelled.
     */
    public void clear() {
        reset();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pauseIntent());
    }

    /**
     * The timer has run out: only the stored time is forgotten.
     */
    public void reset() {
        preferences.edit().remove(KEY_END_TIME).apply();
    }

    /**
     * The broadcast that SetTimerActivity schedules and clear() cancels.
     */
    PendingIntent pauseIntent() {
        Intent intent = new Intent(appContext, PauseMusicReceiver.class);
        return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
