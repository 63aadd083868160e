/*
 * Immutable TAB point symbol made of symbol code, point size and colour, with equality and hashing
 * over all three and the colour compared through PenStyle.eq so it may be null.
 */
package com.zalberio.tab.styles;

import java.awt.Color;

/**
 * A TAB point symbol: symbol code, size in points and colour.
 */
public class SymbolStyle implements TABStyle
{
    /**
     * Shared default instance; since it is immutable, it can be reused freely.
     */
    public static final SymbolStyle DEFAULT_SYMBOL = new SymbolStyle((char) 33, 12, Color.black);

    private final char ch;
    private final int pointSize;
    private final Color color;

    public SymbolStyle(char ch, int pointSize, Color color)
    {
        this.ch = ch;
        this.pointSize = pointSize;
        this.color = color;
    }

    public SymbolStyle(SymbolStyle s)
    {
        this(s.ch, s.pointSize, s.color);
    }

    public int getType() { return SYMBOL; }

    public char getChar() { return ch; }

    public Color getColor() { return color; }

    public int getPointSize() { return pointSize; }

    /** Symbols of this kind are not rotated. */
    public float getAngle() { return 0f; }

    public boolean equals(Object o)
    {
        if (!(o instanceof SymbolStyle)) return false;
        SymbolStyle s = (SymbolStyle) o;
        return ch == s.ch && pointSize == s.pointSize && PenStyle.eq(color, s.color);
    }

    public int hashCode()
    {
        // The angle is always 0, so only the code, the size and the colour enter the hash; a null
        // colour counts 0.
        return ch * 31 + pointSize * 17 + (color == null ? 0 : color.hashCode());
    }
}
