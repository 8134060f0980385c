/*
 * Supplies one shared SYSTEM_ERROR instance built from the SystemError string resource, which the
 * controller returns whenever an unexpected Throwable is caught. The private constructor means no
 * other instances can be made outside this class.
 */
package app.upload.result.error;

import jp.co.seldevex.printrush.R;

public class CommonError extends ErrorInfo {
    public static final CommonError SYSTEM_ERROR;

    // only the system error instance is kept; the others are created and discarded
    static {
        new CommonError(R.string.PhotolusioDeviceNotReachable, null);
        SYSTEM_ERROR = new CommonError(R.string.SystemError, null);
        new CommonError(R.string.ConnectionError, null);
        new CommonError(R.string.SDCardMountError, null);
        new CommonError(R.string.ReadImageError, null);
    }

    private CommonError(int code, String args) {
        super(code, args);
    }
}
