package jp.co.seldevex.printrush.integration.net.lang;

/**
 * Checked exception for URL connection failures that keeps the underlying cause.
 */
public class URLConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The Constructor method.
     *
     * @param msg    message string.
     * @param cause  throwable cause.
     */
    public URLConnectException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The Constructor method.
     *
     * @param cause  throwable cause.
     */
    public URLConnectException(Throwable cause) {
        super(cause);
    }
}
