/*
 * Gets a GCM registration token for the sender ID in resources on the IntentService worker thread,
 * and saves it in SharedPrefs under "device_token". It then sends a local "registrationComplete"
 * broadcast.
 */
package jp.co.seldevex.printrush.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.SharedPrefs;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The string passed to super names the worker thread.
        super("devlog");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logDebug("devlog", "onHandleIntent");
        SharedPrefs sharedPrefs = new SharedPrefs(RegistrationIntentService.this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Logger.logWarning("devlog", "GCM Registration Token received");
            sharedPrefs.putString("device_token", token);
        } catch (Exception e) {
            Logger.logError("devlog", "Failed to complete token refresh", e);
            // On any failure, the stored token is overwritten with an empty string, so readers
            // must treat an empty value as "not registered".
            sharedPrefs.putString("device_token", "");
        }

        // The broadcast goes out on both success and failure; receivers learn which one happened
        // only from the saved token.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
