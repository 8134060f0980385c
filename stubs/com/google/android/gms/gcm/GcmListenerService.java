/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Play Services, a host
 * program on the phone that is not served as a library. Only the members the app uses.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages: the phone starts this service with the message as the intent's extras
 * (the sender under "from"), which are handed to {@link #onMessageReceived}.
 */
public abstract class GcmListenerService extends Service {

    /** Called with the sender and the data of one push message. */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        onMessageReceived(extras.getString("from"), extras);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
