package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A tab: layer of sites.tab (points, lines, a region with a hole, a region of two polygons;
 * fixtures made as TABDataProviderTest says) drawn in its stored styles at 2 pixels per metre,
 * searched, saved in a map definition and loaded back.
 */
public class TabLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder of the TAB fixtures. */
    public static String fixtures() throws Exception {
        return new File(TabLayerTest.class.getResource("/tab/sites.tab").toURI()).getParent();
    }

    static BufferedImage render(MapJ map) throws Exception {
        BufferedImage img = new BufferedImage((int) map.getDeviceBounds().width(), (int) map.getDeviceBounds().height(),
                                              BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(img));
        return img;
    }

    /** The sorted names of the features. */
    static String names(FeatureSet fs) throws Exception {
        TreeSet s = new TreeSet();
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) s.add(f.getAttribute(0).getString());
        return s.toString();
    }

    /** Pixel of map point x, y (metres east and north of 500000, 5000000). */
    static int at(BufferedImage img, double x, double y) {
        return img.getRGB((int) (2 * x), (int) (200 - 2 * y)) & 0xffffff;
    }

    /** Whether a pixel of about the colour (each channel within 48) lies within 3 metres of map point x, y. */
    static boolean near(BufferedImage img, double x, double y, int rgb) {
        for (int dx = -6; dx <= 6; dx++)
            for (int dy = -6; dy <= 6; dy++) {
                int c = at(img, x + dx / 2.0, y + dy / 2.0), d = 0;
                for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((c >> s & 255) - (rgb >> s & 255)));
                if (d <= 48) return true;
            }
        return false;
    }

    @Test
    public void drawnInItsStylesSearchedSavedAndLoaded() throws Exception {
        MapJ map = new MapJ();
        FeatureLayer sites = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(
                new TABDataProviderHelper(fixtures())), new TABTableDescHelper("sites.tab"), "sites");
        CoordSys utm = sites.getTableInfo().getCoordSys();
        map.setNumericCoordSys(utm);
        map.setDisplayCoordSys(utm);
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        map.setBounds(new DoubleRect(500000, 5000000, 500100, 5000100));

        BufferedImage img = render(map);
        assertEquals(0xffff00, at(img, 10, 30));    // Yard, yellow
        assertEquals(0xffffff, at(img, 20, 20));    // its hole
        assertEquals(0x00ffff, at(img, 50, 10));    // Fields, cyan, first polygon
        assertEquals(0x00ffff, at(img, 80, 35));    // and second
        assertEquals(0xff0000, at(img, 70, 85));    // Wall, red 5 px pen
        assertEquals(0x00ff00, at(img, 60, 72.5));  // Brook, green
        assertTrue(near(img, 10, 80, 0xff0000));    // Well, red symbol
        assertTrue(near(img, 30, 80, 0x0000ff));    // Cafe, blue symbol
        assertFalse(near(img, 30, 80, 0xff0000));
        assertTrue(near(img, 65, 55, 0xff00ff));    // the text, magenta

        List name = Arrays.asList(new String[] {"name", "id", "day"});
        assertEquals(9, names(sites.searchAll(name, null)).split(",").length);
        assertEquals("[Fields, Yard]", names(sites.searchWithinRectangle(name,
                new DoubleRect(500000, 5000000, 500100, 5000022), null)));
        assertEquals("[Fields]", names(sites.searchAtPoint(name, new DoublePoint(500080, 5000030), null)));
        assertEquals("[]", names(sites.searchAtPoint(name, new DoublePoint(500020, 5000020), null)));
        Feature wall = sites.searchByAttribute(name, "name", new Attribute("Wall"), null).getNextFeature();
        assertEquals(3.0, wall.getAttribute(1).getDouble(), 0);
        assertEquals(new GregorianCalendar(2019, 0, 1).getTimeInMillis(), wall.getAttribute(2).getDouble(), 0);

        File mdf = tmp.newFile("sites.mdf");
        map.saveMapDefinition(mdf.getPath());
        MapJ back = new MapJ();
        back.loadMapDefinition(mdf.getPath());
        back.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        FeatureLayer loaded = (FeatureLayer) back.getLayers().get("sites");
        assertEquals("[Wall]", names(loaded.searchByAttribute(name, "id", new Attribute(3), null)));
        BufferedImage again = render(back);
        assertEquals(0xffff00, at(again, 10, 30));
        assertEquals(0xff0000, at(again, 70, 85));
    }
}
