/*
 * Turns upload and authentication calls on ImageUploader into result objects that never throw:
 * each method catches AccessException and maps its error code to a string resource, and maps any
 * other Throwable to the shared system error. The one-time password lives in static state on
 * AuthSession, so setOtp must be called before authenticate, and clearOtp resets it for every
 * instance. Callers check isSuccess on the returned result, and AuthResult also signals when the
 * user must enter the password again.
 */
package app.upload;

import android.content.Context;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.bizlogic.model.lang.AccessException;
import jp.co.seldevex.printrush.utils.Logger;
import app.upload.result.AuthModeResult;
import app.upload.result.AuthResult;
import app.upload.result.BaseResult;
import app.upload.result.error.CommonError;
import app.upload.result.error.ErrorInfo;
import app.upload.auth.AuthSession;
import app.upload2.ImageUploader;

public class UploadController {
    private Context context;

    public UploadController(Context context) {
        this.context = context;
    }

    /**
     * Returns a result with no error once the upload call returns. Codes 5101 and 5102 get their
     * own messages, and every other access code is shown as a connection error, with the numeric
     * code passed as the message argument.
     */
    public BaseResult sendImage(String filePath, int quantity) {
        BaseResult result = new BaseResult();
        try {
            ImageUploader uploader = ImageUploader.getInstance(this.context);
            Logger.logDebug("devlog", "send image path: " + filePath + ", quantity: " + quantity);
            uploader.upload(filePath, quantity);
        } catch (AccessException e) {
            switch (e.getErrorCode()) {
                case AccessException.ERROR_SENDIMAGE_5101:
                    result.setError(new ErrorInfo(R.string.SystemError, String.valueOf(e.getErrorCode())));
                    break;
                case AccessException.ERROR_SENDIMAGE_5102:
                    result.setError(new ErrorInfo(R.string.SendImageError, String.valueOf(e.getErrorCode())));
                    break;
                default:
                    result.setError(new ErrorInfo(R.string.ConnectionError, String.valueOf(e.getErrorCode())));
                    break;
            }
        } catch (Throwable th) {
            result.setError(CommonError.SYSTEM_ERROR);
        }
        return result;
    }

    public void clearOtp() {
        AuthSession.clearOtp();
    }

    public void setOtp(String otp) {
        AuthSession.setOtp(otp);
    }

    /**
     * Checks for a stored OTP before any network call: with none, it returns needsVerify with the
     * password error and never calls login. Code 5222 also sets needsVerify, with no code
     * argument, so the caller can prompt again, while other codes only set an error.
     */
    public AuthResult authenticate() {
        AuthResult result = new AuthResult();
        ErrorInfo errorInfo;
        try {
            // The uploader instance is assigned to an AuthSession variable, so login runs against
            // the uploader's context.
            AuthSession session = ImageUploader.getInstance(this.context);
            if (!AuthSession.hasOtp()) {
                result.setNeedsVerify(true);
                errorInfo = new ErrorInfo(R.string.ErrorPassword, null);
                result.setError(errorInfo);
                return result;
            }
            session.login();
            return result;
        } catch (AccessException e) {
            switch (e.getErrorCode()) {
                case AccessException.ERROR_VERIFY_5201:
                    errorInfo = new ErrorInfo(R.string.SystemError, String.valueOf(e.getErrorCode()));
                    break;
                case AccessException.ERROR_VERIFY_5222:
                    result.setNeedsVerify(true);
                    errorInfo = new ErrorInfo(R.string.VerifyError, null);
                    result.setError(errorInfo);
                    return result;
                default:
                    errorInfo = new ErrorInfo(R.string.ConnectionError, String.valueOf(e.getErrorCode()));
                    break;
            }
            result.setError(errorInfo);
            return result;
        } catch (Throwable th) {
            errorInfo = CommonError.SYSTEM_ERROR;
            result.setError(errorInfo);
            return result;
        }
    }

    /**
     * The returned flag stays false whenever an error is set, and code 5311 maps to the
     * device-unreachable message rather than the generic connection error.
     */
    public AuthModeResult fetchAuthMode() {
        AuthModeResult result = new AuthModeResult();
        try {
            boolean mode = ImageUploader.getInstance(this.context).fetchAuthMode();
            result.setAuthMode(mode);
        } catch (AccessException e) {
            switch (e.getErrorCode()) {
                case AccessException.ERROR_VERIFYMODE_5301:
                    result.setError(new ErrorInfo(R.string.SystemError, String.valueOf(e.getErrorCode())));
                    break;
                case AccessException.ERROR_VERIFYMODE_5311:
                    result.setError(new ErrorInfo(R.string.PhotolusioDeviceNotReachable, String.valueOf(e.getErrorCode())));
                    break;
                default:
                    result.setError(new ErrorInfo(R.string.ConnectionError, String.valueOf(e.getErrorCode())));
                    break;
            }
        } catch (Throwable th) {
            result.setError(CommonError.SYSTEM_ERROR);
        }
        return result;
    }
}
