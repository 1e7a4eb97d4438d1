/*
 * Wraps the platform's base64 codec: encode gives standard padded output, while decode takes
 * MIME-style input.
 */
package com.qihoo.pdown.uitls;

import java.io.UnsupportedEncodingException;

/** Standard base64 (the TFW cookies carry it). */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) throws UnsupportedEncodingException {
        try {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks,
            // and trim removes outer whitespace.
            return java.util.Base64.getMimeDecoder().decode(s.trim().getBytes("US-ASCII"));
        } catch (IllegalArgumentException e) {
            // Malformed input, such as bad padding, surfaces as the checked exception this method
            // declares.
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }
}
