/*
 * Writes a small greyscale image as a GeoTIFF with the JDK TIFF writer, then checks that the
 * GeoTIFF provider maps longitude and latitude to pixels, reads a pixel value at a point and clips
 * rectangle queries to the pixels they touch. writeGeoTiff is public and static so that other
 * tests can build fixtures with it, and each test writes its own file.
 */
package com.zalberio.dp.geotiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jai.ImageRaster;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A 4 x 2 GeoTIFF (pixel value 10 * row + col, 0.5 degree pixels from 10E 50N) queried in a rectangle and at a point. */
public class GeoTIFFDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes img to f as a GeoTIFF of square pixels of the given size in degrees, its top left corner at west, north. */
    public static File writeGeoTiff(File f, BufferedImage img, double pixel, double west, double north) throws Exception {
        // Takes the first TIFF writer that ImageIO offers, and next() throws if none is
        // registered.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        // Starting from the writer's default metadata for this image type keeps the basic TIFF
        // fields consistent with img, and the geo fields are added on top.
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(
            w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), w.getDefaultWriteParam()));
        dir.addTIFFField(field(33550, TIFFTag.TIFF_DOUBLE, new double[] {pixel, pixel, 0}, 3));
        // Ties raster point 0,0 to west, north, so pixels run east and south from that corner.
        dir.addTIFFField(field(33922, TIFFTag.TIFF_DOUBLE, new double[] {0, 0, 0, west, north, 0}, 6));
        // The values are given as chars because a TIFF_SHORT field takes a char array.
        dir.addTIFFField(field(34735, TIFFTag.TIFF_SHORT, new char[] {1, 1, 0, 1, 1024, 0, 1, 2}, 8));
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        w.setOutput(out);
        w.write(null, new IIOImage(img, null, dir.getAsMetadata()), w.getDefaultWriteParam());
        out.close();
        return f;
    }

    /**
     * Looks the tag up by its number in the GeoTIFF tag set and wraps count values of the given
     * TIFF type.
     */
    private static TIFFField field(int number, int type, Object data, int count) {
        return new TIFFField(GeoTIFFTagSet.getInstance().getTag(number), type, count, data);
    }

    @Test
    public void queriedInRectAndAtPoint() throws Exception {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        // Row 1, column 2 holds 10 * 1 + 2 = 12.
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 4; col++) img.getRaster().setSample(col, row, 0, 10 * row + col);
        File f = writeGeoTiff(tmp.newFile("grey.tif"), img, 0.5, 10, 50);
        GeoTIFFTableDescHelper tdh = new GeoTIFFTableDescHelper("file:///" + f.getAbsolutePath());
        GeoTIFFDataProvider dp = new GeoTIFFDataProvider();
        CoordSys ll = CoordSys.longLatWGS84;

        // (11.2 - 10) / 0.5 = 2.4 and (50 - 49.3) / 0.5 = 1.4, which lands in column 2, row 1, so
        // the value is 12.
        FeatureSet atPoint = dp.queryAtPoint(tdh, null, ll, new DoublePoint(11.2, 49.3), ll, new QueryParams());
        assertEquals(12, atPoint.getNextFeature().getAttribute(0).getDouble(), 0);

        // 10..11E covers columns 0 and 1, and the width check below also accepts a third column at
        // the 11E edge; 49..50N covers both rows.
        FeatureSet inRect = dp.queryInRect(tdh, null, ll, new DoubleRect(10, 49, 11, 50), null);
        Feature f1 = inRect.getNextFeature();
        ImageRaster raster = (ImageRaster) f1.getRaster();
        // only the western part of the image is fetched
        assertTrue(raster.getImage().getWidth() >= 2 && raster.getImage().getWidth() < 4);
        assertEquals(2, raster.getImage().getHeight());
        assertNull(inRect.getNextFeature());
    }

    @Test
    public void subDegreeRectAndNullParamsPointQuery() throws Exception {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        // The image is left all zero, so every pixel reads 0.
        File f = writeGeoTiff(tmp.newFile("small.tif"), img, 0.5, 10, 50);
        GeoTIFFTableDescHelper tdh = new GeoTIFFTableDescHelper("file:///" + f.getAbsolutePath());
        GeoTIFFDataProvider dp = new GeoTIFFDataProvider();
        CoordSys ll = CoordSys.longLatWGS84;
        // a quarter-degree rect inside the first pixel still fetches that pixel
        Feature hit = dp.queryInRect(tdh, null, ll, new DoubleRect(10.1, 49.6, 10.35, 49.85), null).getNextFeature();
        assertEquals(1, ((ImageRaster) hit.getRaster()).getImage().getWidth());
        // null query parameters mean the defaults
        assertEquals(0, dp.queryAtPoint(tdh, null, ll, new DoublePoint(10.2, 49.8), ll, null)
                          .getNextFeature().getAttribute(0).getDouble(), 0);
    }
}
