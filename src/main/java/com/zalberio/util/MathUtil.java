package com.zalberio.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Geometry and number helpers.
 */
public class MathUtil {

    /** Returns the bounding box of the rectangle after the transform. */
    public static Rectangle2D transformRect(Rectangle2D r, AffineTransform at) {
        return at.createTransformedShape(r).getBounds2D();
    }

    /** Angle in radians from point 1 to point 2. */
    public static double computeAngle(double x1, double y1, double x2, double y2) {
        return Math.atan2(y2 - y1, x2 - x1);
    }

    /** True when both numbers have the same value (e.g. Float 1.0 and Double 1.0), or both are null. */
    public static boolean equivalent(Number a, Number b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Math.abs(a.doubleValue() - b.doubleValue()) <= 1e-6 * Math.max(1.0, Math.abs(a.doubleValue()));
    }

    public static double radiansToDegrees(double radians) {
        return Math.toDegrees(radians);
    }
}
