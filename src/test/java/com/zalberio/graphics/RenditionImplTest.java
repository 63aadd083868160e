/*
 * Treats a rendition as a property map and checks setting values, reading them as typed values,
 * merging with and without overwrite, and copying with equality by value.
 */
package com.zalberio.graphics;

import static org.junit.Assert.*;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;

import org.junit.Test;

public class RenditionImplTest
{
    @Test
    public void propertiesSetReadAndMerged()
    {
        Rendition r = new RenditionImpl();
        assertTrue(r.isNull());
        // A plain 12 reads back as a Distance of 12 points, so a numeric font size is taken in
        // points.
        r.setValue(Rendition.FONT_SIZE, 12);
        r.setValue(Rendition.FILL, Color.red);
        r.setValue(Rendition.FONT_STYLE, Rendition.FontStyle.ITALIC);

        Distance size = (Distance) r.getValue(Rendition.FONT_SIZE);
        assertEquals(12.0, size.getScalarValue(LinearUnit.point), 1e-9);
        assertEquals(size, r.getDistance(Rendition.FONT_SIZE));
        // The font style comes back as the very same instance that was set.
        assertSame(Rendition.FontStyle.ITALIC, r.getValue(Rendition.FONT_STYLE));

        // merge without overwrite keeps values already set; merge(r) overwrites them
        Rendition top = new RenditionImpl();
        top.setValue(Rendition.FILL, Color.blue);
        top.merge(r, false);
        assertEquals(Color.blue, top.getValue(Rendition.FILL));
        assertEquals(size, top.getValue(Rendition.FONT_SIZE));
        top.merge(r);
        assertEquals(Color.red, top.getValue(Rendition.FILL));

        // copies are independent and equal by value
        Rendition copy = r.getCopy();
        assertEquals(r, copy);
        assertEquals(r.hashCode(), copy.hashCode());
        copy.setValue(Rendition.FILL, Color.green);
        assertEquals(Color.red, r.getValue(Rendition.FILL));
        // Changing the copy's fill leaves the original red, and the two are then no longer equal.
        assertFalse(r.equals(copy));
    }
}
