/*
 * Holds one image section together with the rectangle it covers, and paints it stretched to fill
 * that rectangle.
 */
package com.zalberio.dp.jai;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * One fetched section of a raster, painted scaled into its display rectangle.
 */
public class ImageRaster implements MIRaster {

    private RenderedImage image;
    private final DoubleRect bounds;

    public ImageRaster(RenderedImage image, DoubleRect bounds) {
        this.image = image;
        this.bounds = bounds;
    }

    public DoubleRect getBounds() {
        return bounds;
    }

    public RenderedImage getImage() {
        return image;
    }

    public void draw(Graphics2D g) {
        if (image == null) {
            return;
        }
        // Translates to the rectangle's corner, then scales image pixels to the rectangle's size:
        // a 100-pixel-wide image in a 50-wide rectangle is drawn at 0.5.
        AffineTransform at = AffineTransform.getTranslateInstance(bounds.xmin, bounds.ymin);
        at.scale(bounds.width() / image.getWidth(), bounds.height() / image.getHeight());
        g.drawRenderedImage(image, at);
    }

    public void draw(BufferedImage target) {
        Graphics2D g = target.createGraphics();
        try {
            draw(g);
        } finally {
            // The Graphics is created here, so it is released here even when drawing throws.
            g.dispose();
        }
    }

    /**
     * Once disposed, both draw methods paint nothing.
     */
    public void dispose() {
        image = null;
    }
}
