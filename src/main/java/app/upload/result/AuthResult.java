package app.upload.result;

/**
 * Adds a flag telling the caller to ask for the password again, false by default.
 */
public class AuthResult extends BaseResult {
    private boolean needsVerify = false;

    public void setNeedsVerify(boolean needsVerify) {
        this.needsVerify = needsVerify;
    }

    public boolean getNeedsVerify() {
        return this.needsVerify;
    }
}
