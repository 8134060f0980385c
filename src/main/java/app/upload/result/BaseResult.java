package app.upload.result;

import app.upload.result.error.ErrorInfo;

/**
 * Base for all results: an operation succeeded exactly when no ErrorInfo has been set.
 */
public class BaseResult {
    private ErrorInfo error = null;

    public ErrorInfo getError() {
        return this.error;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return this.error == null;
    }
}
