/*
 * Tests map rendering into BufferedImages. The rectangle helper adds an annotation layer with one
 * filled rectangle. The render tests then check pixel colours at points worked out from the
 * device-to-map scale, and count watermark pixels in the bottom strip. One test reuses a
 * LocalRenderer on a larger image to check that clipping follows the new image. The last two tests
 * drive TextureRenderer directly: an overlay image symbol given as a data URL, and the background
 * of a shape symbol.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.TextureRenderer;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A map rendered into an image: features scaled to the view, hidden layers left out, the watermark drawn. */
public class MapJRenderTest {

    /** An annotation layer holding one filled rectangle, its table and geometry in cs (may be null). */
    public static FeatureLayer rectangle(MapJ map, String name, CoordSys cs, Color fill,
                                         double x0, double y0, double x1, double y1) throws Exception {
        // One int ID column, which is also the primary key (column 0).
        TableInfoImpl ti = new TableInfoImpl(name, cs, new String[] {"ID"}, new int[] {Attribute.TYPE_INT}, 1, new int[] {0}, false);
        // The layer is cast to FeatureLayer so that addFeature and setEnabled are available.
        FeatureLayer layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper(name), name);
        // The fill colour travels with the feature's own rendition, passed as the fourth
        // FeatureImpl argument.
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, fill);
        layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(1)), new VectorGeometryImpl(3, cs,
                new PointListImpl[] {new PointListImpl(new double[] {x0, y0, x1, y0, x1, y1, x0, y1})}),
                new Attribute[] {new Attribute(1)}, r, null, null));
        return layer;
    }

    @Test
    public void featuresAreScaledToTheViewAndTheWatermarkIsDrawn() throws Exception {
        MapJ map = new MapJ();
        rectangle(map, "shown", null, Color.red, 10, 10, 50, 50);
        // The disabled rectangle 60..90 would cover pixels 120..180 across and 20..80 down; pixel
        // (150, 40) staying white shows that it was skipped.
        rectangle(map, "hidden", null, Color.blue, 60, 60, 90, 90).setEnabled(false);
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        // 200 pixels over 100 units gives 2 pixels a unit, with y flipped: pixel row = 200 - 2y.
        map.setBounds(new DoubleRect(0, 0, 100, 100));
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(img));

        // map 10..50 lies at pixels 20..100 across and 100..180 down
        assertEquals(Color.red.getRGB(), img.getRGB(25, 175));
        // Pixel (25, 175) is map (12.5, 12.5) and (95, 105) is map (47.5, 47.5), both inside
        // 10..50.
        assertEquals(Color.red.getRGB(), img.getRGB(95, 105));
        // Pixel (15, 175) is map x 7.5, left of the rectangle, and (30, 70) is map y 65, above it;
        // both show the white background.
        assertEquals(Color.white.getRGB(), img.getRGB(15, 175));
        assertEquals(Color.white.getRGB(), img.getRGB(30, 70));
        assertEquals(Color.white.getRGB(), img.getRGB(150, 40));
        // Counts orange pixels in rows 180..199, where the watermark is expected.
        int watermark = 0;
        for (int y = 180; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (img.getRGB(x, y) == Color.orange.getRGB()) watermark++;
        assertTrue(watermark > 0);
    }

    @Test
    public void aRendererUsedAgainClipsToTheNewImage() throws Exception {
        MapJ map = new MapJ();
        rectangle(map, "shown", null, Color.red, 10, 10, 50, 50);
        map.setDeviceBounds(new DoubleRect(0, 0, 100, 100));
        map.setBounds(new DoubleRect(0, 0, 100, 100));
        // The renderer's first image is 100 by 100.
        LocalRenderer renderer = new LocalRenderer(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));
        map.render(renderer);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        // Pixel (100, 300) lies outside the first 100 by 100 image, so the assertion below passes
        // only if the clip follows the new graphics.
        renderer.setGraphics(img.createGraphics());
        map.setDeviceBounds(new DoubleRect(0, 0, 400, 400));
        map.render(renderer);
        // map 10..50 lies at pixels 40..200 across and 200..360 down, beyond the first image
        assertEquals(Color.red.getRGB(), img.getRGB(100, 300));
    }

    @Test
    public void overlayImageSymbolIsDrawnWhenNotDeferred() throws Exception {
        // A 4 by 4 RGB image starts black; one pixel is set red so its position after drawing
        // shows the offset.
        BufferedImage symbol = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        symbol.setRGB(1, 1, Color.red.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(symbol, "png", png);
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.OVERLAY_IMAGE);
        // The PNG bytes go in as a base64 data URL, so no file is needed.
        r.setValue(Rendition.SYMBOL_URL, "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        TextureRenderer tr = new TextureRenderer(img);
        tr.pushRendition(r);
        tr.drawPoint(10, 10);   // the 4 x 4 image is centred: its pixel (1, 1) lands on (9, 9)
        assertEquals(Color.red.getRGB(), img.getRGB(9, 9));
        // (10, 10) receives the image's pixel (2, 2), which stayed black, confirming the 2-pixel
        // centring offset.
        assertEquals(Color.black.getRGB(), img.getRGB(10, 10));
    }

    @Test
    public void shapeSymbolBackgroundCoversAShapeCentredOnTheOrigin() throws Exception {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.SHAPE);
        // The ellipse is centred on the origin with radius 5, so it spans -5..5.
        r.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(new Ellipse2D.Double(-5, -5, 10, 10), new RenditionImpl()));
        r.setValue(Rendition.SYMBOL_BACKGROUND, Color.red);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1 by 1 scratch image only supplies a Graphics; getSymbolImage returns its own image
        // sized for the symbol.
        BufferedImage sym = new TextureRenderer(scratch).getSymbolImage(scratch.createGraphics(), r);
        assertEquals(Color.red.getRGB(), sym.getRGB(0, 0));   // top-left corner, outside the ellipse
    }
}
