package com.zalberio.graphics;

import com.zalberio.util.DoublePoint;

import java.util.List;

/**
 * A gradient out from a center by a radius, both given as fractions of the shape's box.
 */
public class RadialGradient extends AbstractGradient
{
    private final DoublePoint center;
    private final double radius;

    public RadialGradient(List colorStops, SpreadMethod spreadMethod, DoublePoint center, double radius)
    {
        super(colorStops, spreadMethod);
        this.center = center;
        this.radius = radius;
    }

    /** A new point (0.5, 0.5) on each call. */
    public static DoublePoint getDefaultCenter() { return new DoublePoint(0.5, 0.5); }

    public DoublePoint getCenter() { return center; }

    public double getRadius() { return radius; }

    public Type getType() { return Type.RADIAL; }

    public boolean equals(Object o)
    {
        if (!(o instanceof RadialGradient) || !super.equals(o)) return false;
        RadialGradient g = (RadialGradient) o;
        return center.equals(g.center) && Double.compare(radius, g.radius) == 0;
    }

    public int hashCode()
    {
        return (super.hashCode() * 37 + center.hashCode()) * 37 + Double.hashCode(radius);
    }
}
