/*
 * Adapts a RadialGradient to java.awt.Paint in the same way as LinearGradientPaint. Each context
 * uses the gradient, the bounds fixed at construction and the current transform, and ignores the
 * other arguments.
 */
package com.zalberio.graphics;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints a RadialGradient over the given shape bounds.
 */
public class RadialGradientPaint implements Paint
{
    private final Rectangle2D bounds;
    private final RadialGradient gradient;

    public RadialGradientPaint(Rectangle2D bounds, RadialGradient gradient)
    {
        this.bounds = bounds;
        this.gradient = gradient;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
        AffineTransform xform, RenderingHints hints)
    {
        return new RadialGradientPaintContext(gradient, bounds, xform);
    }

    public int getTransparency()
    {
        // Reuses the linear paint's check: TRANSLUCENT once any sorted stop has alpha under 255.
        return LinearGradientPaint.transparency(gradient);
    }
}
