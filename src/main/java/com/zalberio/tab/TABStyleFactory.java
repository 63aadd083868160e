/*
 * Static helpers that turn point, line, region and font parameters into a Rendition by calling the
 * matching TABRendition constructor. The private constructor keeps the class from being
 * instantiated. Int and float width overloads exist side by side, and each method forwards its
 * arguments unchanged.
 */
package com.zalberio.tab;

import com.zalberio.graphics.Rendition;

import java.awt.Color;

/**
* Class with static methods for creating TABStyles
*/
public class TABStyleFactory implements FontStyleConstants, LabelStyleConstants
{
    private TABStyleFactory()
    {
    }

    /**
     * Builds a font-based point from a font name plus a font pen; style is split into its low byte
     * and its shifted high byte.
     */
    public static final Rendition createPointStyle(
    	String fontname, char symbolNum,
		int pointSize,
		Color colorForeground,
		Color colorBackground,
		int style)
    {
		return new TABRendition(symbolNum, colorForeground, colorBackground, pointSize, fontname, style);
    }
    
    /**
     * Builds a point from a SymbolStyle alone, with no font name.
     */
    public static final Rendition createPointStyle(
    	char symbolChar, Color color, int size)
	{
		return new TABRendition(symbolChar, color, size);
	}

    
    public static final Rendition createLineStyle(
    	float width,
    	int pattern,
    	Color color)
    {
		return new TABRendition(width, pattern, color);
    }
    
    public static final Rendition createLineStyle(
    	int width,
    	int pattern,
    	Color color)
    {
		return new TABRendition(width, pattern, color);
    }

    
    /**
     * Region: a pen outline plus a brush fill; the constructor casts the brush pattern to short.
     */
    public static final Rendition createRegionStyle(
    	float penWidth, int penPattern, Color penColor,
    	int brushPattern,
    	Color brushForegroundColor,
    	Color brushBackgroundColor,
    	boolean isBrushBackgroundTransparent)
    {
		return new TABRendition(penWidth, penPattern, penColor,
			brushPattern, brushForegroundColor, brushBackgroundColor,
			isBrushBackgroundTransparent);
    }
    
    public static final Rendition createRegionStyle(
    	int penWidth, int penPattern, Color penColor,
    	int brushPattern,
    	Color brushForegroundColor,
    	Color brushBackgroundColor,
    	boolean isBrushBackgroundTransparent)
    {
		return new TABRendition( penWidth, penPattern, penColor,
			brushPattern, brushForegroundColor, brushBackgroundColor,
			isBrushBackgroundTransparent);
    }

    
    /**
     * Font style with no symbol character; the constructor checks fontname, size and color.
     */
    public static final Rendition createFontStyle(
    	String fontname,
		final int styleminor,
		final int size,
		final Color color,
		final Color background)
    {
		return new TABRendition(fontname, styleminor, size, color, background);
    }    
}
