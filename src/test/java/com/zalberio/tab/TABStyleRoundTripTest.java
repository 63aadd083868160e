/*
 * Builds region, text and point renditions with TABStyleFactory and checks the properties the
 * factory sets. Each rendition must also survive conversion to XML and back unchanged.
 */
package com.zalberio.tab;

import static org.junit.Assert.*;

import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.awt.Color;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

public class TABStyleRoundTripTest
{
    /**
     * The rendition becomes a JDOM element, is written out as text by XMLOutputter and is parsed
     * back by StyleConverter. Equality with the input shows that every property kept its value
     * through the text form.
     */
    private static Rendition roundTrip(Rendition r)
    {
        String xml = new XMLOutputter().outputString(StyleConverter.createXmlElement(r));
        return StyleConverter.createRendition(xml);
    }

    @Test
    public void regionStyle()
    {
        Rendition r = TABStyleFactory.createRegionStyle(2, 2, Color.red, 2, Color.blue, Color.white, false);
        assertEquals(Color.red, r.getValue(Rendition.STROKE));
        assertEquals(Color.blue, r.getValue(Rendition.FILL));
        assertEquals(r, roundTrip(r));
    }

    @Test
    public void textStyle()
    {
        // bold (1) and halo (256), black background
        Rendition r = TABStyleFactory.createFontStyle("Arial", 257, 10, Color.red, Color.black);
        assertEquals("Arial", r.getValue(Rendition.FONT_FAMILY));
        assertEquals(2.0, ((Number) r.getValue(Rendition.FONT_WEIGHT)).doubleValue(), 0);
        assertSame(Rendition.FilterEffects.HALO, r.getValue(Rendition.FILTER_EFFECTS));
        assertEquals(Color.white, r.getValue(Rendition.SYMBOL_BACKGROUND));
        assertEquals(Color.red, r.getValue(Rendition.SYMBOL_FOREGROUND));
        assertEquals(new Distance(10, LinearUnit.point), r.getValue(Rendition.FONT_SIZE));
        assertEquals(r, roundTrip(r));
    }

    @Test
    public void pointStyle()
    {
        Rendition r = TABStyleFactory.createPointStyle((char) 35, Color.green, 14);
        assertEquals(r, roundTrip(r));
    }
}
