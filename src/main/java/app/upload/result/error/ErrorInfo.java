/*
 * Wraps an integer code, a string resource id in every shown caller.
 */
package app.upload.result.error;

public class ErrorInfo {
    private int code;

    public ErrorInfo(int code, String args) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
