/*
 * Hashes a whole byte array in one call, with a MessageDigest created fresh each time, so
 * concurrent callers share no digest state.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of byte arrays.
 */
public class DigestUtil {

    /**
     * Returns the digest of the data with the named algorithm, e.g. "SHA-256".
     */
    public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        return md.digest(data);
    }
}
