/*
 * Feeds payloads straight into the app's Firebase messaging service under Robolectric and inspects
 * the notification it posts, read through the shadow NotificationManager. Each test builds a
 * Bundle and passes it to receive, which returns the one new notification. The tests then check
 * its channel, title, text and icon. For a notification message they also check the picture, which
 * is fetched from the stub API server that AppRun starts. tearDown stops that server after every
 * test.
 */
package com.obmetra.santali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

/** Push messages as firebase-messaging hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    private Notification receive(Bundle payload) {
        // A fresh service is built and created on every call, so each message runs through the
        // service's creation before it is handled.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Snapshot of what is already posted; removing it afterwards leaves only what this message
        // added, so a second call in the same test still expects exactly one new notification.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        service.onMessageReceived(new RemoteMessage(payload));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void dataMessagePostsItsTitleAndBodyOnTheGeneralChannel() {
        Bundle data = new Bundle();
        data.putString("title", "New songs");
        data.putString("body", "Five new Santali songs");
        Notification n = receive(data);
        assertEquals("general", n.getChannelId());
        // Importance is read from the channel the service registered, not from the notification
        // itself.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("general").getImportance());
        assertEquals("New songs", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Five new Santali songs", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
    }

    @Test
    public void notificationMessagePostsItsPictureFromTheServer() {
        int port = AppRun.startServer();
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "This week");
        payload.putString("gcm.n.body", "New This Week");
        // The image URL points at the local stub server on the port startServer returned, so the
        // service has to fetch the picture over HTTP.
        payload.putString("gcm.n.image", "http://127.0.0.1:" + port + "/images/banner-1.png");
        Notification n = receive(payload);
        assertEquals("general", n.getChannelId());
        assertNotNull("the channel exists before anything else made it", notifications.getNotificationChannel("general"));
        assertEquals("This week", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New This Week", n.extras.getString(Notification.EXTRA_TEXT));
        // A width of 320 shows that a bitmap decoded from the served file reached EXTRA_PICTURE;
        // the large icon is set alongside it.
        Bitmap picture = (Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(320, picture.getWidth());
        assertNotNull(n.getLargeIcon());

        // a picture that cannot be fetched leaves the notification without one
        payload.putString("gcm.n.image", "http://127.0.0.1:" + port + "/images/none.png");
        // The same payload is reused with only the image key changed, so title and body still
        // arrive while the fetch of a path the server does not have fails.
        n = receive(payload);
        assertEquals("This week", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
