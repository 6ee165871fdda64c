/*
 * Base64 text helpers that turn null or undecodable input into an empty string instead of
 * throwing.
 */
package quarivia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
    public static String decode(String b64) {
        // line breaks and other non-alphabet characters are skipped; "" when the text is not base64
        if (b64 == null) return "";
        try {
            // The bytes are read as UTF-8, and sequences that are not valid UTF-8 become
            // replacement characters.
            return new String(Base64.getMimeDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "";
        }
    }
    public static String encode(byte[] data) {
        if (data == null) return "";
        return encodeBytes(data, data.length);
    }
    public static String encode(String s) {
        if (s == null) return "";
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }
    public static String encodeBytes(byte[] data, int len) {
        if (data == null || len < 1) return "";
        // Uses the standard alphabet with padding and no line breaks; a len beyond the array
        // encodes the whole array.
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, Math.min(len, data.length)));
    }
}
