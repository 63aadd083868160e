/*
 * Builds a MapJ with two in-memory annotation layers, saves its map definition to a byte array,
 * loads that into a fresh MapJ, and checks that bounds, units, coordinate system, layer order,
 * features, themes, labelling, selectability and zoom limits come back the same. The helpers build
 * the layers and features, and `features` reduces a layer to a string so that the original and
 * loaded layers can be compared directly. A second test sends a rendition holding a
 * control-character symbol string through StyleConverter's XML form and back.
 */
package com.zalberio.xmlprot.maplayers;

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
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.VisibilityConstraints;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A MapJ saved as a map definition and loaded back into an equal map. */
public class MapDefinitionRoundTripTest {

    /**
     * The rendition sets only FILL, which is the one value `features` and the theme assertion read
     * back.
     */
    private static Rendition fill(Color c) {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, c);
        return r;
    }

    /**
     * Two columns, Name (string) and ID (int), in the map's numeric coordinate system; the layer
     * is appended to the map's layer list, so the creation order of towns then roads is the order
     * the loaded map is checked against.
     */
    private static FeatureLayer annotationLayer(MapJ map, String name) throws Exception {
        TableInfoImpl ti = new TableInfoImpl(name, map.getNumericCoordSys(), new String[] {"Name", "ID"},
                                             new int[] {Attribute.TYPE_STRING, Attribute.TYPE_INT}, 2, new int[] {1}, false);
        return (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                                                       new AnnotationTableDescHelper(name), name);
    }

    /**
     * The id is used both as the primary key and as the second attribute, and the name is
     * attribute 0, which is the attribute `features` prints.
     */
    private static Feature feature(int id, String name, com.zalberio.dp.Geometry g, Rendition r) {
        return new FeatureImpl(new PrimaryKey(new Attribute(id)), g, new Attribute[] {new Attribute(name), new Attribute(id)},
                               r, null, null);
    }

    /**
     * Gives one "name:bounds:fill " entry per feature, in search order, so a change in feature
     * order also fails the comparison; a feature with no rendition prints null, so it must load
     * back without one.
     */
    private static String features(FeatureLayer layer) throws Exception {
        StringBuffer sb = new StringBuffer();
        FeatureSet fs = layer.searchAll(null, null);
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
            sb.append(f.getAttribute(0).getString()).append(':').append(f.getGeometry().getBounds())
              .append(':').append(f.getRendition() == null ? null : f.getRendition().getValue(Rendition.FILL)).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void savedMapLoadsBackEqual() throws Exception {
        MapJ map = new MapJ();
        // Device bounds of 400 by 200 and map bounds of 40 by 20 have the same 2:1 ratio; the
        // asserts expect these exact map bounds back, within 1e-6.
        map.setDeviceBounds(new DoubleRect(0, 0, 400, 200));
        map.setBounds(new DoubleRect(-20, -10, 20, 10));
        map.setDistanceUnits(LinearUnit.kilometer);

        FeatureLayer towns = annotationLayer(map, "towns");
        towns.addFeature(feature(1, "Ashby", new PointGeometryImpl(map.getNumericCoordSys(), new DoublePoint(1, 2)), fill(Color.red)));
        // Brill has no rendition, which tests the null branch of `features` after loading.
        towns.addFeature(feature(2, "Brill", new PointGeometryImpl(map.getNumericCoordSys(), new DoublePoint(-3, 4)), null));
        // Checked after loading through the theme list's single element, whose common rendition
        // must still be blue.
        towns.getThemeList().add(new OverrideTheme(null, null, fill(Color.blue), "blue towns"));
        towns.getLabelProperties().setLabelColumn("Name");
        towns.getLabelProperties().setPriority(7);
        towns.setSelectable(true);
        // The maximum zoom is set in kilometres and read back in kilometres, 500 within 1e-9.
        VisibilityConstraints vc = new VisibilityConstraints();
        vc.setZoomAware(true);
        vc.setMaxZoom(new Distance(500, LinearUnit.kilometer));
        towns.setVisibilityConstraints(vc);

        FeatureLayer roads = annotationLayer(map, "roads");
        // The bounds of this line geometry, which spans its six coordinates, are part of the roads
        // fingerprint that must match after loading.
        roads.addFeature(feature(1, "A1", new VectorGeometryImpl(2, map.getNumericCoordSys(),
                new PointListImpl[] {new PointListImpl(new double[] {0, 0, 5, 5, 9, 5})}), fill(Color.green)));
        // The towns layer never changes auto-labelling, yet the asserts expect it to be on after
        // loading, while roads must come back with labelling off and not selectable.
        roads.setAutoLabel(false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.saveMapDefinition(out);

        MapJ back = new MapJ();
        // The loading map gets the same device bounds as the saved one before the definition is
        // read into it.
        back.setDeviceBounds(new DoubleRect(0, 0, 400, 200));
        back.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));

        DoubleRect b = back.getBounds();
        assertEquals(-20, b.xmin, 1e-6);
        assertEquals(-10, b.ymin, 1e-6);
        assertEquals(20, b.xmax, 1e-6);
        assertEquals(10, b.ymax, 1e-6);
        assertEquals(LinearUnit.kilometer, back.getDistanceUnits());
        assertEquals(map.getNumericCoordSys(), back.getNumericCoordSys());
        assertEquals(2, back.getLayers().size());

        // Index 0 must be towns and index 1 roads, the order in which the layers were added.
        FeatureLayer towns2 = (FeatureLayer) back.getLayers().get(0);
        FeatureLayer roads2 = (FeatureLayer) back.getLayers().get(1);
        assertEquals("towns", towns2.getName());
        assertEquals("roads", roads2.getName());
        // The original layers are searched again here, so both fingerprints come from the same
        // code path.
        assertEquals(features(towns), features(towns2));
        assertEquals(features(roads), features(roads2));
        assertEquals(1, towns2.getThemeList().size());
        assertEquals(Color.blue, ((OverrideTheme) towns2.getThemeList().elementAt(0)).getCommonRendition().getValue(Rendition.FILL));
        assertEquals("Name", towns2.getLabelProperties().getLabelColumn());
        assertEquals(7, towns2.getLabelProperties().getPriority());
        assertTrue(towns2.isSelectable());
        assertTrue(towns2.isAutoLabel());
        assertFalse(roads2.isSelectable());
        assertFalse(roads2.isAutoLabel());
        assertTrue(towns2.getVisibilityConstraints().isZoomAware());
        assertEquals(500, towns2.getVisibilityConstraints().getMaxZoom().getScalarValue(LinearUnit.kilometer), 1e-9);
    }

    @Test
    public void newlinePlaceholderSymbolReadsBack() throws Exception {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FONT_FAMILY, "SansSerif");
        r.setValue(Rendition.SYMBOL_STRING, "\u001f");
        // The rendition goes to an XML string and back, so the symbol string must survive both
        // writing and parsing.
        Rendition back = StyleConverter.createRendition(StyleConverter.createXmlString(r));
        assertEquals("\u001f", back.getValue(Rendition.SYMBOL_STRING));
    }
}
