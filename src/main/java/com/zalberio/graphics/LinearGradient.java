package com.zalberio.graphics;

import com.zalberio.util.DoublePoint;

import java.util.List;

/**
 * A gradient along the line from start to end, both given as fractions of the shape's box.
 */
public class LinearGradient extends AbstractGradient
{
    private final DoublePoint start;
    private final DoublePoint end;

    public LinearGradient(List colorStops, SpreadMethod spreadMethod, DoublePoint start, DoublePoint end)
    {
        super(colorStops, spreadMethod);
        this.start = start;
        this.end = end;
    }

    /** A new point (0, 0) on each call. */
    public static DoublePoint getDefaultStartPoint() { return new DoublePoint(0, 0); }

    /** A new point (1, 0) on each call. */
    public static DoublePoint getDefaultEndPoint() { return new DoublePoint(1, 0); }

    public DoublePoint getStartPoint() { return start; }

    public DoublePoint getEndPoint() { return end; }

    public Type getType() { return Type.LINEAR; }

    public boolean equals(Object o)
    {
        if (!(o instanceof LinearGradient) || !super.equals(o)) return false;
        LinearGradient g = (LinearGradient) o;
        return start.equals(g.start) && end.equals(g.end);
    }

    public int hashCode()
    {
        return (super.hashCode() * 37 + start.hashCode()) * 37 + end.hashCode();
    }
}
