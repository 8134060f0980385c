/*
 * Delegates server address lookup to ServerAddress, passing the context through unchanged.
 */
package app.upload;

import android.content.Context;

import app.upload.auth.ServerAddress;

public class AddressHelper {

    public static String getAddress(Context context) {
        return ServerAddress.getAddress(context);
    }
}
