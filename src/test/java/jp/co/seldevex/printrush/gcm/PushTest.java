/*
 * Runs the two push services inside Robolectric and checks what each leaves behind.
 * RegistrationIntentService has its work method called directly. The test then drains the main
 * looper so that LocalBroadcastManager delivers "registrationComplete", and checks that a device
 * token was saved. MyGcmListenerService is started with "from" and "alert" extras. The test then
 * reads the posted notification, its channel and text, and the activity intent inside its
 * PendingIntent.
 */
package jp.co.seldevex.printrush.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.utils.SharedPrefs;

/**
 * Push registration and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance for each test method, so each test reads the application of its
     * own run.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationStoresATokenAndBroadcasts() {
        // A one-element array lets the anonymous receiver set the flag, because a captured local
        // must be effectively final.
        final boolean[] completed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0] = true;
            }
        }, new IntentFilter("registrationComplete"));

        Intent start = new Intent(app, RegistrationIntentService.class);
        // Calling onHandleIntent directly runs the registration on the test thread, so it is done
        // before the next line.
        Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        // LocalBroadcastManager delivers through a main-thread handler, so the flag stays false
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(completed[0]);
        assertFalse(new SharedPrefs(app).getString("device_token").isEmpty());
    }

    @Test
    public void aPushWithAlertPostsANotificationOnChannel2ThatOpensTheMainMenu() {
        Intent push = new Intent(app, MyGcmListenerService.class)
                .putExtra("from", "482913305716").putExtra("alert", "Your photos are ready");
        // startCommand drives onStartCommand with flags 0 and start id 1, which hands the push
        // extras to the service.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification can carry its id, so its absence fails here
        // before any count is checked.
        assertNotNull(manager.getNotificationChannel("channel2"));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel2", notification.getChannelId());
        assertEquals("Your photos are ready", shadowOf(notification).getContentText().toString());

        // getSavedIntent returns the intent wrapped by the PendingIntent that a tap on the
        // notification would fire.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainMenuActivity.class.getName(), open.getComponent().getClassName());
        // Building the menu from that exact intent shows that the tap target can start without
        // throwing.
        Robolectric.buildActivity(MainMenuActivity.class, open).setup();
    }
}
