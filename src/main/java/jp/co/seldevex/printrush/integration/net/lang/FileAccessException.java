package jp.co.seldevex.printrush.integration.net.lang;

/**
 * Checked exception for file access failures that keeps the underlying cause.
 */
public class FileAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The Constructor method
     *
     * @param msg    message string.
     * @param cause  throwable cause.
     */
    public FileAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The Constructor method.
     *
     * @param cause  throwable cause.
     */
    public FileAccessException(Throwable cause) {
        super(cause);
    }
}
