/*
 * Holds a mutable x,y point whose public fields can be changed directly or through set and offset.
 * Equality and hash code use the exact coordinate values.
 */
package com.zalberio.util;

import java.io.Serializable;

/**
 * A mutable point with double precision coordinates.
 */
public class DoublePoint implements Serializable {
    public double x;
    public double y;

    public DoublePoint() {
    }

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DoublePoint(DoublePoint p) {
        this(p.x, p.y);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(DoublePoint p) {
        set(p.x, p.y);
    }

    public void offset(double dx, double dy) {
        x += dx;
        y += dy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DoublePoint)) {
            return false;
        }
        DoublePoint p = (DoublePoint) o;
        // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, which matches
        // Double.hashCode. A point changed after going into a hash set is no longer found there.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    public String toString() {
        return "DoublePoint[" + x + ", " + y + "]";
    }
}
