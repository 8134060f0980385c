package app.upload.result;

/**
 * Carries the server's auth mode flag, false by default and when the request fails.
 */
public class AuthModeResult extends BaseResult {
    private boolean authMode = false;

    public void setAuthMode(boolean authMode) {
        this.authMode = authMode;
    }

    public boolean getAuthMode() {
        return this.authMode;
    }
}
