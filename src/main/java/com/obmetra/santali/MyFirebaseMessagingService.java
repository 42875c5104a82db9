/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. A message without a
 * data map is shown from its notification part, with its image downloaded on the spot and
 * displayed as a big picture. A message with data takes its text from the "title" and "body" keys.
 * Both paths post to the "general" channel under a random id, so each message gets its own
 * notification rather than replacing the previous one.
 */
package com.obmetra.santali;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts to channel "general", creating it when it does not exist yet.
     */
    private void showImageNotification(String title, String body, String imageUrl) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions the builder's own settings decide
        // sound and priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("general") == null) {
            manager.createNotificationChannel(new NotificationChannel("general", "Notification", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "general");

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentInfo("Info");
        if (imageUrl != null){
            // The download blocks the calling thread, so the notification is not posted until the
            // image has arrived or failed.
            Bitmap bitmap = downloadBitmap(imageUrl);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            // Hides the large icon while the notification is expanded, so the picture is not shown
            // twice; when collapsed, the same bitmap serves as the large icon.
            style.bigLargeIcon(null);
            notificationBuilder.setStyle(style);
            notificationBuilder.setLargeIcon(bitmap);
        }

        // A random int as the id keeps notifications from replacing each other, though two equal
        // draws would overwrite the earlier one.
        manager.notify(new Random().nextInt(), notificationBuilder.build());
    }

    private void showDataNotification(Map<String, String> data) {
        // A missing key gives null, and the notification then shows no title or no text.
        String title = data.get("title");
        String body = data.get("body");

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes only its name and description.
            // These light and vibration settings therefore apply only if this path is the first to
            // create "general" on the device.
            NotificationChannel notificationChannel = new NotificationChannel("general", "Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("General Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.enableLights(true);
            manager.createNotificationChannel(notificationChannel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "general");

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        // On API 26 and up the channel's sound applies and this setting is ignored.
        notificationBuilder.setSound(sound);
        notificationBuilder.setContentInfo("Info");

        manager.notify(new Random().nextInt(), notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

       // Only an empty data map selects the notification part; a message carrying data goes to the
       // other path even if it also has a notification.
       if (remoteMessage.getData().isEmpty()){
           showImageNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(),String.valueOf(remoteMessage.getNotification().getImageUrl()));
        }
        else {
            showDataNotification(remoteMessage.getData());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only logged; nothing here stores it or sends it to a server.
        Log.d("TOKENFIREBASE", "Token received");
    }

    public Bitmap downloadBitmap(String url) {
        // Any failure, from a malformed address to a network or HTTP error, returns null.
        // decodeStream also returns null when the bytes are not an image.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e("awesome", "Error in getting notification image: " + e.getLocalizedMessage());
            return null;
        }
    }
}
