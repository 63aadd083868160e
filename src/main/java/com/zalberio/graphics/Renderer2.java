package com.zalberio.graphics;

import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TextGeometry;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.graphics.text.PathLayout;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.maplayers.Rendering;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

/**
 * Interface describing various rendering operations.
 * Renditions are passed into the renderer using a push style operation.
 * The key methods for rendition data are:
 * <ul>
 * <li><code>pushRendition</code></li>
 * <li><code>popRendition</code></li>
 * <li><code>getRenditionValue</code></li>
 * </ul>
 * All the other methods are basic graphic operations such as <code>drawPoint</code>,
 * <code>drawText</code>, <code>drawShape</code>, <code>fillAndDrawShape</code>, etc.
 * @see RenditionStack
 * @see Rendition
 */
public interface Renderer2 {
    /** clean up memory */
    public void dispose();

    /**
     * Push a rendition onto the stack.
     * @throws Exception if the rendition cannot be pushed
     * */
    public void pushRendition(Rendition r) throws java.lang.Exception;

    /**
     * Pop the top rendition.
     */
    public void popRendition();


    /**
     * Get a Rendition value from the stack.
     * @return the current value of Rendition property given.
     */
    public Object getRenditionValue(Rendition.Property prop);

    /** draw a raster image */
    public void draw(MIRaster image);

    /**
     * Draw a single point using the current active rendition.
     * @param x location in real device coordinates.
     * @param y location in real device coordinates.
     */
    public void drawPoint(double x, double y) throws java.lang.Exception;

    /** stroke a device coordinate shape using the current rendition */
    public void drawShape(Shape s) throws java.lang.Exception;

    /** fill then stroke a device coordinate shape using the current rendition */
    public void fillAndDrawShape(Shape s) throws java.lang.Exception;

    /** draw a text layout
     * @param tl
     * @param color
     * @param rendition
     * @param at
     * */
    public void drawString(TextLayout tl, String color, Rendition rendition, AffineTransform at);

    /** get font attributes from a rendition
     * @return a Java Map of Font Attributes based on the Rendition values
     * @param r the Rendition
     */
    public Map getFontAttributes(Rendition r);

    /** get font metrics
     * @return the Font metrics based on the Font parameter
     * @param f the Font
     */
    public FontMetrics getFontMetrics(Font f);

    /** get font context
     * @return the Font render context
     */
    public FontRenderContext getFontRenderContext();

    /** draw a block of text. Subclasses may override this for more complex rendering effects e.g. multi-style text. */
    public void draw(String labelName, MultiLineText text, AffineTransform at, Integer alignH, Integer alignV, Rendition drawnRendition) throws java.lang.Exception;

    /**
     * Set the number of meters per pixel.
     * For example, if the device resolution is set to 72 dpi then you would
     * set the distance to be (1 / 72IN) * (1 IN / 2.5399 cm) * (1 m / 100 cm).
     * @param metersPerPixel resolution of rasterizer expressed as meters per pixel.
     */
    public void setMetersPerPixel(LinearUnit metersPerPixel);

    /** get the meters per pixel rendering parameter. */
    public LinearUnit getMetersPerPixel();

    /** draw a PathLayout */
    public void draw(PathLayout layout, String labelName, Rendition drawnRendition) throws java.lang.Exception;

    /** flag the renderer to defer overlay image rendering
     * @param flag set to true in order to omit overlay images from the normal rendering process
     */
    public void setDeferOverlayImages(boolean flag);

    /** set the background.
     * @param color the background color
     * @param xPixels width in pixels
     * @param yPixels height in pixels
     * @throws Exception when the background cannot be set
     */
    public void setBackground(Color color, double xPixels, double yPixels) throws java.lang.Exception;

    /**
     * Access the overlay images which are rendered after the normal layers.
     * @see com.zalberio.util.Overlay
     * @return a collection of overlay images
     */
    public java.util.List getOverlayImages();

    /** draw the evaluation watermark on the canvas */
    public void drawEvalWaterMark(DoubleRect bounds) throws java.lang.Exception;

    /** push a rendition onto a layered rendition stack */
    public void pushLayerRendition(String layerName, Rendition rendition) throws java.lang.Exception;

    /** return the rendition stack back to the parent layer */
    public void popLayerRendition();

    /** draw a label text layout */
    public void drawLabel(String labelName, TextLayout textLayout, String labelText, Rendition rendition, AffineTransform transform) throws java.lang.Exception;

    /** get the current font size in points.
     * This will return the font size in points based upon the current font
     * size and unit and the current unit to resolution mapping that was
     * established via <code>setMetersPerPixel</code>.
     * @return font size in points
     */
    public double getCurrentFontSizeInPoints();

    /**
     * get the rendering quality.
     * @see #setRendering(Rendering)
     */
    public Rendering getRendering();

    /**
     * set the rendering quality.
     *
     * @param quality the rendering quality
     * @see #getRendering()
     */
    public void setRendering(Rendering quality);


    /**
     * draw the text.
     * @param textGeometry the text geometry
     */
    void drawText(TextGeometry textGeometry) throws Exception;
}
