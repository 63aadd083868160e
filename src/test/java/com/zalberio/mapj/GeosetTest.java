package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A geoset loaded into a MapJ: one layer per table, with the table's settings, and the geoset's view. */
public class GeosetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String GEOSET = "!GEOSET\n!VERSION 100\n\nbegin_metadata\n"
        + "\"\\GEOSET\" = \"\"\n\"\\GEOSET\\NAME\" = \"Test\"\n\"\\GEOSET\\PROJECTION\" = \"1, 104\"\n"
        + "\"\\GEOSET\\CENTER\" = \"10,20\"\n\"\\GEOSET\\MAPUNIT\" = \"1\"\n\"\\GEOSET\\ZOOMLEVEL\" = \"500\"\n"
        + "\"\\TABLE\" = \"\"\n\"\\TABLE\\1\" = \"\"\n\"\\TABLE\\1\\FILE\" = \"World.TAB\"\n"
        + "\"\\TABLE\\1\\ISVISIBLE\" = \"TRUE\"\n\"\\TABLE\\1\\ZOOM\\MIN\" = \"100\"\n\"\\TABLE\\1\\ZOOM\\MAX\" = \"9000\"\n"
        + "\"\\TABLE\\1\\DISPLAY\\BRUSH\\PATTERN\" = \"2\"\n\"\\TABLE\\1\\DISPLAY\\BRUSH\\FORECOLOR\" = \"16711680\"\n"
        + "\"\\TABLE\\2\" = \"\"\n\"\\TABLE\\2\\FILE\" = \"cities.tab\"\n\"\\TABLE\\2\\DESCRIPTION\" = \"Cities\"\n"
        + "\"\\TABLE\\2\\AUTOLABEL\" = \"FALSE\"\n\"\\TABLE\\2\\SELECTABLE\" = \"1\"\n"
        + "\"\\TABLE\\2\\LABEL\\ZOOM\\MAX\" = \"50\"\n\"\\TABLE\\2\\LABEL\\POSITION\" = \"3\"\n"
        + "\"\\TABLE\\2\\LABEL\\OFFSET\" = \"4\"\nend_metadata\n";

    @Test
    public void geosetGivesOneLayerPerTableWithItsSettingsAndTheView() throws Exception {
        File dir = tmp.getRoot();
        File gst = new File(dir, "test.gst");
        FileWriter w = new FileWriter(gst);
        w.write(GEOSET);
        w.close();

        MapJ map = new MapJ();
        map.getLayers().addLayer(new LocalDataProviderRef(new TABDataProviderHelper(".")),
                                 new com.zalberio.dp.tab.TABTableDescHelper("old.tab"), "old");
        map.loadGeoset(gst.getPath(), null, null);

        Layers layers = map.getLayers();
        assertEquals(2, layers.size());
        FeatureLayer world = (FeatureLayer) layers.get(0);
        FeatureLayer cities = (FeatureLayer) layers.get(1);
        assertEquals("World", world.getName());
        assertEquals("Cities", cities.getName());
        assertEquals("cities.tab", cities.getTableDescHelper().getTableName());
        assertEquals(dir.getAbsolutePath(),
                ((TABDataProviderHelper) world.getDataProviderRef().getDataProviderHelper()).getDirectory());

        assertTrue(world.isEnabled());
        assertTrue(world.isZoomLayer());
        assertEquals(100, world.getMinZoom().getScalarValue(LinearUnit.kilometer), 1e-9);
        assertEquals(9000, world.getMaxZoom().getScalarValue(LinearUnit.kilometer), 1e-9);
        assertEquals(Color.red, ((OverrideTheme) world.getThemeList().elementAt(0)).getCommonRendition().getValue(Rendition.FILL));

        assertFalse(cities.isZoomLayer());
        assertFalse(cities.isAutoLabel());
        assertTrue(cities.isSelectable());
        assertEquals(0, cities.getThemeList().size());
        BaseLabelProperties lp = cities.getLabelProperties();
        assertTrue(lp.isZoom());
        assertEquals(50, lp.getDistanceMax().getScalarValue(LinearUnit.kilometer), 1e-9);
        assertEquals(LabelProperties.HORIZ_ALIGN_LEFT, lp.getHorizontalAlignment());
        assertEquals(LabelProperties.VERT_ALIGN_BOTTOM, lp.getVerticalAlignment());
        assertEquals(new DoublePoint(4, -4), lp.getOffset());

        assertEquals(LinearUnit.kilometer, map.getDistanceUnits());
        assertEquals(500, map.getZoom(), 1e-6);
        assertEquals(10, map.getCenter().x, 1e-6);
        assertEquals(20, map.getCenter().y, 1e-6);

        // added to the list: the layers are appended, the view kept
        map.setZoom(800);
        layers.addGeoset(new ByteArrayInputStream(GEOSET.getBytes()), null, dir.getPath());
        assertEquals(4, layers.size());
        assertEquals("Cities", layers.get(3).getName());
        assertEquals(800, map.getZoom(), 1e-6);
    }

    /**
     * A geoset with a raster table: tab/sites.gst (written by hand) names sites.tab as "Far" (drawn only
     * from 1 to 5 km, blue brush), sites.tab again (magenta brush, green labels) and photo.tab. The
     * view is its MBR, 2 pixels per metre.
     */
    @Test
    public void geosetTablesAreDrawnWithItsSettings() throws Exception {
        File gst = new File(TabLayerTest.fixtures(), "sites.gst");
        MapJ map = new MapJ();
        map.setDeviceBounds(new DoubleRect(0, 0, 300, 240));
        map.loadGeoset(gst.getPath(), null, null);
        BufferedImage img = TabLayerTest.render(map);
        assertEquals(0xff00ff, TabLayerTest.at(img, 10, 30));   // Yard in the geoset's brush
        assertTrue(TabLayerTest.near(img, 20, 20, 0x008000));   // its label "6" in the geoset's colour
        assertEquals(0x000000, TabLayerTest.at(img, 105, 15));  // photo.png pixel (0, 0)
        assertEquals(0x404040, TabLayerTest.at(img, 115, 15));  // pixel (1, 0)
        assertEquals(0xa0a0a0, TabLayerTest.at(img, 135, 5));   // pixel (3, 1)
        assertEquals(0xffffff, TabLayerTest.at(img, 145, 5));   // east of the image

        map.getLayers().addGeoset(new FileInputStream(gst), null, gst.getParent());
        assertEquals(6, map.getLayers().size());
        assertEquals("photo", map.getLayers().get(5).getName());
    }

    /**
     * A geoset's brush and pen over regions whose own brush is "none" (Gamma's pen too): tab/plain.tab,
     * made with GDAL 3.6.2 from regions.geojson:
     *   ogr2ogr -dialect SQLITE -sql "SELECT name, geometry, CASE name WHEN 'Gamma' THEN
     *     'PEN(c:#000000,id:\"mapinfo-pen-1\")' END AS OGR_STYLE FROM regions" p.geojson regions.geojson
     *   ogr2ogr -select name plain.tab p.geojson
     */
    @Test
    public void geosetStyleShowsOverNoneBrushAndPen() throws Exception {
        MapJ map = new MapJ();
        map.setDeviceBounds(new DoubleRect(0, 0, 300, 240));
        map.loadGeoset(new File(TabLayerTest.fixtures(), "plain.gst").getPath(), null, null);
        BufferedImage img = TabLayerTest.render(map);
        assertEquals(0x00ff00, TabLayerTest.at(img, 15, 15));   // Alpha in the geoset's brush
        assertEquals(0x00ff00, TabLayerTest.at(img, 85, 15));   // Gamma too
        assertTrue(TabLayerTest.near(img, 70, 15, 0x0000ff));   // Gamma's edge in the geoset's pen

        map.getLayers().get(0).setEnabled(false);
        map.getLayers().addLayer(new LocalDataProviderRef(new TABDataProviderHelper(TabLayerTest.fixtures())),
                                 new com.zalberio.dp.tab.TABTableDescHelper("plain.tab"), "bare");
        img = TabLayerTest.render(map);
        assertEquals(0xffffff, TabLayerTest.at(img, 15, 15));   // no theme: brush "none" stays unfilled
        assertTrue(TabLayerTest.near(img, 30, 15, 0x000000));   // Alpha's own pen
        assertFalse(TabLayerTest.near(img, 70, 15, 0x000000));  // Gamma's pen "none"
    }
}
