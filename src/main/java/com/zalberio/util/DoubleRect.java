package com.zalberio.util;

import java.io.Serializable;

/**
 * An axis-aligned rectangle held by its min and max corners.
 */
public class DoubleRect implements Serializable {
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public DoubleRect() {
    }

    /** Builds the rectangle spanned by two corners, in any order. */
    public DoubleRect(double x1, double y1, double x2, double y2) {
        set(x1, y1, x2, y2);
    }

    public DoubleRect(DoubleRect r) {
        set(r);
    }

    public DoubleRect(DoublePoint p1, DoublePoint p2) {
        set(p1, p2);
    }

    /** Builds a w by h box centred on p. */
    public DoubleRect(DoublePoint p, double w, double h) {
        set(p.x - w / 2.0, p.y - h / 2.0, p.x + w / 2.0, p.y + h / 2.0);
    }

    public void set(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        xmax = Math.max(x1, x2);
        ymin = Math.min(y1, y2);
        ymax = Math.max(y1, y2);
    }

    public void set(DoublePoint p1, DoublePoint p2) {
        set(p1.x, p1.y, p2.x, p2.y);
    }

    public void set(DoubleRect r) {
        xmin = r.xmin;
        ymin = r.ymin;
        xmax = r.xmax;
        ymax = r.ymax;
    }

    public double width() {
        return xmax - xmin;
    }

    public double height() {
        return ymax - ymin;
    }

    public DoublePoint center() {
        return new DoublePoint((xmin + xmax) / 2.0, (ymin + ymax) / 2.0);
    }

    /** Resets to an inverted state so that the first merge sets the bounds. */
    public void initBounds() {
        xmin = ymin = Double.POSITIVE_INFINITY;
        xmax = ymax = Double.NEGATIVE_INFINITY;
    }

    public void merge(double x, double y) {
        if (x < xmin) xmin = x;
        if (x > xmax) xmax = x;
        if (y < ymin) ymin = y;
        if (y > ymax) ymax = y;
    }

    /** Returns the overlap of this and r; isEmpty() is true on the result if they do not meet. */
    public DoubleRect intersection(DoubleRect r) {
        DoubleRect res = new DoubleRect();
        res.xmin = Math.max(xmin, r.xmin);
        res.ymin = Math.max(ymin, r.ymin);
        res.xmax = Math.min(xmax, r.xmax);
        res.ymax = Math.min(ymax, r.ymax);
        return res;
    }

    /** True when the rectangle has no area left (or is inverted). */
    public boolean isEmpty() {
        return !(xmax > xmin && ymax > ymin);
    }

    public boolean contains(DoublePoint p) {
        return p.x >= xmin && p.x <= xmax && p.y >= ymin && p.y <= ymax;
    }

    public void offset(double dx, double dy) {
        xmin += dx;
        xmax += dx;
        ymin += dy;
        ymax += dy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DoubleRect)) {
            return false;
        }
        DoubleRect r = (DoubleRect) o;
        return Double.compare(xmin, r.xmin) == 0 && Double.compare(ymin, r.ymin) == 0
            && Double.compare(xmax, r.xmax) == 0 && Double.compare(ymax, r.ymax) == 0;
    }

    public int hashCode() {
        int h = Double.hashCode(xmin);
        h = 31 * h + Double.hashCode(ymin);
        h = 31 * h + Double.hashCode(xmax);
        return 31 * h + Double.hashCode(ymax);
    }

    public String toString() {
        return "DoubleRect[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
