/*
 * Turns each incoming Firebase Cloud Messaging message into a high-priority system notification
 * that opens Dashboard when tapped. On Android 8.0 and later it first registers the "Humqadam"
 * channel. It then builds the notification from the message's title and body, wakes the screen for
 * up to 15 seconds, and posts it.
 */
package com.melnetro.humqadam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

public class FcmNotificationService extends FirebaseMessagingService {
    public FcmNotificationService() { }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Channels exist only from API 26. Re-creating an existing channel id keeps its first
        // importance, lights and vibration, so changing those values here won't alter a channel
        // that is already installed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Humqadam", "HumqadamChannel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getResources().getString(R.string.lblAppName));
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // The first value is the wait before vibrating, then on and off durations in
            // milliseconds alternate: 100 ms wait, 200 ms buzz, 300 ms pause, and so on.
            channel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            channel.setShowBadge(true);

            NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notiManager.createNotificationChannel(channel);
        }

        // A data-only message has no notification payload, so both fields stay empty and a blank
        // notification is still posted.
        String title = "", body = "";
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // This id must match the channel created above, or the notification is dropped on API 26
        // and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Humqadam");
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Priority and the sound default only take effect below API 26; newer versions use the
        // channel's importance instead.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        mBuilder.setChannelId("Humqadam");
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.mipmap.icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        mBuilder.setContentTitle(title);
        mBuilder.setTicker(title);
        mBuilder.setContentText(body);
        mBuilder.setColor(Color.WHITE);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        mBuilder.setStyle(bigTextStyle);

        Intent resultIntent = new Intent(getApplicationContext(), Dashboard.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh one
        // PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getApplicationContext().getPackageName() + ":Humqadam");
        // With a timeout and no later release call, the lock frees itself after 15000 ms.
        wakeLock.acquire(15000);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 means each new message replaces the previous notification instead of
        // stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
