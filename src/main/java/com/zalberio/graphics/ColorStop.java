/*
 * Pairs a colour with its offset along a gradient. equals uses Double.compare on offsets, so NaN
 * matches NaN and 0.0 differs from -0.0; null colours are allowed.
 */
package com.zalberio.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * A colour at an offset (0 to 1) along a gradient.
 */
public class ColorStop implements Serializable
{
    private final Color color;
    private final double offset;

    public ColorStop(Color color, double offset)
    {
        this.color = color;
        this.offset = offset;
    }

    public Color getColor() { return color; }

    public double getOffset() { return offset; }

    public boolean equals(Object o)
    {
        if (!(o instanceof ColorStop)) return false;
        ColorStop s = (ColorStop) o;
        return Double.compare(offset, s.offset) == 0 && (color == null ? s.color == null : color.equals(s.color));
    }

    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal stops always hash alike.
        return Double.hashCode(offset) * 31 + (color == null ? 0 : color.hashCode());
    }

    public String toString()
    {
        return "[ColorStop: " + color + " at " + offset + "]";
    }
}
