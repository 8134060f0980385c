/*
 * Reads the phone's Wi-Fi state through WifiManager, always via the application context.
 * getAddress checks AppUtils.isWifiConnected first and returns null off Wi-Fi, while getHost makes
 * no such check and decodes whatever gateway the DHCP info holds.
 */
package app.upload.auth;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.co.seldevex.printrush.utils.AppUtils;

/**
 * Where the print device is: it is the gateway of the Wi-Fi that the phone is connected to.
 */
public class ServerAddress {

    /**
     * Returns the SSID of the connected Wi-Fi as the phone gives it (in quotes), or null when the
     * phone is not on Wi-Fi.
     */
    public static String getAddress(Context context) {
        if (!AppUtils.isWifiConnected(context)) {
            return null;
        }
        return getWifiManager(context).getConnectionInfo().getSSID();
    }

    /**
     * Returns the Wi-Fi gateway from the phone's DHCP info as a dotted IPv4 address.
     */
    public static String getHost(Context context) {
        // the address int holds the first octet in its lowest byte
        int gateway = getWifiManager(context).getDhcpInfo().gateway;
        return (gateway & 255) + "." + ((gateway >> 8) & 255) + "." + ((gateway >> 16) & 255) + "." + ((gateway >> 24) & 255);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
