package com.zalberio.dp.util;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Builds renditions from the classic pen, brush and symbol codes.
 * Pen patterns: 1 no line, 2 solid, 3 and up dashed (dash table below, repeated past its end).
 * Pen widths 1 to 7 are pixels; from 11 on, width w is (w - 10) / 10 points.
 * Brush patterns: 1 no fill, 2 solid in the foreground colour, 3 and up hatches, drawn as the
 * mix of foreground and background (half-opaque foreground when the background is transparent).
 * Symbols are characters of the compatible symbol font (code 33 is the default).
 */
public class RenditionFactory
{
    private static final String SYMBOL_FONT = "MapInfo 3.0 Compatible";

    /** Dash and gap lengths, in line widths, for pen patterns 3, 4, 5, ... */
    private static final float[][] DASHES = {
        {1, 1}, {2, 2}, {4, 4}, {8, 4}, {16, 4}, {24, 8}, {4, 2, 1, 2}, {8, 4, 2, 4},
        {16, 4, 2, 4}, {16, 4, 2, 4, 2, 4}, {1, 3}, {2, 6}, {6, 2}, {12, 2, 2, 2, 2, 2}
    };

    public static Rendition createPenRendition(int pattern, int width, Color color)
    {
        return createPenRendition(pattern, (float) width, color);
    }

    public static Rendition createPenRendition(int pattern, float width, Color color)
    {
        Rendition r = new RenditionImpl();
        float w = width > 10 ? (width - 10) / 10f : width;
        r.setValue(Rendition.STROKE, color);
        r.setValue(Rendition.STROKE_WIDTH, new Float(w));
        if (pattern == 1) {
            r.setValue(Rendition.STROKE_OPACITY, new Float(0));
        } else if (pattern <= 2) {
            r.setValue(Rendition.STROKE_DASHARRAY, Rendition.DASHARRAY_NONE);
        } else {
            float[] d = DASHES[(pattern - 3) % DASHES.length];
            float[] dash = new float[d.length];
            for (int i = 0; i < d.length; i++)
                dash[i] = d[i] * Math.max(w, 1f);
            r.setValue(Rendition.STROKE_DASHARRAY, dash);
        }
        return r;
    }

    public static Rendition createBrushRendition(int pattern, boolean transparent, Color fg, Color bg)
    {
        Rendition r = new RenditionImpl();
        if (pattern == 1) {
            r.setValue(Rendition.FILL_OPACITY, new Float(0));
            return r;
        }
        if (pattern <= 2 || fg == null) {
            r.setValue(Rendition.FILL, fg);
        } else if (transparent || bg == null) {
            r.setValue(Rendition.FILL, fg);
            r.setValue(Rendition.FILL_OPACITY, new Float(0.5f));
        } else {
            r.setValue(Rendition.FILL, new Color((fg.getRed() + bg.getRed()) / 2, (fg.getGreen() + bg.getGreen()) / 2,
                                                 (fg.getBlue() + bg.getBlue()) / 2));
        }
        return r;
    }

    public static Rendition createSymbolRendition(char code, Color color, int pointSize)
    {
        Rendition r = new RenditionImpl();
        mergeSymbol(r, code, color, pointSize, 0f);
        return r;
    }

    /**
     * A symbol of the given font: style bits 1 bold, 2 italic; angle in degrees counter-clockwise.
     */
    public static Rendition createSymbolRendition(int code, Color fg, Color bg, float size, String fontFamily,
                                                  int style, double angle)
    {
        Rendition r = new RenditionImpl();
        setSymbol(r, (char) code, fg, size, fontFamily == null ? SYMBOL_FONT : fontFamily, angle);
        if (bg != null)
            r.setValue(Rendition.SYMBOL_BACKGROUND, bg);
        r.setValue(Rendition.FONT_WEIGHT, new Float((style & 1) != 0 ? 2f : 1f));
        r.setValue(Rendition.FONT_STYLE, (style & 2) != 0 ? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL);
        return r;
    }

    /** Sets a symbol of the compatible symbol font into target. */
    public static void mergeSymbol(Rendition target, char code, Color color, int pointSize, float angle)
    {
        setSymbol(target, code, color, pointSize, SYMBOL_FONT, angle);
    }

    private static void setSymbol(Rendition r, char code, Color color, float size, String font, double angle)
    {
        r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        r.setValue(Rendition.SYMBOL_STRING, String.valueOf(code));
        r.setValue(Rendition.FONT_FAMILY, font);
        r.setValue(Rendition.FONT_SIZE, new Float(size));
        r.setValue(Rendition.SYMBOL_FOREGROUND, color);
        if (angle != 0)
            r.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getRotateInstance(Math.toRadians(-angle)));
    }
}
