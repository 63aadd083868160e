package com.zalberio.dp.tab;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointList;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.TabLayerTest;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler;

import org.jdom.Element;
import org.junit.Test;

/**
 * The decoding rules of the TAB reader, on src/test/resources/tab/sites.* made with GDAL 3.6.2
 * from sites.geojson (its OGR_STYLE values give the rows their styles):
 *   ogr2ogr -lco ENCODING=CP1252 -sql "SELECT id, val, CAST(name AS character(10)) AS name, day FROM sites" sites.tab sites.geojson
 *   ogrinfo sites.tab -dialect sqlite -sql "DELETE FROM sites WHERE id = 8"
 * (the delete sets the '*' flag of row 8 in the .dat and its .id entry to 0). GDAL writes the
 * polylines and regions compressed, the points, the two-point line and the text long.
 * photo.png: gdal_translate -of PNG -ot Byte photo.asc photo.png, photo.asc holding
 *   "ncols 4\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 1\n0 64 128 192\n255 32 96 160\n".
 * photo.tab (a RASTER table registering it at 500100..500140 E, 5000000..5000020 N) and
 * sites.gst are written by hand.
 */
public class TABDataProviderTest {

    private static double[] ring(Feature f, int i) throws Exception {
        VectorGeometry g = (VectorGeometry) f.getGeometry();
        g.rewind();
        PointList pl = g.getNextPointList();
        while (i-- > 0) pl = g.getNextPointList();
        double[] xy = new double[2 * pl.getPointCount()];
        pl.getNextPoints(xy, 0, pl.getPointCount());
        return xy;
    }

    @Test
    public void compressedCoordinatesRegionsTextsAndDeletedRows() throws Exception {
        Element connection = new Element("Connection").addContent(new Element("Url").setText("tab:" + TabLayerTest.fixtures()));
        DataProvider dp = new TABLayerXMLHandler().createDataProvider(connection);
        TABTableDescHelper sites = new TABTableDescHelper("sites.tab");
        assertEquals(CoordSys.createFromPRJ("8, 104, 7, 3, 0, 0.9996, 500000, 0"), dp.getTableInfo(sites).getCoordSys());

        Feature[] rows = new Feature[11];
        int n = 0;
        FeatureSet all = dp.queryAll(sites, new String[] {"name", "val"}, null, null);
        for (Feature f = all.getNextFeature(); f != null; f = all.getNextFeature(), n++) {
            rows[(int) ((com.zalberio.dp.Attribute) f.getPrimaryKey().getAttributeIterator().next()).getDouble()] = f;
        }
        assertEquals(9, n);
        assertNull(rows[8]);                                             // deleted
        assertEquals("Café", rows[2].getAttribute(0).getString());       // WindowsLatin1
        assertEquals(-2.25, rows[2].getAttribute(1).getDouble(), 0);

        assertArrayEquals(new double[] {500050, 5000075, 500070, 5000070, 500090, 5000075}, ring(rows[4], 0), 0);
        assertArrayEquals(new double[] {500015, 5000015, 500025, 5000015, 500025, 5000025, 500015, 5000025, 500015, 5000015},
                          ring(rows[6], 1), 0);                          // the hole of Yard
        assertEquals(2, ((VectorGeometry) rows[7].getGeometry()).getPointListCount());
        assertEquals(new DoubleRect(500045, 5000005, 500085, 5000040), rows[7].getGeometry().getBounds());

        TextGeometry hi = (TextGeometry) rows[9].getGeometry();
        assertEquals("Hi", hi.getText());
        assertEquals(0, hi.getRotation(), 1e-9);
        assertEquals(500060, hi.getBounds().xmin, 0);
        assertEquals(5000050, hi.getBounds().ymin, 0.01);
    }
}
