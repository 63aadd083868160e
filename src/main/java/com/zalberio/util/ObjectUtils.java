/*
 * Routes equals and hashCode code through the JDK Objects, Arrays and boxed-type helpers. A null
 * argument compares equal only to null and hashes to 0.
 */
package com.zalberio.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe helpers for equals and hashCode implementations.
 */
public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hashCode(boolean b) {
        return Boolean.hashCode(b);
    }

    public static int hashCode(double d) {
        return Double.hashCode(d);
    }

    public static int hashCode(int[] a) {
        return Arrays.hashCode(a);
    }

    public static int hashCode(Object o) {
        return Objects.hashCode(o);
    }
}
