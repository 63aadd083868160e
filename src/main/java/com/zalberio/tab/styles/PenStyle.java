/*
 * Immutable TAB line style of width, pattern and colour, together with the null-tolerant equality
 * helper eq that the other style classes in this package reuse.
 */
package com.zalberio.tab.styles;

import java.awt.Color;

/**
 * A TAB line style: width, pattern code and colour.
 */
public class PenStyle implements TABStyle
{
    public static final PenStyle DEFAULT_PEN = new PenStyle(1, 2, Color.black);

    private final float width;
    private final int pattern;
    private final Color color;

    public PenStyle(float width, int pattern, Color color)
    {
        this.width = width;
        this.pattern = pattern;
        this.color = color;
    }

    /**
     * Lets callers pass an integer width, widened to float, so new PenStyle(1, 2, c) equals new
     * PenStyle(1f, 2, c).
     */
    public PenStyle(int width, int pattern, Color color)
    {
        this((float) width, pattern, color);
    }

    public PenStyle(PenStyle p)
    {
        this(p.width, p.pattern, p.color);
    }

    public int getType() { return PEN; }

    public float getWidth() { return width; }

    public int getPattern() { return pattern; }

    public Color getColor() { return color; }

    public boolean equals(Object o)
    {
        if (!(o instanceof PenStyle)) return false;
        PenStyle p = (PenStyle) o;
        return width == p.width && pattern == p.pattern && eq(color, p.color);
    }

    public int hashCode()
    {
        return Float.floatToIntBits(width) * 31 + pattern * 17 + (color == null ? 0 : color.hashCode());
    }

    /**
     * Returns true when both are null, false when only a is null, and otherwise a.equals(b).
     */
    static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
