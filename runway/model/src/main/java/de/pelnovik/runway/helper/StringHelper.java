/*
 * Static string utilities that treat null input gently: trimming, blank checks, case-insensitive
 * prefix replacement, query parameter splitting, SI byte sizes and hex encoding. The private
 * constructor prevents instances.
 */
package de.pelnovik.runway.helper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;

public class StringHelper {

    private static final String EMPTY_STRING = "";

    /**
     * Null becomes "", so callers can chain string calls without a null check.
     */
    public static String nzTrim(String string) {
        if (string == null) return EMPTY_STRING;
        return string.trim();
    }

    /**
     * Whitespace-only counts as empty, e.g. "  " gives true.
     */
    public static boolean isEmpty(String string) {
        return string == null || EMPTY_STRING.equals(string.trim());
    }

    private StringHelper() {
        // empty
    }

    public static String replaceFromStart(String originalString, String toReplace, String with) {
        if (originalString == null) {
            return originalString;
        }

        if (toReplace == null) {
            throw new IllegalArgumentException("Parameter toReplace is null");
        }

        if (with == null) {
            with = "";
        }

        if (originalString.toLowerCase().startsWith(toReplace.toLowerCase())) {
            originalString = with + originalString.substring(toReplace.length());
        }
        return originalString;
    }


    /**
     * Splits at the first '='; "a=b%20c" gives ("a", "b c"). "a=" gives ("a", null), and "=x"
     * gives key "=x", because only idx > 0 counts. Only the value is URL-decoded.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> splitQueryParameter(String parameter) {
        final int idx = parameter.indexOf('=');
        final String key = idx > 0 ? parameter.substring(0, idx) : parameter;
        final String value = idx > 0 && parameter.length() > idx + 1 ? parameter.substring(idx + 1) : null;
        return new AbstractMap.SimpleImmutableEntry<>(
                key, value==null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8)
        );
    }

    /**
     * Long.MIN_VALUE is mapped to MAX_VALUE because its absolute value overflows. A value of
     * 999_950 or more moves to the next unit, so 999_960 shows as "1.0 MB" rather than "1000.0
     * kB", and 1_234_567 becomes 1234 and then "1.2 MB".
     */
    public static String humanReadableByteCountSI(long bytes) {
        String s = bytes < 0 ? "-" : "";
        long b = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        return b < 1000L ? bytes + " B"
                : b < 999_950L ? String.format("%s%.1f kB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f MB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f GB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f TB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f PB", s, b / 1e3)
                : String.format("%s%.1f EB", s, b / 1e6);
    }


    final private static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each byte gives two uppercase digits, high nibble first, so {0x0F, (byte)0xA0} gives "0FA0".
     * The & 0xFF stops sign extension making negative indexes, null gives null and an empty array
     * gives "".
     */
    public static String bytesToHex(byte[] bytes)
    {
        if(bytes == null)
        {
			    return null;
        }
        byte[] hexChars = new byte[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }
}
