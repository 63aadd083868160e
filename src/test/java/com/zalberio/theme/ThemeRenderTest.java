/*
 * Puts four square regions with gray fills into an annotation layer on a 100 x 100 map drawn at
 * one pixel per unit. Themes are added to the layer's ThemeList, the map is rendered with
 * LocalRenderer, and one pixel per square is read back. One test combines an individual-value
 * theme on Name, a ranged theme on POP and an override theme that sets only the pen. The other
 * selects one square through a rectangle search and draws it with a SelectionTheme.
 */
package com.zalberio.theme;

import static org.junit.Assert.*;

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
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Themes on a rendered layer: each square is filled in the style its theme gives it. */
public class ThemeRenderTest {

    private MapJ map;
    private FeatureLayer layer;

    private static Rendition style(Rendition.Property p, Color c) {
        Rendition r = new RenditionImpl();
        r.setValue(p, c);
        return r;
    }

    /** Four gray squares N0..N3 (POP 10, 20, 30, 40, key 0..3) at x = 5 + 25 i, y 40..60, on a 100-pixel view of 0..100. */
    @Before
    public void setUp() throws Exception {
        map = new MapJ();
        TableInfoImpl ti = new TableInfoImpl("sq", null, new String[] {"Name", "POP", "ID"},
                new int[] {Attribute.TYPE_STRING, Attribute.TYPE_DOUBLE, Attribute.TYPE_INT}, 3, new int[] {2}, false);
        layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("sq"), "sq");
        for (int i = 0; i < 4; i++) {
            double x = 5 + 25 * i;
            // Square i spans x from 5 + 25 i to 25 + 25 i, for example 55..75 for N2, so its
            // centre column is 15 + 25 i, the x that colours samples.
            layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(i)), new VectorGeometryImpl(3, null,
                    new PointListImpl[] {new PointListImpl(new double[] {x, 40, x + 20, 40, x + 20, 60, x, 60})}),
                    new Attribute[] {new Attribute("N" + i), new Attribute(10.0 * (i + 1)), new Attribute(i)},
                    style(Rendition.FILL, Color.gray), null, null));
        }
        map.setDeviceBounds(new DoubleRect(0, 0, 100, 100));
        map.setBounds(new DoubleRect(0, 0, 100, 100));
    }

    /** The colour at the centre and at the top edge of each square. */
    private String colours(int y) throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(img));
        StringBuffer sb = new StringBuffer();
        // Row 50 is the middle of each square, and row 40 lies on one of its horizontal edges,
        // where the pen shows.
        for (int i = 0; i < 4; i++) sb.append(Integer.toHexString(img.getRGB(15 + 25 * i, y))).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void featuresTakeTheStyleOfTheirBinOrValue() throws Exception {
        ThemeList themes = layer.getThemeList();
        IndividualValueTheme byName = new IndividualValueTheme("Name", "names");
        byName.add(new Attribute("N2"), style(Rendition.FILL, Color.red));
        themes.add(byName);
        themes.add(new RangedTheme("POP", Arrays.asList(new Attribute[] {new Attribute(15.0), new Attribute(100.0)}),
                Arrays.asList(new Rendition[] {style(Rendition.FILL, Color.green), style(Rendition.FILL, Color.yellow)}), "pop"));
        themes.add(new OverrideTheme(null, style(Rendition.STROKE, Color.magenta), null, "pens"));

        String green = "ff00ff00", yellow = "ffffff00", red = "ffff0000", magenta = "ffff00ff";
        // The bounds 15 and 100 end the two bins, so N0 (POP 10) falls in the green bin and N1 and
        // N3 (20, 40) in the yellow one. N2 (POP 30) also lies in the yellow bin but is drawn red,
        // so the name theme, added first, decides its fill.
        assertEquals(green + " " + yellow + " " + red + " " + yellow, colours(50));
        // The override theme sets only a magenta pen, which shows on the edges of every square
        // while the fills stay as the other themes give them.
        assertEquals(magenta + " " + magenta + " " + magenta + " " + magenta, colours(40));
    }

    @Test
    public void aSelectionThemeDrawsTheSelectedFeaturesInItsStyle() throws Exception {
        Selection selection = new Selection();
        layer.setSelectable(true);
        layer.getThemeList().add(new SelectionTheme("picked", selection, style(Rendition.FILL, Color.blue)));
        // The rectangle 52..60 x 45..55 touches only N2 (x 55..75), since N1 ends at x 50, so only
        // the third square turns blue.
        selection.add(layer.searchWithinRectangle(null, new DoubleRect(52, 45, 60, 55), null));
        String gray = "ff808080", blue = "ff0000ff";
        assertEquals(gray + " " + gray + " " + blue + " " + gray, colours(50));
    }
}
