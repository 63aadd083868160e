package com.zalberio.dp.nwgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.RasterDataProviderFactory;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A nwgrid: layer drawn in place with its colours and searched for cell values.
 * Fixture nwgrid/grid.grd, 1-degree cells from 10E 50N (rows of grid.asc: 0 25 50 75 100 /
 * 10 20 30 40 50 / 60 70 80 90 nodata / 100 75 50 25 0), made in src/test/resources/nwgrid by
 * gdal_translate -q -of NWT_GRD -ot Float32 -a_srs EPSG:4326 grid.asc grid.grd
 * (GDAL's inflections: 0 blue, 50 yellow, 100 red).
 */
public class GridLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A map of 20 pixels a degree over 8..18E, 45..50N holding the fixture as layer "grid". */
    public static FeatureLayer addGridLayer(MapJ map) throws Exception {
        map.setNumericCoordSys(CoordSys.longLatWGS84);
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 100));
        map.setBounds(new DoubleRect(8, 45, 18, 50));
        String path = new File(GridLayerTest.class.getResource("/nwgrid/grid.grd").toURI()).getPath();
        return (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new NWGridDataProviderHelper()),
                                                       new NWGridTableDescHelper(path), "grid");
    }

    @Test
    public void drawnInPlaceAndSearchedForCellValues() throws Exception {
        MapJ map = new MapJ();
        FeatureLayer grid = addGridLayer(map);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(image));
        assertEquals(0xff0000ff, image.getRGB(50, 10));   // 0 at 10.5E 49.5N
        assertEquals(0xffffff00, image.getRGB(90, 10));   // 50
        assertEquals(0xffff8000, image.getRGB(110, 10));  // 75: between yellow and red
        assertEquals(0xffff0000, image.getRGB(130, 10));  // 100
        assertEquals(0xffffffff, image.getRGB(130, 50));  // no data at 14.5E 47.5N
        assertEquals(0xffffffff, image.getRGB(170, 50));  // east of the grid

        assertEquals(25, grid.searchAtPoint(null, new DoublePoint(11.5, 49.5), null)
                             .getNextFeature().getAttribute(0).getDouble(), 0.001);
        assertEquals(30, grid.searchAtPoint(null, new DoublePoint(12.2, 48.8), null)
                             .getNextFeature().getAttribute(0).getDouble(), 0.001);
        assertNull(grid.searchAtPoint(null, new DoublePoint(14.5, 47.5), null).getNextFeature());

        // the factory keeps the reader for a numeric grid and passes over a classified one
        File grc = tmp.newFile("classes.grc");
        Files.write(grc.toPath(), Arrays.copyOf("HGPC8".getBytes("US-ASCII"), 1024));
        assertTrue(RasterDataProviderFactory.getRasterDataProviderBySuffix("grid",
                   GridLayerTest.class.getResource("/nwgrid/grid.grd")) instanceof NWGridDataProvider);
        assertFalse(RasterDataProviderFactory.getRasterDataProviderBySuffix("classes",
                    grc.toURI().toURL()) instanceof NWGridDataProvider);
    }
}
