/*
 * Builds map layers from in-memory features with auto labelling on the Name column, renders the
 * shared map to an ARGB image with LocalRenderer, and counts pixels near a colour in windows where
 * labels should or should not appear. The tests cover a ranged label theme picking label colours
 * by the POP column, a label following a bent line, and a right-aligned point label that also
 * survives saving and reloading the map definition. Label position and colour are judged only from
 * these pixel counts, not from glyph shapes.
 */
package com.zalberio.labeltheme;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Labels drawn by a map render: styled by their label theme, and following the path of a line. */
public class LabelRenderTest {

    /**
     * Shared by the layer and render helpers, so the layers a test adds are the ones its render
     * draws.
     */
    private final MapJ map = new MapJ();

    /** A labelled layer of features named by column Name, with a numeric column POP. */
    private FeatureLayer layer(Geometry[] geometries, String[] names, Rendition style) throws Exception {
        // Columns Name, POP and ID, with ID at index 2 as the key; feature i gets POP 10 * (i +
        // 1), so the first feature has 10 and the second 20.
        TableInfoImpl ti = new TableInfoImpl("t", null, new String[] {"Name", "POP", "ID"},
                new int[] {Attribute.TYPE_STRING, Attribute.TYPE_DOUBLE, Attribute.TYPE_INT}, 3, new int[] {2}, false);
        FeatureLayer layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("t"), "t");
        for (int i = 0; i < geometries.length; i++) {
            layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(i)), geometries[i],
                    new Attribute[] {new Attribute(names[i]), new Attribute(10.0 * (i + 1)), new Attribute(i)}, style, null, null));
        }
        BaseLabelProperties lp = new BaseLabelProperties();
        lp.setLabelColumn("Name");
        layer.setLabelProperties(lp);
        layer.setAutoLabel(true);
        return layer;
    }

    /**
     * The type number is passed straight through; these tests use 3 for the filled squares and 2
     * for the road line.
     */
    private static Geometry geometry(int type, double[] xy) {
        return new VectorGeometryImpl(type, null, new PointListImpl[] {new PointListImpl(xy)});
    }

    /**
     * World and device bounds are the same square, so one map unit is one pixel, with y running
     * upward in the map.
     */
    private BufferedImage render(int size) throws Exception {
        map.setDeviceBounds(new DoubleRect(0, 0, size, size));
        map.setBounds(new DoubleRect(0, 0, size, size));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(img));
        return img;
    }

    /** The pixels of the window whose colour is near the one given. */
    private static int count(BufferedImage img, int x0, int y0, int x1, int y1, Color c) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                Color p = new Color(img.getRGB(x, y), true);
                // Near means alpha above 200 and each channel within 100 of the target, so
                // anti-aliased text edges can count while the white fill never matches black or
                // red.
                if (p.getAlpha() > 200 && Math.abs(p.getRed() - c.getRed()) < 100 && Math.abs(p.getGreen() - c.getGreen()) < 100
                        && Math.abs(p.getBlue() - c.getBlue()) < 100) n++;
            }
        return n;
    }

    @Test
    public void aRangedLabelThemeStylesTheLabelsOfItsBins() throws Exception {
        Rendition white = new RenditionImpl();
        white.setValue(Rendition.FILL, Color.white);
        // West spans x 5 to 45 and East 55 to 95, both y 30 to 70, filled white so only label text
        // is dark or red.
        FeatureLayer squares = layer(new Geometry[] {geometry(3, new double[] {5, 30, 45, 30, 45, 70, 5, 70}),
                geometry(3, new double[] {55, 30, 95, 30, 95, 70, 55, 70})}, new String[] {"West", "East"}, white);
        LabelProperties red = new LabelProperties();
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.SYMBOL_FOREGROUND, Color.red);
        red.setRendition(r);
        // Bin values 15 and 100 with default and red properties: West with POP 10 keeps default
        // black text, East with POP 20 gets red.
        squares.getLabelThemeList().add(new RangedLabelTheme("POP", Arrays.asList(new Attribute[] {new Attribute(15.0), new Attribute(100.0)}),
                Arrays.asList(new LabelProperties[] {new LabelProperties(), red}), "by pop"));
        BufferedImage img = render(100);
        assertTrue(count(img, 7, 32, 44, 69, Color.black) > 0);
        assertEquals(0, count(img, 7, 32, 44, 69, Color.red));
        assertTrue(count(img, 57, 32, 94, 69, Color.red) > 0);
        assertEquals(0, count(img, 57, 32, 94, 69, Color.black));
    }

    @Test
    public void aLabelFollowingItsPathTurnsWithTheLine() throws Exception {
        Rendition blue = new RenditionImpl();
        blue.setValue(Rendition.STROKE, Color.blue);
        FeatureLayer roads = layer(new Geometry[] {geometry(2, new double[] {10, 10, 100, 100, 190, 10})},
                new String[] {"Along the winding road"}, blue);
        roads.getLabelProperties().setLabelFollowingPath(true);
        // the inverted V peaks at pixel (100, 100): text on the way down lies right of and below it
        assertTrue(count(render(200), 110, 105, 170, 150, Color.black) > 20);
        // the label column given by its index, as a geoset gives it, labels the same
        roads.getLabelProperties().setLabelColumn(0);
        assertTrue(count(render(200), 110, 105, 170, 150, Color.black) > 20);
    }

    @Test
    public void anAlignedLabelIsDrawnOnItsSideAndLoadsBackFromTheMapDefinition() throws Exception {
        FeatureLayer towns = layer(new Geometry[] {new PointGeometryImpl(null, new DoublePoint(100, 100))},
                new String[] {"Westward town"}, new RenditionImpl());
        towns.getLabelProperties().setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_RIGHT);
        towns.getLabelProperties().setVerticalAlignment(LabelProperties.VERT_ALIGN_CENTER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The alignments are then read from layer 0 of the reloaded map; assertSame holds because
        // they come back as the same constants.
        map.saveMapDefinition(out);
        map.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));
        LabelProperties back = ((FeatureLayer) map.getLayers().get(0)).getLabelProperties();
        assertSame(LabelProperties.HORIZ_ALIGN_RIGHT, back.getHorizontalAlignment());
        assertSame(LabelProperties.VERT_ALIGN_CENTER, back.getVerticalAlignment());
        // the text ends at its point: drawn left of it, not right of it
        BufferedImage img = render(200);
        // The 30 pixel band around y 100 is searched from 0 to 80 and from 120 to 200, leaving the
        // point itself out.
        assertTrue(count(img, 0, 85, 80, 115, Color.black) > 20);
        assertEquals(0, count(img, 120, 85, 200, 115, Color.black));
    }
}
