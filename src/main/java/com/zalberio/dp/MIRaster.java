package com.zalberio.dp;

import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * One fetched raster section, ready to paint at its device rectangle.
 */
public interface MIRaster
{
    /** The device rectangle the raster is painted in. */
    DoubleRect getBounds();

    void draw(Graphics2D g);

    void draw(BufferedImage image);

    void dispose();
}
