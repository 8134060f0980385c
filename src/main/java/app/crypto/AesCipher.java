/*
 * Encrypts and decrypts byte arrays with AES-128 in CBC mode with PKCS5 padding, always under one
 * fixed key. deriveKey hashes KEY_SOURCE through DigestUtil and keeps part of the hash as the key,
 * and transform uses that key in both directions. Encrypted output carries its IV in its first 16
 * bytes, so decryption must get the whole array that encryption returned, IV included.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the app's key. An encrypted block is the random IV followed by the
 * ciphertext.
 */
public class AesCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int KEY_LENGTH = 16;
    // the app's key is the first 16 bytes of the SHA-256 of this text
    private static final String KEY_SOURCE = "app.upload.auth.credentials";

    /**
     * Returns the app's AES-128 key.
     */
    public SecretKeySpec deriveKey() throws NoSuchAlgorithmException {
        // SHA-256 yields 32 bytes, and copyOf on the next line keeps the first 16, so the key is
        // AES-128.
        byte[] hash = DigestUtil.digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8), "SHA-256");
        return new SecretKeySpec(Arrays.copyOf(hash, KEY_LENGTH), "AES");
    }

    /**
     * Encrypts the data (the result starts with a new random IV) or decrypts it (the IV is read
     * from its start).
     */
    public byte[] transform(boolean encrypt, SecretKeySpec key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (encrypt) {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // Padding always adds 1 to 16 bytes, so 20 bytes of data give 32 bytes here and 48 in
            // the result.
            byte[] encrypted = cipher.doFinal(data);
            // copyOf widens the IV with zeros to the full length, and the next line overwrites
            // those zeros with the ciphertext.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        }
        // data must hold at least the 16 IV bytes it starts with; only the bytes after them are
        // decrypted.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
