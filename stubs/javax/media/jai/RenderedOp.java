// Stand-in for JAI (javax.media.jai), which is not served: only what the library's image code calls.
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * The computed result of a JAI.create operation: one tile holding the pixels, placed at
 * minX, minY.
 */
public class RenderedOp implements RenderedImage {
    private final WritableRaster m_raster;
    private final ColorModel m_cm;
    private final int m_minX, m_minY;

    /** raster must start at 0,0. */
    RenderedOp(WritableRaster raster, ColorModel cm, int minX, int minY) {
        m_raster = raster;
        m_cm = cm;
        m_minX = minX;
        m_minY = minY;
    }

    RenderedOp(BufferedImage image) {
        this(image.getRaster(), image.getColorModel(), 0, 0);
    }

    public Vector getSources() {
        // Returns null, whereas a JAI RenderedOp lists the operation's sources.
        return null;
    }

    public Object getProperty(String name) {
        // No properties are kept, whereas JAI operations can carry and pass on image properties.
        return Image.UndefinedProperty;
    }

    public String[] getPropertyNames() {
        return null;
    }

    public ColorModel getColorModel() {
        return m_cm;
    }

    public SampleModel getSampleModel() {
        return m_raster.getSampleModel();
    }

    public int getWidth() {
        return m_raster.getWidth();
    }

    public int getHeight() {
        return m_raster.getHeight();
    }

    public int getMinX() {
        return m_minX;
    }

    public int getMinY() {
        return m_minY;
    }

    public int getNumXTiles() {
        return 1;
    }

    public int getNumYTiles() {
        return 1;
    }

    public int getMinTileX() {
        return 0;
    }

    public int getMinTileY() {
        return 0;
    }

    public int getTileWidth() {
        return getWidth();
    }

    public int getTileHeight() {
        return getHeight();
    }

    public int getTileGridXOffset() {
        return m_minX;
    }

    public int getTileGridYOffset() {
        return m_minY;
    }

    public Raster getTile(int tileX, int tileY) {
        return m_raster.createTranslatedChild(m_minX, m_minY);
    }

    public Raster getData() {
        return copyData(null);
    }

    public Raster getData(Rectangle rect) {
        return copyData(m_raster.createCompatibleWritableRaster(rect.x, rect.y, rect.width, rect.height));
    }

    /** Copies the overlapping pixels into raster; null gives a copy of the whole image. */
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) {
            raster = m_raster.createCompatibleWritableRaster(m_minX, m_minY, getWidth(), getHeight());
        }
        raster.setRect(m_raster.createTranslatedChild(m_minX, m_minY));
        return raster;
    }
}
