/*
 * Converts text to Base64 of its UTF-8 bytes and back, for PrefsCache's stored keys and values.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * How PrefsCache writes its keys and values: UTF-8 text in Base64.
 */
public class StringCodec {
    public static String encode(String text) {
        // NO_WRAP keeps the result on one line; decode must use the same flag.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
