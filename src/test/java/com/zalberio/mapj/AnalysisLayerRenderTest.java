/*
 * Renders each of three chart layer types over the two-square shapefile from
 * ShapeDataProviderTest.writeParcels. Pixel counts must show that North, with the larger POP, gets
 * more than four times the chart-coloured pixels of South. Each pass builds a new MapJ with the
 * parcels layer and an AnalysisLayer charting POP twice inserted at index 0. It renders into a 200
 * by 200 image and counts pixels in a window around each square.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeDataProviderTest;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chart layers over a shapefile of two squares, North (POP 1200, at 0..2) and South (POP 35, at 5..6). */
public class AnalysisLayerRenderTest {

    /**
     * TemporaryFolder gives each test a new directory for the shapefile and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The pixels of the window in the colour of one of the sections. */
    private static int count(BufferedImage img, int x0, int y0, int x1, int y1, ChartProperties chart) {
        // Every pixel in the window is compared against every section's fill colour. A pixel is
        // counted once for each section whose colour it matches.
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                for (int s = 0; s < chart.getSectionFillStyles().size(); s++)
                    if (img.getRGB(x, y) == ((Color) ((Rendition) chart.getSectionFillStyles().get(s)).getValue(Rendition.FILL)).getRGB()) n++;
        return n;
    }

    @Test
    public void eachFeatureGetsAChartSizedByItsValue() throws Exception {
        File dir = tmp.getRoot();
        // One data provider reference serves both the plain parcels layer and the chart layer.
        ShapeDataProviderTest.writeParcels(dir);
        LocalDataProviderRef ref = new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath()));
        ShapeTableDescHelper table = new ShapeTableDescHelper("parcels", CoordSys.longLatWGS84, null, null, null, null);
        AnalysisLayerType[] types = {AnalysisLayerType.PIE_CHART, AnalysisLayerType.STACKED_BAR_CHART,
                                     AnalysisLayerType.SIDE_BY_SIDE_BAR_CHART};
        for (int t = 0; t < types.length; t++) {
            MapJ map = new MapJ();
            map.getLayers().addLayer(ref, table, "parcels");
            AnalysisLayer charts = (AnalysisLayer) map.getLayers().insertLayer(ref,
                    new AnalysisTableDescHelper(table, Arrays.asList(new String[] {"POP", "POP"}), types[t]), 0, "charts");
            map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
            // These bounds put 10 pixels on each unit, with y increasing upwards. North's centre
            // (1,1) lands at x=(1+5)*10=60, y=200-60=140. South's centre (5.5,5.5) lands at x=105,
            // y=95.
            map.setBounds(new DoubleRect(-5, -5, 15, 15));
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
            map.render(new LocalRenderer(img));

            // North's chart is centred on pixel (60, 140), South's on (105, 95)
            ChartProperties chart = (ChartProperties) charts.getAnalysisProperties();
            // The windows are 80 by 80 pixels around North and 40 by 40 around South, each centred
            // on its chart.
            int north = count(img, 20, 100, 100, 180, chart);
            int south = count(img, 85, 75, 125, 115, chart);
            // south > 0 makes sure South's chart was drawn at all. The failure message gives the
            // chart type and both counts.
            assertTrue(types[t] + ": " + north + " > " + south, south > 0 && north > 4 * south);
        }
    }
}
