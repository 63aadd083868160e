/*
 * Checks that RangedThemeLegend gives one row per bin of a RangedTheme, describing each bin as the
 * range from the bound before it to its own bound. It also checks that a rendition set on a legend
 * row is written into the theme.
 */
package com.zalberio.legend;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.RangedTheme;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** A legend built for a ranged theme lists each bin with its range. */
public class RangedThemeLegendTest {

    /**
     * Builds a rendition with only FILL set, so each assertion can read the colour back through
     * Rendition.FILL.
     */
    private static Rendition fill(java.awt.Color c) {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, c);
        return r;
    }

    @Test
    public void eachBinIsARowFromThePreviousBound() {
        RangedTheme theme = new RangedTheme("POP",
                Arrays.asList(new Attribute[] {new Attribute(10), new Attribute(20), new Attribute(30)}),
                Arrays.asList(new Rendition[] {fill(java.awt.Color.green), fill(java.awt.Color.yellow), fill(java.awt.Color.red)}),
                "Population");
        // Ascending label order keeps the rows in bin order, so row 0 is the lowest bin. MIN_VALUE
        // supplies the lower end of the first bin, which has no bound before it: 0 with the bound
        // 10 gives "0 to 10".
        Hashtable options = new Hashtable();
        options.put("labelorder", Legend.ORDER_ASCENDING);
        options.put(RangedThemeLegend.MIN_VALUE, new Attribute(0));
        RangedThemeLegend legend = new RangedThemeLegend(theme, options);
        assertEquals("Population", legend.getTitle());
        assertEquals(3, legend.getRowCount());
        assertEquals("0 to 10", legend.getDescriptionAt(0));
        assertEquals("10 to 20", legend.getDescriptionAt(1));
        assertEquals("20 to 30", legend.getDescriptionAt(2));
        assertEquals(java.awt.Color.yellow, legend.getRenditionAt(1).getValue(Rendition.FILL));
        // The assertion that follows reads theme element 2 rather than the legend, so the new blue
        // fill must reach the theme itself.
        legend.setRenditionAt(fill(java.awt.Color.blue), 2);
        assertEquals(java.awt.Color.blue, theme.elementAt(2).getRendition().getValue(Rendition.FILL));
    }
}
