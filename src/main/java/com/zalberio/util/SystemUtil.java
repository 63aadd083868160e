package com.zalberio.util;

/**
 * Reads system properties without failing.
 */
public class SystemUtil {

    /** The property as a boolean; the default when it is absent or cannot be read. */
    public static boolean getSystemProperty(String name, boolean def) {
        try {
            String v = System.getProperty(name);
            return v == null ? def : Boolean.valueOf(v.trim()).booleanValue();
        } catch (SecurityException e) {
            return def;
        }
    }
}
