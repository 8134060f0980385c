/*
 * Authenticates against the upload server over HTTP form posts and keeps the results in static
 * fields shared by every instance. buildAuthId loads the id and key once from an encrypted asset,
 * caches them in the static credentials and hashes them with a fresh salt on every call. login
 * sends that value together with a salted hash of the static OTP and stores the returned session
 * id in the same credentials object. fetchAuthMode asks whether the server wants OTP verification.
 * Response maps are checked field by field, and every failure becomes an AccessException with a
 * specific code.
 */
package app.upload.auth;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.seldevex.printrush.bizlogic.model.lang.AccessException;
import jp.co.seldevex.printrush.integration.net.lang.URLConnectException;
import jp.co.seldevex.printrush.utils.Logger;
import app.crypto.AesCipher;
import app.crypto.DigestUtil;
import app.crypto.RandomDigits;
import app.net.MultipartHttpClient;

public class AuthSession {
    private static AuthCredentials credentials;
    private static String otp;
    private Context context;

    public AuthSession(Context context) {
        this.context = context;
    }

    /**
     * Hashes the OTP followed by 10 random digits with SHA-256 and appends the same digits in
     * clear, giving 64 hex characters plus 10 digits, 74 characters in all, so the server can
     * recompute the hash.
     */
    private String hashWithSalt(String otp) throws NoSuchAlgorithmException {
        String salt = RandomDigits.randomDigits(10);
        try {
            byte[] digest = DigestUtil.digest((otp + salt).getBytes("UTF-8"), "SHA-256");
            return toHex(digest, 32) + salt;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Hex-encodes the first length bytes, two characters per byte, so a byte of 0x0a becomes "0a"
     * because of the zero padding. It returns an empty string when the digest is shorter than
     * length.
     */
    private static String toHex(byte[] digest, int length) {
        if (digest.length < length) {
            return "";
        }
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (int i = 0; i < length; i++) {
            int value = digest[i] & 255;
            if (value < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }

    /**
     * Accepts only a non-empty map whose Result is "1". Server ErrCode 101 maps to 5221, 201 or
     * 202 map to 5222, which the controller treats as needing the password again, and any other
     * value maps to 5299.
     */
    private void checkAuthResponse(HashMap<String, String> response) throws AccessException {
        if (response == null) {
            throw new AccessException(AccessException.ERROR_VERIFY_5212);
        }
        if (response.size() < 1) {
            throw new AccessException(AccessException.ERROR_VERIFY_5213);
        }
        if (!"1".equals(response.get("Result"))) {
            String errCode = response.get("ErrCode");
            if ("101".equals(errCode)) {
                throw new AccessException(AccessException.ERROR_VERIFY_5221);
            }
            if ("201".equals(errCode) || "202".equals(errCode)) {
                throw new AccessException(AccessException.ERROR_VERIFY_5222);
            }
            throw new AccessException(AccessException.ERROR_VERIFY_5299);
        }
    }

    /**
     * Takes the value after "JSESSIONID=" up to the next semicolon. For example, "JSESSIONID=abc;
     * Path=/" gives pos 0 and end 14, so substring(11, 14) returns "abc". Without the name it
     * returns null.
     */
    private String extractSessionId(String setCookie) {
        if (setCookie != null) {
            int pos = setCookie.indexOf("JSESSIONID");
            int end = setCookie.indexOf(";", pos);
            if (pos != -1) {
                // skip "JSESSIONID" and the following '='; a last cookie ends with the header
                return setCookie.substring(pos + 10 + 1, end != -1 ? end : setCookie.length());
            }
        }
        return null;
    }

    private void checkAuthModeResponse(HashMap<String, String> response) throws AccessException {
        if (response == null) {
            throw new AccessException(AccessException.ERROR_VERIFYMODE_5312);
        }
        // An auth mode reply must carry at least two entries, where an auth reply needs only one.
        if (response.size() < 2) {
            throw new AccessException(AccessException.ERROR_VERIFYMODE_5313);
        }
        if (!"1".equals(response.get("Result"))) {
            if ("101".equals(response.get("ErrCode"))) {
                throw new AccessException(AccessException.ERROR_VERIFYMODE_5321);
            }
            throw new AccessException(AccessException.ERROR_VERIFYMODE_5399);
        }
    }

    /**
     * Searches only the top level of the assets folder and returns null when no file has that
     * exact name.
     */
    private byte[] readAsset(String filename) throws IOException {
        for (String name : this.context.getAssets().list("")) {
            if (name.equals(filename)) {
                Logger.logDebug("devlog", "read " + name);
                return loadAssetBytes(name);
            }
        }
        return null;
    }

    /**
     * Sizes the buffer from available() and keeps reading until it is full or the stream ends,
     * because one read call may return fewer bytes than asked for.
     */
    private byte[] loadAssetBytes(String filename) throws IOException {
        try (InputStream is = this.context.getAssets().open(filename)) {
            byte[] bytes = new byte[is.available()];
            int len = bytes.length;
            int offset = 0;
            while (len > 0) {
                int read = is.read(bytes, offset, len);
                if (read == -1) {
                    break;
                }
                offset += read;
                len = bytes.length - offset;
            }
            return bytes;
        }
    }

    /**
     * OTP state is static, so clearing it affects every session and the next authenticate will
     * report needsVerify.
     */
    public static void clearOtp() {
        setOtp(null);
    }

    public static void setOtp(String val) {
        otp = val;
    }

    // the decrypted asset holds the auth id and key separated by a tab
    private AuthCredentials loadCredentials() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing asset leaves data null, and a decrypted text without a tab makes parts[1]
        // throw.
        AuthCredentials credentials = new AuthCredentials();
        byte[] data = readAsset("auth.bin");
        AesCipher cipher = new AesCipher();
        byte[] credentialBytes = cipher.transform(false, cipher.deriveKey(), data);
        String[] parts = new String(credentialBytes, "UTF-8").split("\t");
        credentials.setAuthId(parts[0]);
        credentials.setAuthKey(parts[1]);
        return credentials;
    }

    /**
     * Returns the shared credentials, which stay null until buildAuthId has run once.
     */
    protected static AuthCredentials getCredentials() {
        return credentials;
    }

    /**
     * An empty string counts as having no OTP.
     */
    public static boolean hasOtp() {
        return otp != null && otp.length() > 0;
    }

    /**
     * Loads the credentials only on the first call and reuses the cached copy afterwards. Each
     * call hashes id, key and two random digits, returning 64 hex characters plus the two digits,
     * so the value differs between requests.
     */
    protected synchronized String buildAuthId() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String salt = RandomDigits.randomDigits(2);
        if (credentials == null) {
            credentials = loadCredentials();
        }
        byte[] digest = DigestUtil.digest((credentials.getAuthId() + credentials.getAuthKey() + salt).getBytes("UTF-8"), "SHA-256");
        String authIdSalt = toHex(digest, 32) + salt;
        Logger.logDebug("devlog", "authIdSalt created");
        return authIdSalt;
    }

    protected Context getContext() {
        return this.context;
    }

    public void login() throws AccessException {
        try {
            // Asks the client to keep the Set-Cookie response header so the session id can be read
            // after the post.
            MultipartHttpClient client = new MultipartHttpClient("UTF-8");
            client.setDoOutput(true);
            client.setHttpMethod("POST");
            client.setContentType("application/x-www-form-urlencoded");
            List<String> headers = new ArrayList<>();
            headers.add("Set-Cookie");
            client.setHeaderNames(headers);
            HashMap<String, String> data = new HashMap<>();
            data.put("AuthID", buildAuthId());
            data.put("OTP", hashWithSalt(otp));
            // Posts to port 8080 on the configured host and validates the reply before reading the
            // cookie, so a rejected login never overwrites the stored session id.
            HashMap<String, String> result = client.postForm("http://" + ServerAddress.getHost(this.context) + ":8080" + "/uploadimage/authotp", data);
            checkAuthResponse(result);
            String sessionId = extractSessionId(client.getResponse().get("Set-Cookie"));
            // credentials is non-null here because buildAuthId above has loaded it.
            credentials.setSessionId(sessionId);
        } catch (AccessException e) {
            throw e;
        } catch (IOException e2) {
            // IOException maps to 5201, connection failures to 5211 and anything else to 5999,
            // matching the cases UploadController distinguishes.
            throw new AccessException(AccessException.ERROR_VERIFY_5201);
        } catch (URLConnectException e3) {
            throw new AccessException(AccessException.ERROR_VERIFY_5211);
        } catch (Throwable th) {
            throw new AccessException(AccessException.ERROR_SYSTEM_5999);
        }
    }

    public boolean fetchAuthMode() throws AccessException {
        try {
            MultipartHttpClient client = new MultipartHttpClient("UTF-8");
            client.setDoOutput(true);
            client.setHttpMethod("POST");
            client.setContentType("application/x-www-form-urlencoded");
            HashMap<String, String> data = new HashMap<>();
            data.put("AuthID", buildAuthId());
            Logger.logDebug("devlog", "authID sent");
            HashMap<String, String> result = client.postForm("http://" + ServerAddress.getHost(this.context) + ":8080" + "/uploadimage/authmode", data);
            checkAuthModeResponse(result);
            // True only when the server returns AuthMode "1", and any other or missing value gives
            // false.
            return "1".equals(result.get("AuthMode"));
        } catch (AccessException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e2) {
            Logger.logDebug("devlog", "error io");
            // The codes mirror login, but in the auth mode range: 5301 for I/O, 5311 for
            // connection failures, and 5999 otherwise.
            throw new AccessException(AccessException.ERROR_VERIFYMODE_5301);
        } catch (URLConnectException e3) {
            Logger.logDebug("devlog", "error urlconnect");
            throw new AccessException(AccessException.ERROR_VERIFYMODE_5311);
        } catch (Throwable th) {
            Logger.logDebug("devlog", "error system");
            throw new AccessException(AccessException.ERROR_SYSTEM_5999);
        }
    }
}
