/*
 * Stand-in for com.google.android.gms.iid.InstanceID of Google Play Services, a host program on
 * the phone that is not served as a library. Only the members the app uses.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** Hands out the push token of this app installation. */
public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The token for the sender and scope, made on the phone the first time it is asked for and
     * kept in the app's preferences afterwards.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options)
            throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
