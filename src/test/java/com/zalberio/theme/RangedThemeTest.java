/*
 * Builds a three-bin RangedTheme on column POP from natural breaks computed over fifteen values in
 * three clear clusters, gives each bin its own fill, and looks up features that each hold one
 * value. The second test writes the theme to XML inside a FeatureThemeList element and reads it
 * back through ThemeList, checking that the bins, column and fills survive.
 */
package com.zalberio.theme;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.Bucketer;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.ValuedColumnStatistics;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** A ranged theme built on natural breaks styles each feature by the bin of its value. */
public class RangedThemeTest {

    /**
     * The values form three clusters, 1..5, 50..60 and 100..110, so natural breaks should place
     * one bin around each.
     */
    static final double[] VALUES = {1, 2, 3, 4, 5, 50, 52, 55, 58, 60, 100, 101, 103, 105, 110};
    static final Color[] COLORS = {Color.green, Color.yellow, Color.red};

    /** The natural-breaks bins of VALUES, each with its own fill colour. */
    static RangedTheme naturalBreaksTheme() throws Exception {
        List values = new ArrayList();
        for (int i = 0; i < VALUES.length; i++) values.add(new Attribute(VALUES[i]));
        ValuedColumnStatistics stats = new ValuedColumnStatistics(new Attribute(1.0), new Attribute(110.0),
                VALUES.length, 52, 40, values);
        List breaks = Bucketer.computeDistribution(3, stats, Bucketer.DISTRIBUTION_TYPE_NATURAL_BREAK);
        List renditions = new ArrayList();
        // Renditions pair with breaks by index, so COLORS needs at least as many entries as there
        // are breaks.
        for (int i = 0; i < breaks.size(); i++) {
            Rendition r = new RenditionImpl();
            r.setValue(Rendition.FILL, COLORS[i]);
            renditions.add(r);
        }
        return new RangedTheme("POP", breaks, renditions, "Population");
    }

    private static Object fillOf(RangedTheme theme, double value) throws Exception {
        TableInfo ti = new TableInfoImpl("T", null, new String[] {"POP"}, new int[] {6}, 1, null, false);
        Feature f = new FeatureImpl(null, null, new Attribute[] {new Attribute(value)}, null, null, null);
        // lookup yields null when the value falls in no bin, and fillOf passes that on as a null
        // fill.
        Rendition r = theme.lookup(f, ti);
        return (r == null) ? null : r.getValue(Rendition.FILL);
    }

    @Test
    public void naturalBreaksGiveOneAscendingBinPerCluster() throws Exception {
        RangedTheme theme = naturalBreaksTheme();
        assertEquals(3, theme.getSize());
        for (int i = 1; i < theme.getSize(); i++) {
            assertTrue(theme.elementAt(i - 1).getUpperBound().compare(theme.elementAt(i).getUpperBound()) < 0);
        }
        // 3 lies in the lowest cluster, 55 in the middle one and 105 in the top one, giving the
        // first, second and third colours.
        assertEquals(Color.green, fillOf(theme, 3));
        assertEquals(Color.yellow, fillOf(theme, 55));
        assertEquals(Color.red, fillOf(theme, 105));
    }

    @Test
    public void aThemeListReadsBackTheXmlOfItsThemes() throws Exception {
        // ThemeList reads the themes from the children of this wrapper element, so the theme's own
        // element is added as its only child.
        Element xml = new Element("FeatureThemeList").addContent(naturalBreaksTheme().toElement(null));
        RangedTheme back = (RangedTheme) new ThemeList(xml).elementAt(0);
        assertEquals(3, back.getSize());
        assertEquals("POP", back.getColumn());
        assertEquals(Color.red, fillOf(back, 105));
    }
}
