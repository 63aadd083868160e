package com.zalberio.util;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for building renditions.
 */
public class RenditionUtils
{
    private RenditionUtils()
    {
    }

    /**
     * n new renditions whose fills differ visibly: hues spread around the colour wheel, with
     * the brightness alternating when there are many.
     */
    public static List createDistinctRenditions(int n)
    {
        List list = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            Rendition r = new RenditionImpl();
            float hue = (float) i / n;
            float bright = (n > 8 && i % 2 == 1) ? 0.7f : 0.95f;
            r.setValue(Rendition.FILL, Color.getHSBColor(hue, 0.75f, bright));
            list.add(r);
        }
        return list;
    }
}
