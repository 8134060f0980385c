/*
 * Builds strings of random decimal digits from one SecureRandom shared by all calls.
 */
package app.crypto;

import java.security.SecureRandom;

/**
 * Random decimal digits for salts.
 */
public class RandomDigits {
    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a string of n random decimal digits.
     */
    public static String randomDigits(int n) {
        StringBuilder builder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // nextInt(10) yields 0 to 9, each appended as one character, so the result has exactly
            // n characters and n of 0 gives an empty string.
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }
}
