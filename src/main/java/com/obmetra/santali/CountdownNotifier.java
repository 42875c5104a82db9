/*
 * Posts and removes the single ongoing countdown notification, id 2, which shows the stop time in
 * the device's time format. getInstance keeps one notifier per package name, built on the
 * application context. show rebuilds and posts the notification each time, replacing any earlier
 * one with the same id. cancel removes it. Tapping the notification opens SplashActivity.
 */
package com.obmetra.santali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CountdownNotifier {
    /**
     * Keyed by package name, so within one app every caller shares one instance.
     */
    private static ConcurrentMap<String, CountdownNotifier> instances = new ConcurrentHashMap<>();
    private final Context appContext;
    private final NotificationManager notificationManager;
    private NotificationManager notificationService;
    private final Resources resources;
    private final TimeFormatProvider formatProvider;

    private CountdownNotifier(Context context) {
        // Resolves the notification service, resources and time format from the given context
        // before delegating to the full constructor.
        this(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), context.getResources(), new TimeFormatProvider(context));
    }

    /**
     * Package-private so callers in this package can supply the manager, resources and format
     * provider directly.
     */
    CountdownNotifier(Context context, NotificationManager notificationManager, Resources resources, TimeFormatProvider formatProvider) {
        // Keeps the application context rather than the caller's context. The instance lives in a
        // static map, so holding an activity would keep that activity alive.
        this.appContext = context.getApplicationContext();
        this.notificationManager = notificationManager;
        this.resources = resources;
        this.formatProvider = formatProvider;
    }

    public static CountdownNotifier getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument context cannot be null");
        }
        String packageName = context.getPackageName();
        // putIfAbsent returns the existing value, or null when this call inserted one. A new
        // notifier is constructed on every call even when it is then discarded.
        CountdownNotifier instance = instances.putIfAbsent(packageName, new CountdownNotifier(context));
        if (instance != null) {
            return instance;
        }
        return instances.get(packageName);
    }

    private Notification buildNotification(Date stopTime) {
        DateFormat dateFormat = this.formatProvider.getTimeFormat();
        String formattedDueTime = dateFormat.format(stopTime);
        String notificationTitle = this.resources.getString(R.string.countdown_notification_title);
        String notificationText = this.resources.getString(R.string.countdown_notification_text, formattedDueTime);
        // The "player" channel id given here is replaced by "202" below on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.appContext.getApplicationContext(), "player");
        Intent mainIntent = new Intent(this.appContext.getApplicationContext(), SplashActivity.class);
        // Request code 0 with FLAG_IMMUTABLE. Repeated calls produce a PendingIntent for the same
        // SplashActivity launch.
        PendingIntent resultIntent = PendingIntent.getActivity(this.appContext, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setTicker(notificationTitle);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(resultIntent);
        // Ongoing with auto-cancel off, the user cannot swipe it away or dismiss it by tapping.
        // Only cancel() removes it.
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        notificationService = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a duplicate, so calling this
            // on every show is harmless.
            NotificationChannel channel = new NotificationChannel("202","Sleeping Timer", NotificationManager.IMPORTANCE_HIGH);
            notificationService.createNotificationChannel(channel);
            builder.setChannelId("202");
        }
        return builder.build();
    }

    public void cancel() {
        // Uses the same id 2 as show, so it removes the notification that show posted.
        this.notificationManager.cancel(2);
    }

    public void show(Date stopTime) {
        Notification notification = buildNotification(stopTime);
        this.notificationManager.notify(2, notification);
    }

    public static class TimeFormatProvider {
        private final Context context;

        public TimeFormatProvider(Context context) {
            this.context = context;
        }

        public DateFormat getTimeFormat() {
            // Follows the device's 12/24-hour setting, so the same stop time may read "9:30 PM" or
            // "21:30".
            return android.text.format.DateFormat.getTimeFormat(this.context);
        }
    }
}
