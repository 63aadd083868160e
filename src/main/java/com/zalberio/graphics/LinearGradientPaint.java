/*
 * Adapts a LinearGradient to java.awt.Paint. Every context is built from the gradient, the bounds
 * fixed at construction and the current transform. The colour model, device bounds, user bounds
 * and hints passed in are ignored. The static transparency check is shared with
 * RadialGradientPaint.
 */
package com.zalberio.graphics;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints a LinearGradient over the given shape bounds.
 */
public class LinearGradientPaint implements Paint
{
    private final Rectangle2D bounds;
    private final LinearGradient gradient;

    public LinearGradientPaint(Rectangle2D bounds, LinearGradient gradient)
    {
        this.bounds = bounds;
        this.gradient = gradient;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
        AffineTransform xform, RenderingHints hints)
    {
        return new LinearGradientPaintContext(gradient, bounds, xform);
    }

    public int getTransparency()
    {
        return transparency(gradient);
    }

    /** TRANSLUCENT when any stop is not fully opaque. */
    static int transparency(AbstractGradient g)
    {
        ColorStop[] stops = g.getSortedColorStops();
        for (int i = 0; i < stops.length; i++)
            if (stops[i].getColor().getAlpha() < 255) return Transparency.TRANSLUCENT;
        return Transparency.OPAQUE;
    }
}
