/*
 * Receives Firebase Cloud Messaging traffic: data messages become a system notification that opens
 * the app's issue-list activity, and each new registration token is forwarded through
 * HttpConnection.sendRegistrationToServer. onMessageReceived pulls the "name" and "message"
 * entries out of the payload and hands them to sendNotification. sendNotification builds a
 * one-shot pending intent, creates the notification channel on Android O and later, and posts the
 * notification.
 */
package com.google.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.util.Map;
import java.util.Random;

public class FCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "com.google.android.fcm.FCMListenerService";

    /**
     * A fresh Random is drawn on each call and yields 0 to 9, so there are only ten possible
     * notification ids and request codes.
     */
    private int randomInt() {
        Random random = new Random();
        return random.nextInt(10);
    }

    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, ReaderLibApplicationBase.getInstance().getIssueListClass());
        // With CLEAR_TOP, if the issue-list activity is already in the task, the activities above
        // it are closed and that instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification's id is its request code, so each has its own one-shot intent.
        int notificationId = randomInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelName = title;
        // A missing or empty name falls back to the app_name string, so the notification always
        // has a title.
        if(title == null || title.isEmpty()) {
            channelName = getString(R.string.app_name);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // Spaces are stripped from app_name, e.g. "My Reader" gives "fcm_channel_MyReader"; the
        // same id also serves as the group key, so these notifications stack together.
        String channelId = "fcm_channel_"+getString(R.string.app_name).replace(" ","");
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(icon)
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentTitle(channelName)
                .setGroup(channelId)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels only exist from API 26. The call repeats for every notification, but a channel
        // whose id already exists is kept rather than duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Magazine",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with no data entries post nothing.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            // name stays null when absent, which triggers the app-name title; message defaults to
            // empty text.
            String name = null;
            if (data.containsKey("name"))
                name = data.get("name");

            String message = "";

            if (data.containsKey("message"))
                message = data.get("message");

            sendNotification(name, message);
        }
    }
    
    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        // Every refreshed token is pushed to the server as soon as it arrives.
        HttpConnection.sendRegistrationToServer(this, registrationId);
    }

}
