/*
 * Makes a subclass's loading wait for runtime permissions. requestPermissionsIfNeeded either calls
 * onPermissionGranted at once or starts the system request, and the answer then reaches
 * onRequestPermissionsResult. A single denial only logs, so in that case the subclass gets no
 * callback at all.
 */
package jp.co.seldevex.printrush.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Base for screens that need runtime permissions before they load anything. Subclasses call
 * requestPermissionsIfNeeded and do their work in onPermissionGranted.
 */
public abstract class PermissionActivity extends Activity {
    /**
     * onRequestPermissionsResult ignores answers that carry any other request code, so requests a
     * subclass makes under its own codes never trigger onPermissionGranted.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    /**
     * Called once every requested permission is granted, either at once or from the answer to
     * the request.
     */
    protected abstract void onPermissionGranted();

    /**
     * Calls onPermissionGranted at once when all permissions are held; otherwise asks for them.
     */
    protected void requestPermissionsIfNeeded(String[] permissions) {
        if (allGranted(permissions)) {
            onPermissionGranted();
        } else {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Stops at the first permission not held. An empty array counts as all granted, so
     * onPermissionGranted runs without asking.
     */
    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty answer means the request was interrupted; nothing is loaded then.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        // One denied result among several is enough to skip onPermissionGranted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug("devlog", "permission denied");
                return;
            }
        }
        onPermissionGranted();
    }
}
