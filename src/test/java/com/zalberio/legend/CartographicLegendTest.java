/*
 * Fills CartographicLegend instances from feature sets and checks the rows it builds: features
 * sharing a fill collapse into one row described by a chosen column, and removed rows interact
 * with later additions by geometry type. The first test also sizes the legend to its preferred
 * size, lays out the whole component tree and paints it into an image to find the swatch colours.
 * The helpers build feature sets without a table and count exact colour matches.
 */
package com.zalberio.legend;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.ListFeatureSet;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A legend of a layer's features: a row per distinct style, with the text of the description column, drawn as a panel. */
public class CartographicLegendTest {

    /**
     * Lays out each container before its children, so every nested component has bounds by the
     * time the legend is painted off screen.
     */
    private static void layout(Container c) {
        c.doLayout();
        Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++)
            if (kids[i] instanceof Container) layout((Container) kids[i]);
    }

    /**
     * Exact ARGB match, so blended edge pixels are not counted.
     */
    private static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (img.getRGB(x, y) == c.getRGB()) n++;
        return n;
    }

    /** Features of the given geometry types, each filled with its colour, in a FeatureSet without table. */
    private static FeatureSet features(int[] types, Color[] fills) {
        // Every feature gets the same three-point ring and no attributes; only the geometry type
        // and fill differ.
        List list = new ArrayList();
        for (int i = 0; i < types.length; i++) {
            Rendition r = new RenditionImpl();
            r.setValue(Rendition.FILL, fills[i]);
            list.add(new FeatureImpl(new PrimaryKey(new Attribute(i)), new VectorGeometryImpl(types[i], null,
                    new PointListImpl[] {new PointListImpl(new double[] {0, 0, 1, 0, 1, 1})}), new Attribute[0], r, null, null));
        }
        return new ListFeatureSet(null, null, list);
    }

    @Test
    public void eachStyleIsARowWithItsTextAndSwatch() throws Exception {
        MapJ map = new MapJ();
        // Name as a string column and ID as the key column at index 1.
        TableInfoImpl ti = new TableInfoImpl("zones", null, new String[] {"Name", "ID"},
                new int[] {Attribute.TYPE_STRING, Attribute.TYPE_INT}, 2, new int[] {1}, false);
        FeatureLayer layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("zones"), "zones");
        // Park and Garden share red, so the three features give two rows: one red, and the blue
        // Lake.
        Color[] fills = {Color.red, Color.blue, Color.red};
        String[] names = {"Park", "Lake", "Garden"};
        for (int i = 0; i < 3; i++) {
            Rendition r = new RenditionImpl();
            r.setValue(Rendition.FILL, fills[i]);
            layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(i)), new VectorGeometryImpl(3, null,
                    new PointListImpl[] {new PointListImpl(new double[] {i, 0, i + 1, 0, i + 1, 1, i, 1})}),
                    new Attribute[] {new Attribute(names[i]), new Attribute(i)}, r, null, null));
        }

        CartographicLegend legend = new CartographicLegend("Zones", 3);
        // Name is both the searched column and the description column.
        legend.addFeatureSet(layer.searchAll(Arrays.asList(new String[] {"Name"}), null), "Name");
        assertEquals(2, legend.getRowCount());
        // The row order is left open, so the Lake row is found first and the other row is the one
        // at 1 - lake.
        int lake = legend.getDescriptionAt(0).equals("Lake") ? 0 : 1;
        assertEquals("Lake", legend.getDescriptionAt(lake));
        assertEquals(Color.blue, legend.getRenditionAt(lake).getValue(Rendition.FILL));
        // The red row's text is one of the two red features' names; which one is not fixed here.
        assertTrue(Arrays.asList(new String[] {"Park", "Garden"}).contains(legend.getDescriptionAt(1 - lake)));
        assertEquals(Color.red, legend.getRenditionAt(1 - lake).getValue(Rendition.FILL));

        // Sizing to the preferred size before layout gives the rows room, and painting into an
        // ARGB image lets the swatch colours be counted.
        legend.setSize(legend.getPreferredSize());
        layout(legend);
        BufferedImage img = new BufferedImage(legend.getWidth(), legend.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        legend.paint(g);
        g.dispose();
        assertTrue(count(img, Color.red) > 0);
        assertTrue(count(img, Color.blue) > 0);
    }

    @Test
    public void lineRowAfterRemovedPointRowGoesAfterPoints() {
        CartographicLegend legend = new CartographicLegend("Roads", true);
        // A red type 1 feature and a blue type 2 feature; removing row 0 drops the type 1 row,
        // which the legend shows first.
        legend.addFeatureSet(features(new int[] {1, 2}, new Color[] {Color.red, Color.blue}), null);
        legend.removeRow(0);
        legend.addFeatureSet(features(new int[] {2}, new Color[] {Color.green}), null);
        assertEquals(2, legend.getRowCount());
        // The new green type 2 row lands at index 1, behind the blue type 2 row that remained.
        assertEquals(Color.green, legend.getRenditionAt(1).getValue(Rendition.FILL));
    }

    @Test
    public void removedFeatureRowCanBeAddedAgain() {
        CartographicLegend legend = new CartographicLegend("Roads", true);
        legend.addFeatureSet(features(new int[] {2, 1}, new Color[] {Color.blue, Color.red}), null);
        legend.removeRow(0);   // the point row, shown first
        legend.addFeatureSet(features(new int[] {1}, new Color[] {Color.red}), null);
        assertEquals(2, legend.getRowCount());
        // The re-added type 1 row returns to index 0, ahead of the blue type 2 row.
        assertEquals(Color.red, legend.getRenditionAt(0).getValue(Rendition.FILL));
    }
}
