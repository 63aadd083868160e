/*
 * Immutable description of a TAB fill. The constructor sets four values once and getters read
 * them. equals and hashCode cover all four, so equal brushes can serve as map keys or be
 * deduplicated. Colours are compared through PenStyle.eq, so null colours are allowed and two
 * nulls compare equal.
 */
package com.zalberio.tab.styles;

import java.awt.Color;

/**
 * A TAB fill style: pattern code, foreground and background colours, and whether the
 * background is transparent.
 */
public class BrushStyle implements TABStyle
{
    public static final BrushStyle DEFAULT_BRUSH = new BrushStyle(Color.white, Color.white, false, (short) 2);

    private final Color foreground;
    private final Color background;
    private final boolean transparentBackground;
    private final short pattern;

    public BrushStyle(Color foreground, Color background, boolean transparentBackground, short pattern)
    {
        this.foreground = foreground;
        this.background = background;
        this.transparentBackground = transparentBackground;
        this.pattern = pattern;
    }

    /**
     * Copy constructor that shares the same Color references, which are immutable, rather than
     * duplicating them.
     */
    public BrushStyle(BrushStyle b)
    {
        this(b.foreground, b.background, b.transparentBackground, b.pattern);
    }

    public int getType() { return BRUSH; }

    public int getPattern() { return pattern; }

    public boolean isTransparentBackground() { return transparentBackground; }

    public Color getForegroundColor() { return foreground; }

    public Color getBackgroundColor() { return background; }

    public boolean equals(Object o)
    {
        if (!(o instanceof BrushStyle)) return false;
        BrushStyle b = (BrushStyle) o;
        return pattern == b.pattern && transparentBackground == b.transparentBackground
            && PenStyle.eq(foreground, b.foreground) && PenStyle.eq(background, b.background);
    }

    public int hashCode()
    {
        // A null colour contributes 0 here, in step with equals treating two null colours as
        // equal.
        return pattern * 31 + (transparentBackground ? 7 : 0)
            + (foreground == null ? 0 : foreground.hashCode()) * 17 + (background == null ? 0 : background.hashCode());
    }
}
