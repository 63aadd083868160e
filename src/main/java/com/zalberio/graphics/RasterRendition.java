package com.zalberio.graphics;

/**
 * Rendition of a raster image: brightness and contrast (0..100, neutral 50), grayscale,
 * a transparent RGB colour (-1 for none) with its toggle, and translucency (255 is opaque).
 */
public class RasterRendition extends RenditionImpl
{
    public static final Property BRIGHTNESS = new Property("BRIGHTNESS");
    public static final Property CONTRAST = new Property("CONTRAST");
    public static final Property GRAYSCALE = new Property("GRAYSCALE");
    public static final Property TRANSPARENCY_TOGGLE = new Property("TRANSPARENCY_TOGGLE");
    public static final Property TRANSPARENCY = new Property("TRANSPARENCY");
    public static final Property TRANSLUCENCY = new Property("TRANSLUCENCY");

    public Rendition getCopy()
    {
        RasterRendition r = new RasterRendition();
        r.merge(this);
        return r;
    }
}
