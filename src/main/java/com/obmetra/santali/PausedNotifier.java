/*
 * Posts and removes one status-bar notification saying playback is paused; tapping it opens
 * MainActivity. getInstance keeps one notifier per package name in a static map. show and cancel
 * both use notification id 1, so a second show replaces the first, and cancel removes whichever
 * one is posted.
 */
package com.obmetra.santali;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PausedNotifier {

    /**
     * Keyed by package name; the concurrent map lets threads race in getInstance and still end
     * with one stored notifier per key.
     */
    private static ConcurrentMap<String, PausedNotifier> instances = new ConcurrentHashMap<>();

    private final Context appContext;
    private final NotificationManager notificationManager;
    private final Resources resources;

    private PausedNotifier(Context context) {
        this(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), context.getResources());
    }

    /**
     * Package-private so a caller can pass its own NotificationManager and Resources; only the
     * application context is stored, not the context passed in.
     */
    PausedNotifier(Context context, NotificationManager notificationManager, Resources resources) {
        this.appContext = context.getApplicationContext();
        this.notificationManager = notificationManager;
        this.resources = resources;
    }

    public static PausedNotifier getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument context cannot be null");
        }

        String packageName = context.getPackageName();
        // putIfAbsent returns the value already mapped, or null when this call stored the new
        // notifier; a fresh notifier is built on every call, even when it is not the one returned.
        PausedNotifier notifier = instances.putIfAbsent(packageName, new PausedNotifier(context));
        if (notifier != null) {
            return notifier;
        }

        return instances.get(packageName);
    }


    private Notification buildNotification() {
        final String title = resources.getString(R.string.paused_music_notification_title);
        final String text = resources.getString(R.string.paused_music_notification_text);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds;
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                appContext, 0, new Intent(appContext, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // PlayerService's channel, created when it played the song; Android 8+ drops a notification without one.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "player");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification once it is tapped, so cancel matters only while it
        // is still showing.
        builder.setAutoCancel(true);
        return builder.build();
    }


    public void show() {
        final Notification notification = buildNotification();
        notificationManager.notify(1, notification);
    }

    public void cancel() {
        notificationManager.cancel(1);
    }
}
