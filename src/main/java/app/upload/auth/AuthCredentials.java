/*
 * Holds the auth id and key read from the encrypted asset and the session id taken from the login
 * cookie, all null until set.
 */
package app.upload.auth;

public class AuthCredentials {
    private String authId = null;
    private String authKey = null;
    private String sessionId = null;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthKey() {
        return this.authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthId() {
        return this.authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }
}
