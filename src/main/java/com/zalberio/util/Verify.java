package com.zalberio.util;

/**
 * Argument checks.
 */
public class Verify {

    /** Throws NullPointerException naming the argument when value is null. */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /** Throws IllegalArgumentException unless value is strictly greater than limit. */
    public static void greaterThan(int value, int limit, String name) {
        if (value <= limit) {
            throw new IllegalArgumentException(name + " must be greater than " + limit + " (was " + value + ")");
        }
    }
}
