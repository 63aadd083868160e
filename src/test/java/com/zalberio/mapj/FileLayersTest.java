package com.zalberio.mapj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderTest;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A shapefile layer and a GeoTIFF layer added to a map as a caller adds them, drawn in
 * their places (10 pixels per degree) and the shape layer searched at a point.
 */
public class FileLayersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** lake.shp/.shx/.dbf: one square from 2,2 to 4,4 named "Lake". */
    private File writeShape() throws Exception {
        ByteBuffer shp = ByteBuffer.allocate(100 + 8 + 128), shx = ByteBuffer.allocate(108);
        ByteBuffer[] both = {shp, shx};
        for (int i = 0; i < 2; i++) {
            both[i].order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, both[i].capacity() / 2);
            both[i].order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5)
                   .putDouble(36, 2).putDouble(44, 2).putDouble(52, 4).putDouble(60, 4);
        }
        shx.order(ByteOrder.BIG_ENDIAN).putInt(100, 50).putInt(104, 64);
        shp.order(ByteOrder.BIG_ENDIAN).putInt(100, 1).putInt(104, 64);
        shp.order(ByteOrder.LITTLE_ENDIAN).putInt(108, 5).putDouble(112, 2).putDouble(120, 2).putDouble(128, 4)
           .putDouble(136, 4).putInt(144, 1).putInt(148, 5).putInt(152, 0);
        double[] ring = {2, 2, 2, 4, 4, 4, 4, 2, 2, 2};
        for (int k = 0; k < ring.length; k++) shp.putDouble(156 + 8 * k, ring[k]);
        ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + 11 + 1).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put(0, (byte) 3).putInt(4, 1).putShort(8, (short) 65).putShort(10, (short) 11);
        dbf.position(32);
        dbf.put("NAME\0\0\0\0\0\0\0C".getBytes("US-ASCII")).putInt(0).put((byte) 10).put(new byte[15]);
        dbf.put((byte) 0x0d).put(" Lake      ".getBytes("US-ASCII")).put((byte) 0x1a);
        File dir = tmp.newFolder("shapes");
        Files.write(new File(dir, "lake.shp").toPath(), shp.array());
        Files.write(new File(dir, "lake.shx").toPath(), shx.array());
        Files.write(new File(dir, "lake.dbf").toPath(), dbf.array());
        return dir;
    }

    /** A GeoTIFF of two 2-degree pixels, red then blue, from 10E 6N: it covers 10..14E, 4..6N. */
    private File writeGeoTiff() throws Exception {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        img.setRGB(1, 0, 0x0000ff);
        return GeoTIFFDataProviderTest.writeGeoTiff(tmp.newFile("relief.tif"), img, 2, 10, 6);
    }

    @Test
    public void drawnInTheirPlacesAndSearched() throws Exception {
        MapJ map = new MapJ();
        map.setNumericCoordSys(CoordSys.longLatWGS84);
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 100));
        map.setBounds(new DoubleRect(0, 0, 20, 10));
        Rendition green = new RenditionImpl();
        green.setValue(Rendition.FILL, Color.green);
        FeatureLayer lake = (FeatureLayer) map.getLayers().addLayer(
            new LocalDataProviderRef(new ShapeDataProviderHelper(writeShape().getPath())),
            new ShapeTableDescHelper("lake", CoordSys.longLatWGS84, null, green, null, null), "lake");
        map.getLayers().addLayer(new LocalDataProviderRef(new GeoTIFFDataProviderHelper()),
                                 new GeoTIFFTableDescHelper("file:///" + writeGeoTiff().getAbsolutePath()), "relief");

        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(image));
        assertEquals(Color.green.getRGB(), image.getRGB(30, 70));   // lake at 3E 3N
        assertEquals(0xffff0000, image.getRGB(110, 50));            // red pixel at 11E 5N
        assertEquals(0xff0000ff, image.getRGB(130, 50));            // blue pixel at 13E 5N
        assertEquals(Color.white.getRGB(), image.getRGB(150, 50));  // east of the raster
        assertEquals(Color.white.getRGB(), image.getRGB(50, 70));   // east of the lake

        FeatureSet hit = lake.searchAtPoint(null, new DoublePoint(3, 3), null);
        assertEquals("Lake", hit.getNextFeature().getAttribute(0).getString());
        assertNull(hit.getNextFeature());
        assertNull(lake.searchAtPoint(null, new DoublePoint(9, 8), null).getNextFeature());
    }

    /**
     * A GeoTIFF in WGS 84 / UTM 32N placed by its ProjectedCSTypeGeoKey, four by two 10 km pixels
     * from 500000 E 600000 N, made with GDAL 3.6.2 from an ASCII grid of the values
     * 0 64 128 192 / 32 96 160 224:
     *   gdal_translate -ot Byte -a_srs EPSG:32632 -a_ullr 500000 600000 540000 580000 utm.asc utm.tif
     */
    @Test
    public void projectedGeoTiffDrawnOnItsCells() throws Exception {
        CoordSys utm = CoordSys.createFromPRJ("8, 104, 7, 9, 0, 0.9996, 500000, 0");
        MapJ map = new MapJ();
        map.setNumericCoordSys(utm);
        map.setDisplayCoordSys(utm);
        map.setDeviceBounds(new DoubleRect(0, 0, 300, 200));
        map.setBounds(new DoubleRect(490000, 570000, 550000, 610000));
        File tif = new File(getClass().getResource("/geotiff/utm.tif").toURI());
        map.getLayers().addLayer(new LocalDataProviderRef(new GeoTIFFDataProviderHelper()),
                                 new GeoTIFFTableDescHelper("file:///" + tif.getAbsolutePath()), "utm");
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(image));
        assertEquals(0x000000, image.getRGB(60, 60) & 0xffffff);    // cell (0, 0)
        assertEquals(0xc0c0c0, image.getRGB(240, 60) & 0xffffff);   // cell (3, 0)
        assertEquals(0xe0e0e0, image.getRGB(240, 140) & 0xffffff);  // cell (3, 1)
        assertEquals(0xffffff, image.getRGB(40, 60) & 0xffffff);    // west of the image
        assertEquals(0xffffff, image.getRGB(240, 160) & 0xffffff);  // south of it
    }
}
