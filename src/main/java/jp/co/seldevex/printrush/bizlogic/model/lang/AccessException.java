/*
 * A checked exception that carries an integer error code alongside the usual message and cause.
 * The constants group codes by leading digits: 51xx for the SENDIMAGE names, 52xx for VERIFY, 53xx
 * for VERIFYMODE, and 5999 for SYSTEM. Every constructor accepts any int, not just these
 * constants, and stores it for getErrorCode to return.
 */
package jp.co.seldevex.printrush.bizlogic.model.lang;

public class AccessException extends Exception {
    public static final int ERROR_SENDIMAGE_5101 = 5101;
    public static final int ERROR_SENDIMAGE_5102 = 5102;
    public static final int ERROR_SENDIMAGE_5111 = 5111;
    public static final int ERROR_SENDIMAGE_5112 = 5112;
    public static final int ERROR_SENDIMAGE_5113 = 5113;
    public static final int ERROR_SENDIMAGE_5121 = 5121;
    public static final int ERROR_SENDIMAGE_5122 = 5122;
    public static final int ERROR_SENDIMAGE_5199 = 5199;
    public static final int ERROR_VERIFY_5201 = 5201;
    public static final int ERROR_VERIFY_5211 = 5211;
    public static final int ERROR_VERIFY_5212 = 5212;
    public static final int ERROR_VERIFY_5213 = 5213;
    public static final int ERROR_VERIFY_5221 = 5221;
    public static final int ERROR_VERIFY_5222 = 5222;
    public static final int ERROR_VERIFY_5299 = 5299;
    public static final int ERROR_VERIFYMODE_5301 = 5301;
    public static final int ERROR_VERIFYMODE_5311 = 5311;
    public static final int ERROR_VERIFYMODE_5312 = 5312;
    public static final int ERROR_VERIFYMODE_5313 = 5313;
    public static final int ERROR_VERIFYMODE_5321 = 5321;
    public static final int ERROR_VERIFYMODE_5399 = 5399;
    public static final int ERROR_SYSTEM_5999 = 5999;
    private static final long serialVersionUID = 1L;
    /**
     * Set once by each constructor and never changed afterwards. It is kept apart from the message
     * and cause, which go to the superclass.
     */
    private int mErrCode;

    /**
     * Each of the four constructors differs only in which message and cause it passes to super;
     * the code is stored the same way in all of them.
     */
    public AccessException(int errCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.mErrCode = errCode;
    }

    public AccessException(int errCode) {
        this.mErrCode = errCode;
    }

    public AccessException(int errCode, Throwable throwable) {
        super(throwable);
        this.mErrCode = errCode;
    }

    public AccessException(int errCode, String detailMessage) {
        super(detailMessage);
        this.mErrCode = errCode;
    }

    public int getErrorCode() {
        return this.mErrCode;
    }
}
