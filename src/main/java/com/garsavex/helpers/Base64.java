package com.garsavex.helpers;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks).
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        if (source == null) {
            throw new Base64DecoderException("Null input");
        }
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 input", e);
        }
    }
}
