/*
 * Immutable text or font-symbol style whose two style words are bit masks that the flag getters
 * decode on demand, each testing one bit. The constructors fill seven final fields, and the
 * six-argument form gives angle 0. equals and hashCode cover every field, with colours compared
 * through PenStyle.eq so nulls are allowed.
 */
package com.zalberio.tab.styles;

import java.awt.Color;

/**
 * A TAB text or font-symbol style: character (0 for text), size in points, style flags,
 * colours and angle in degrees. styleLow holds bold 1, italic 2, underline 4, box 8, border 16
 * and drop shadow 32; styleHigh holds halo 2, all caps 4 and expanded 8.
 */
public class FontPenStyle implements TABStyle
{
    private final char ch;
    private final int pointSize;
    /**
     * Bit mask: for example, styleLow 5 (1 + 4) makes isBold and getUnderline true and the other
     * low flags false.
     */
    private final int styleLow;
    /**
     * Bit mask read by hasHalo (2), isAllCaps (4) and isDoubleSpace (8); no getter here reads bit
     * 1.
     */
    private final int styleHigh;
    private final Color foreground;
    private final Color background;
    private final float angle;

    public FontPenStyle(char ch, int pointSize, int styleLow, int styleHigh, Color foreground, Color background)
    {
        this(ch, pointSize, styleLow, styleHigh, foreground, background, 0f);
    }

    public FontPenStyle(char ch, int pointSize, int styleLow, int styleHigh, Color foreground, Color background,
        float angle)
    {
        this.ch = ch;
        this.pointSize = pointSize;
        this.styleLow = styleLow;
        this.styleHigh = styleHigh;
        this.foreground = foreground;
        this.background = background;
        this.angle = angle;
    }

    public FontPenStyle(FontPenStyle f)
    {
        this(f.ch, f.pointSize, f.styleLow, f.styleHigh, f.foreground, f.background, f.angle);
    }

    public int getType() { return FONT_PEN; }

    public char getChar() { return ch; }

    public int getPointSize() { return pointSize; }

    public Color getForegroundColor() { return foreground; }

    public Color getBackgroundColor() { return background; }

    public float getAngle() { return angle; }

    public boolean isBold() { return (styleLow & 1) != 0; }

    public boolean getItalics() { return (styleLow & 2) != 0; }

    public boolean getUnderline() { return (styleLow & 4) != 0; }

    public boolean getBox() { return (styleLow & 8) != 0; }

    public boolean getBorder() { return (styleLow & 16) != 0; }

    public boolean hasDropShadow() { return (styleLow & 32) != 0; }

    public boolean hasHalo() { return (styleHigh & 2) != 0; }

    public boolean isAllCaps() { return (styleHigh & 4) != 0; }

    /**
     * Tests bit 8 of styleHigh, the bit the class comment lists as expanded.
     */
    public boolean isDoubleSpace() { return (styleHigh & 8) != 0; }

    public boolean equals(Object o)
    {
        if (!(o instanceof FontPenStyle)) return false;
        FontPenStyle f = (FontPenStyle) o;
        return ch == f.ch && pointSize == f.pointSize && styleLow == f.styleLow && styleHigh == f.styleHigh
            && angle == f.angle && PenStyle.eq(foreground, f.foreground) && PenStyle.eq(background, f.background);
    }

    public int hashCode()
    {
        // Folds the four integer fields with multiplier 31, then adds the bit pattern of the angle
        // and the colour hashes, with null colours counting 0.
        return ((ch * 31 + pointSize) * 31 + styleLow) * 31 + styleHigh + Float.floatToIntBits(angle)
            + (foreground == null ? 0 : foreground.hashCode()) * 17 + (background == null ? 0 : background.hashCode());
    }
}
