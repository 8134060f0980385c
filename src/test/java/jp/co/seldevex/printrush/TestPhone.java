/*
 * Static helpers that screen tests call to put the phone in a known state. One drops the image
 * loader's cached Picasso, one drains a single HTTP request from a stream, and one fakes a
 * connected Wi-Fi through the application's system-service shadows. None keeps state of its own.
 */
package jp.co.seldevex.printrush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.co.seldevex.printrush.utils.ImageLoader;

/**
 * Test helper: puts the phone in the state the tests of several screens need.
 */
public class TestPhone {

    /**
     * Lets the next image load build a fresh Picasso: its threads outlive a test, and the message
     * queues Robolectric clears between tests can leave its stats thread dividing by zero, killing
     * the app's shared Picasso.
     */
    public static void resetPicasso() {
        ReflectionHelpers.setStaticField(ImageLoader.class, "picasso", null);
    }

    /**
     * Reads one HTTP request, its head and a body of Content-Length bytes, as the print device does.
     */
    public static void readRequest(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // The head is read one byte at a time, so no body byte is consumed before the length is
        // known. Each byte becomes one char, so the head is read as single-byte text.
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        // Lower-casing makes the header name match in any case. For example, "Content-Length:
        // 12\r\n" gives pos at its start, pos + 15 skips "content-length:", and the trimmed rest
        // up to the line end parses to 12.
        String lower = head.toString().toLowerCase();
        int pos = lower.indexOf("content-length:");
        int length = Integer.parseInt(lower.substring(pos + 15, lower.indexOf("\r\n", pos)).trim());
        // The body bytes are read and discarded; the caller gets nothing back, and the stream is
        // left at the start of whatever follows.
        for (int i = 0; i < length; i++) {
            in.read();
        }
    }

    /**
     * Connects the phone to a Wi-Fi whose gateway, where the app looks for the print device, is
     * 127.0.0.1.
     */
    public static void joinDeviceWifi(Application app) {
        // The active network is reported as a connected Wi-Fi network of type TYPE_WIFI.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }
}
