/*
 * Exercises NamedMapDefContainer and named resources against a NamedResourceServerStandIn, under
 * maps, layers and styles subcontexts created first. A map with one feature layer is saved as
 * "world" and loaded back. A layer and a rendition are then bound as NamedResource entries and
 * read back through addNamedLayer and NamedRendition. Layers are compared through towns(), which
 * flattens them to a string.
 */
package com.zalberio.mapdefcontainer;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.stubs.NamedResourceServerStandIn;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.maplayers.MapLayerXml;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.awt.Color;

import javax.naming.Context;

import org.junit.Test;

/** Map definitions, layers and renditions kept by name in the repository server (stand-in in stubs/). */
public class NamedMapDefContainerTest {

    /**
     * Joins the layer name with each feature's first attribute and geometry bounds, in search
     * order. Two layers give equal strings only when they have the same name and the same features
     * in the same order.
     */
    private static String towns(FeatureLayer layer) throws Exception {
        StringBuffer sb = new StringBuffer(layer.getName());
        FeatureSet fs = layer.searchAll(null, null);
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
            sb.append(' ').append(f.getAttribute(0).getString()).append(f.getGeometry().getBounds());
        return sb.toString();
    }

    @Test
    public void mapsLayersAndRenditionsByName() throws Exception {
        NamedResourceServerStandIn server = new NamedResourceServerStandIn();
        try {
            // The three subcontexts must exist before the container saves into "maps" and before
            // anything is bound under "layers" or "styles".
            Context root = NamedResourceContextFactory.createInitialContext(server.getURL());
            root.createSubcontext("maps");
            Context layers = root.createSubcontext("layers");
            root.createSubcontext("styles");

            MapJ map = new MapJ();
            map.setDeviceBounds(new DoubleRect(0, 0, 400, 200));
            map.setBounds(new DoubleRect(-20, -10, 20, 10));
            TableInfoImpl ti = new TableInfoImpl("towns", map.getNumericCoordSys(), new String[] {"Name", "ID"},
                                                 new int[] {Attribute.TYPE_STRING, Attribute.TYPE_INT}, 2, new int[] {1}, false);
            FeatureLayer towns = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                                                                         new AnnotationTableDescHelper("towns"), "towns");
            // Adds one feature, "Ashby" with key 1, as a point at (1, 2).
            towns.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(1)), new PointGeometryImpl(map.getNumericCoordSys(), new DoublePoint(1, 2)),
                                             new Attribute[] {new Attribute("Ashby"), new Attribute(1)}, null, null, null));

            NamedMapDefContainer container = new NamedMapDefContainer(server.getURL(), "maps");
            // mapExists is checked both before and after the save, so it must report the saved
            // name and not just answer true.
            assertFalse(container.mapExists("world"));
            map.saveMapDefinition(container, "world");
            assertTrue(container.mapExists("world"));
            MapJ loaded = new MapJ();
            // The loaded map gets the same 400 by 200 device bounds before loading. Its bounds are
            // then compared to the original's as exact strings.
            loaded.setDeviceBounds(new DoubleRect(0, 0, 400, 200));
            loaded.loadMapDefinition(container, "world");
            assertEquals(1, loaded.getLayers().size());
            assertEquals(towns(towns), towns((FeatureLayer) loaded.getLayers().get(0)));
            assertEquals(map.getBounds().toString(), loaded.getBounds().toString());

            // The layer is stored as its persistence XML under "layers/towns". A new MapJ then
            // adds it by that name and must get the same features.
            layers.bind("towns", new NamedResource(MapLayerXml.createMapPersistenceLayer(towns, 1, 1, false), null, null));
            MapJ other = new MapJ();
            assertEquals(towns(towns), towns((FeatureLayer) other.getLayers().addNamedLayer(layers, "towns")));

            Rendition red = new RenditionImpl();
            red.setValue(Rendition.FILL, Color.red);
            // The style is bound through the compound name "styles/red" from the root context.
            // NamedRendition resolves it from the server URL, the context "styles" and the name
            // "red", and getPath returns only the context.
            root.bind("styles/red", new NamedResource(StyleConverter.createXmlElement(red), null, null));
            NamedRendition named = new NamedRendition(server.getURL(), "styles", "red");
            assertEquals(Color.red, named.getValue(Rendition.FILL));
            assertEquals("styles", named.getPath());
        } finally {
            // The server is stopped in finally, so it stops even when an assertion fails.
            server.stop();
        }
    }
}
