package com.zalberio.graphics;

import com.zalberio.util.Verify;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 *
 * A "canned" implementation of AbstractLocalRenderer, which can wrap either a Graphics2D or a BufferedImage.
 *
 */
public final class LocalRenderer
        extends AbstractLocalRenderer
{
    private Graphics2D m_graphics;
    private BufferedImage m_bufferedImage = null;

    /**
     * Default constructor for deferred delivery of graphics and/or a BufferedImage
     *
     */
    public LocalRenderer()
    {
        // m_graphics stays null until setGraphics is called.
        super();
    }

    /**
     * Constructor taking a graphics instance only.  This is useful for cases where we don't want to
     * pick up the Image/BufferedImage object
     *
     * @param graphics the Graphics2D object for delegating actual rendering into.
     */
    public LocalRenderer(Graphics2D graphics)
    {
        Verify.notNull(graphics, "graphics");
        m_graphics = graphics;
    }

    /**
     * Constructor taking a BufferedImage object; its graphics are used for rendering.
     *
     * @param bufferedImage the BufferedImage back this LocalRenderer.  We will have the access to both Image object and Graphics methods
     */
    public LocalRenderer(BufferedImage bufferedImage)
    {
        Verify.notNull(bufferedImage, "bufferedImage");
        m_bufferedImage = bufferedImage;
        // This Graphics2D is created from the image, so the renderer owns it. setGraphics disposes
        // of it when it is replaced.
        m_graphics = (Graphics2D) m_bufferedImage.getGraphics();
    }


    /**
     * Sets the graphics to render into.
     *
     * @param graphics the Graphics2D object for delegating actual rendering into.
     */
    public void setGraphics(Graphics2D graphics)
    {
        // clear old bufferedImage if it exists and the graphics is different
        if (m_bufferedImage != null && !m_graphics.equals(graphics))
        {
            // Only an image-backed renderer disposes of its graphics. Graphics supplied by the
            // caller are never disposed here. Passing the same graphics again keeps the image.
            m_bufferedImage.flush();
            m_bufferedImage = null;
            m_graphics.dispose();
        }

        m_graphics = graphics;

    }

    /**
     * Returns the graphics this renderer draws into.
     */
    public Graphics getGraphics()
    {
        return m_graphics;
    }

    /**
     * Returns the type of image rendered by this class. An empty string is returned since
     * the type of image is not known.
     *
     * @return An empty string.
     */
    public String getImageType()
    {
        //if the m_bufferedImage is not passed in we will not know what image type it is
        return "";
    }


    /**
     * Gets a Renderer2 for this LocalRenderer, wrapping the BufferedImage if the LocalRenderer
     * has one and the graphics otherwise.
     *
     * @param xScale The x-axis scaling between model units and output units.
     * @param yScale The y-axis scaling between model units and output units.
     * @return A Renderer2 for the map.
     */
    protected Renderer2 getMapGraphics(double xScale, double yScale)
    {
        // The image takes precedence when present. After setGraphics drops the image, the graphics
        // are wrapped instead.
        if (m_bufferedImage != null)
            return new TextureRenderer(m_bufferedImage);
        else
            return new TextureRenderer(m_graphics);
    }
}
