/*
 * Static helpers with no shared state; each takes a Context or a value and returns or shows
 * something at once. The dialog methods are thin wrappers that fill the title, labels and
 * listeners for one private showDialog, which builds the dialog and shows it straight away. The
 * other helpers read display metrics, resources, package info or connectivity.
 */
package jp.co.seldevex.printrush.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jp.co.seldevex.printrush.R;

/**
 * Helpers the screens share: view scaling, raw text, version names, time labels, the Wi-Fi check
 * and the app's dialogs.
 */
public class AppUtils {
    /**
     * Width in pixels of the screen the layouts were drawn for; view sizes in the code are pixels
     * of that design.
     */
    private static final float DESIGN_WIDTH = 720f;

    /**
     * Returns the display's short side in pixels over the design width. For example, a 1080 x
     * 1920 display gives 1.5, so a 100 px design button becomes 150 px.
     */
    public static float computeScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The short side is used so that the scale is the same in portrait and landscape.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide / DESIGN_WIDTH;
    }

    /**
     * Returns the whole text of a raw resource, read as UTF-8, or "" when it cannot be read.
     */
    public static String readRawResource(Context context, int resId) {
        // A missing resource id throws from openRawResource before the try, so that case is not
        // turned into an empty string.
        InputStream in = context.getResources().openRawResource(resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Bytes are collected first and decoded once, so a UTF-8 character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.logError("devlog", "cannot read raw resource", e);
            return "";
        } finally {
            // A close failure is only logged, so it never replaces the text already being
            // returned.
            try {
                in.close();
            } catch (IOException e) {
                Logger.logError("devlog", "cannot close raw resource", e);
            }
        }
    }

    /**
     * Returns the version name as About shows it: everything before the first '-', so "2.1-debug"
     * shows as "2.1" and "2.1" stays "2.1".
     */
    public static String normalizeVersion(String versionName) {
        // Only the first dash counts, so "2.1-beta-3" gives "2.1".
        int dash = versionName.indexOf('-');
        if (dash >= 0) {
            return versionName.substring(0, dash);
        }
        return versionName;
    }

    /**
     * Returns the app's version name from its package info, or "" when the lookup fails.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags of 0 ask for the basic package info only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("devlog", "cannot read version name", e);
            return "";
        }
    }

    /**
     * Formats milliseconds as "mm:ss"; for example, 83500 gives "01:23".
     */
    public static String formatTime(int ms) {
        // Integer division drops the leftover milliseconds, so 999 gives "00:00"; minutes never
        // wrap into hours, so 3600000 gives "60:00".
        int totalSeconds = ms / 1000;
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which the check below treats as not on Wi-Fi.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected rules out a Wi-Fi network that is still connecting.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * A message with an OK button that only closes the dialog.
     */
    public static void showMessageDialog(Context context, String message) {
        showDialog(context, null, message, context.getString(R.string.button_ok), null, null, null);
    }

    /**
     * A message with an OK button that runs the listener.
     */
    public static void showDialogWithOk(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, context.getString(R.string.button_ok), listener, null, null);
    }

    /**
     * A titled message with an OK button that runs the listener.
     */
    public static void showTitledOkDialog(Context context, String title, String message,
                                          DialogInterface.OnClickListener listener) {
        // A null title shows no title here, since only showCustomDialog substitutes the app name.
        showDialog(context, title, message, context.getString(R.string.button_ok), listener, null, null);
    }

    /**
     * A titled message with one button labelled by the caller.
     */
    public static void showTitledDialog(Context context, String title, String message, String buttonLabel,
                                        DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, buttonLabel, listener, null, null);
    }

    /**
     * A message with a positive and a negative button, both labelled by the caller.
     */
    public static void showTwoButtonDialog(Context context, String message, String positiveLabel,
                                           String negativeLabel, DialogInterface.OnClickListener positive,
                                           DialogInterface.OnClickListener negative) {
        showDialog(context, null, message, positiveLabel, positive, negativeLabel, negative);
    }

    /**
     * A message with Yes and No buttons.
     */
    public static void showYesNoDialog(Context context, String message, DialogInterface.OnClickListener yes,
                                       DialogInterface.OnClickListener no) {
        // Yes is the positive button and No the negative one.
        showDialog(context, null, message, context.getString(R.string.button_yes), yes,
                context.getString(R.string.button_no), no);
    }

    /**
     * A titled message with an OK button. A null title shows the app name and a null message the
     * text that the print device cannot be reached (used without Wi-Fi too).
     */
    public static void showCustomDialog(Context context, String title, String message,
                                        DialogInterface.OnClickListener listener) {
        if (title == null) {
            // Only null is replaced; an empty title or message is shown as given.
            title = context.getString(R.string.app_name);
        }
        if (message == null) {
            message = context.getString(R.string.PhotolusioDeviceNotReachable);
        }
        showDialog(context, title, message, context.getString(R.string.button_ok), listener, null, null);
    }

    /**
     * Builds and shows every dialog above. A null title shows none, a null negative label leaves
     * the dialog with one button, and a null listener makes its button only close the dialog.
     */
    private static void showDialog(Context context, String title, String message,
                                   String positiveLabel, DialogInterface.OnClickListener positive,
                                   String negativeLabel, DialogInterface.OnClickListener negative) {
        // The context must be able to show a window, such as a running Activity; with an
        // application context, showing the dialog fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, positive);
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, negative);
        }
        // show creates the dialog and displays it at once, and nothing is returned, so callers
        // cannot dismiss it themselves.
        builder.show();
    }
}
