/*
 * Checks that GridLegendBuilder turns the grid layer made by GridLayerTest.addGridLayer into a
 * legend with one row per inflection, pairing each row's fill colour with the inflection value as
 * text.
 */
package com.zalberio.legend;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.nwgrid.GridLayerTest;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MapJ;

import java.awt.Color;

import org.junit.Test;

/** The legend of a grid layer lists the grid's inflections with their colours. */
public class GridLegendBuilderTest {

    @Test
    public void oneRowPerInflection() throws Exception {
        // The result is cast to LegendImpl because the row accessors used below are read from that
        // type.
        LegendImpl legend = (LegendImpl) GridLegendBuilder.build(GridLayerTest.addGridLayer(new MapJ()), "Height");
        assertEquals(3, legend.getRowCount());
        Color[] colours = {Color.blue, Color.yellow, Color.red};
        String[] texts = {"0.0", "50.0", "100.0"};
        for (int i = 0; i < 3; i++) {
            // Colours and texts are matched by index, so the rows must come in rising inflection
            // order: 0.0, then 50.0, then 100.0.
            assertEquals(colours[i], legend.getRenditionAt(i).getValue(Rendition.FILL));
            assertEquals(texts[i], legend.getDescriptionAt(i));
        }
    }
}
