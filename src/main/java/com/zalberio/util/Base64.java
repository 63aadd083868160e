package com.zalberio.util;

/**
 * Standard base64 with padding; encode emits no line breaks, decode skips whitespace.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
