/*
 * Composes a map image request from a 300 x 150 map with three empty annotation layers, writes it
 * as UTF-8 XML and parses it back into a JDOM document. The MapImageRequest element is then read
 * through MapImageRequest, and its layer list through MapLayerList. Size, format, colour count,
 * background, rendering, coordinate system, bounds and layer order must all come back as set.
 */
package com.zalberio.xmlprot.maplayers;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** A map image request composed by ImageRequestComposer, sent as XML and read back by MapImageRequest. */
public class ImageRequestRoundTripTest {

    @Test
    public void composedRequestReadsBack() throws Exception {
        MapJ map = new MapJ();
        map.setDeviceBounds(new DoubleRect(0, 0, 300, 150));
        map.setBounds(new DoubleRect(0, 0, 30, 15));
        // Layers are added in the order layer0, layer1, layer2, each with one integer ID column.
        for (int i = 0; i < 3; i++) {
            String name = "layer" + i;
            TableInfoImpl ti = new TableInfoImpl(name, map.getNumericCoordSys(), new String[] {"ID"},
                                                 new int[] {Attribute.TYPE_INT}, 1, new int[] {0}, false);
            map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                                     new AnnotationTableDescHelper(name), name);
        }
        ImageRequestComposer composer = ImageRequestComposer.create(map, 256, new Color(10, 20, 30), "image/png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        composer.toStream(out, "UTF-8");
        Element envelope = com.zalberio.xmlprot.XMLUtils.createSAXBuilder(false)
            .build(new ByteArrayInputStream(out.toByteArray())).getRootElement();

        MapImageRequest request = new MapImageRequest(envelope.getChild("MapImageRequest"));
        // Width and height come from the device bounds, not from the map bounds of 30 x 15 units.
        assertEquals(300, request.getImageWidth());
        assertEquals(150, request.getImageHeight());
        assertEquals("image/png", request.getImageFormat());
        assertEquals(256, request.getNumberOfColors());
        assertEquals(new Color(10, 20, 30), request.getBackgroundColor());
        // No rendering was chosen for the map, and the request carries the shared default
        // instance.
        assertSame(Rendering.DEFAULT, request.getRendering());
        assertEquals(map.getDisplayCoordSys(), request.getMapCoordSys());
        DoubleRect b = request.getMapBounds();
        assertEquals(0, b.xmin, 1e-6);
        assertEquals(15, b.ymax, 1e-6);
        List layers = request.getMapLayerList();
        assertEquals(3, layers.size());
        // Levels are 1-based from the top of the list, so MapLayerList takes them as they are
        // and draws the bottom layer first.
        Element first = (Element) new MapLayerList(envelope.getChild("MapImageRequest").getChild("MapImageRequestLayerList"))
            .iterator().next();
        // layer2, added last, is third from the top of the list, so it has Level 3 and comes first
        // in the drawing order.
        assertEquals("layer2", first.getAttributeValue("Name"));
        assertEquals("3", first.getAttributeValue("Level"));
    }
}
