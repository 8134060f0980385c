/*
 * Turns each incoming push message into a status-bar notification whose text is the message's
 * "alert" value. Tapping the notification opens MainMenuActivity.
 */
package jp.co.seldevex.printrush.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.utils.Logger;

public class MyGcmListenerService extends GcmListenerService {

    private void showNotification(String msg) {
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CLEAR_TOP brings an existing MainMenuActivity to the front by closing the
        // activities above it; FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later the notification is posted to channel "channel2", which is
        // created below before notify.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId("channel2")
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward; creating the channel before every
        // notify makes sure "channel2" exists, and repeating the call with the same ID is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("channel2",
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed ID 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // If the payload has no "alert" key, message is null and the notification shows no content
        // text.
        String message = data.getString("alert");
        Logger.logDebug("devlog", "From: " + from);
        Logger.logDebug("devlog", "Message: " + message);

        showNotification(message);
    }
}
