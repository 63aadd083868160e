package com.zalberio.util;

/**
 * Reads the hidden strings of the licence check. No decoder is carried: the input is handed
 * back unchanged, so no registration is found and the check stays in force.
 */
public class StringEncryptionUtil {

    public static String simpleDecryptString(String s) {
        return s;
    }
}
