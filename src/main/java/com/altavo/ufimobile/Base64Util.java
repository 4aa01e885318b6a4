package com.altavo.ufimobile;

import android.util.Base64;

/**
 * Base64 over android.util.Base64; flags are android.util.Base64's (0 = DEFAULT).
 */
public class Base64Util {

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }

    /** Encodes raw bytes (image files) to Base64 text bytes. */
    public static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }

    /** Encodes a string's bytes as one line of Base64 text, fit for a URL parameter. */
    public static String encode(String text, int flags) {
        return Base64.encodeToString(text.getBytes(), flags | Base64.NO_WRAP);
    }
}
