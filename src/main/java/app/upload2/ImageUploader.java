/*
 * Uploads one image file to the print device as a multipart POST. The singleton extends
 * AuthSession, from which it takes the AuthID, the session id and the context. upload builds the
 * form fields and sends the session as a JSESSIONID cookie when one exists, and
 * checkUploadResponse turns the key=value answer into success or an AccessException. Every failure
 * leaves upload as an AccessException with its own code.
 */
package app.upload2;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import jp.co.seldevex.printrush.bizlogic.model.lang.AccessException;
import jp.co.seldevex.printrush.integration.net.lang.FileAccessException;
import jp.co.seldevex.printrush.integration.net.lang.URLConnectException;
import jp.co.seldevex.printrush.utils.Logger;
import app.net.MultipartHttpClient;
import app.upload.auth.AuthSession;
import app.upload.auth.ServerAddress;

/**
 * Sends images to the print device with the app's AuthID and, after a login, its session.
 */
public class ImageUploader extends AuthSession {
    private static ImageUploader instance;

    private ImageUploader(Context context) {
        super(context);
    }

    /**
     * Returns the app's one uploader, made with the application context on the first call.
     */
    public static synchronized ImageUploader getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so that the long-lived instance holds no Activity.
            instance = new ImageUploader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Posts the image file with its quantity to the print device.
     *
     * @throws AccessException with a 51xx code, or 5999 for an unexpected failure.
     */
    public void upload(String filePath, int quantity) throws AccessException {
        try {
            // A new client per upload, so its cookie and recorded headers never carry over from
            // one upload to the next.
            MultipartHttpClient client = new MultipartHttpClient("UTF-8");
            client.setDoOutput(true);
            client.setHttpMethod("POST");
            HashMap<String, String> data = new HashMap<>();
            data.put("AuthID", buildAuthId());
            data.put("Quantity", String.valueOf(quantity));
            String sessionId = getCredentials().getSessionId();
            if (sessionId != null) {
                client.setCookie("JSESSIONID=" + sessionId);
            }
            // The host is the Wi-Fi gateway from ServerAddress, reached on port 8080, and the file
            // goes under the part named Image.
            HashMap<String, String> result = client.postMultipart("http://" + ServerAddress.getHost(getContext()) + ":8080" + "/uploadimage/upload", data, "Image", filePath);
            checkUploadResponse(result);
        } catch (AccessException e) {
            throw e;
        } catch (IOException e2) {
            Logger.logDebug("devlog", "error io");
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5101);
        } catch (FileAccessException e3) {
            Logger.logDebug("devlog", "error file");
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5102);
        } catch (URLConnectException e4) {
            Logger.logDebug("devlog", "error urlconnect");
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5111);
        } catch (Throwable th) {
            Logger.logDebug("devlog", "error system");
            throw new AccessException(AccessException.ERROR_SYSTEM_5999);
        }
    }

    // ErrCode 101: wrong AuthID; 102: no session; 301: unknown session
    private void checkUploadResponse(HashMap<String, String> response) throws AccessException {
        if (response == null) {
            // null means the answer was not HTTP 200.
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5112);
        }
        if (response.size() < 1) {
            // An answer of 200 that held no key=value line at all.
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5113);
        }
        // Anything but Result exactly "1" is a failure; for example Result=0 with ErrCode=301
        // throws 5122, and with no ErrCode it throws 5199.
        if (!"1".equals(response.get("Result"))) {
            String errCode = response.get("ErrCode");
            if ("101".equals(errCode)) {
                throw new AccessException(AccessException.ERROR_SENDIMAGE_5121);
            }
            if ("102".equals(errCode) || "301".equals(errCode)) {
                throw new AccessException(AccessException.ERROR_SENDIMAGE_5122);
            }
            throw new AccessException(AccessException.ERROR_SENDIMAGE_5199);
        }
    }
}
