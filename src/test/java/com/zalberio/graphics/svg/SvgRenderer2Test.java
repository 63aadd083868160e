/*
 * Renders a one-feature map through SvgRenderer2 and parses the SVG it writes to a stream, then
 * looks for the feature's path in device coordinates and the EvalWatermark message, and checks
 * that writing to a file gives the same XML as the renderer's document. The helpers walk the
 * parsed JDOM tree recursively to collect paths and texts or to count elements. A second test
 * draws a line with a marker rendition on an SvgRenderer and counts the use elements placed along
 * it.
 */
package com.zalberio.graphics.svg;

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
import com.zalberio.graphics.EvalWatermark;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A map rendered as an SVG document: its feature as a path in view coordinates, and the watermark. */
public class SvgRenderer2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** "path fill d;" for each path and "text content;" for each text under e. */
    private static void find(Element e, StringBuffer found) {
        if (e.getName().equals("path")) found.append("path " + e.getAttributeValue("fill") + " " + e.getAttributeValue("d") + ";");
        if (e.getName().equals("text")) found.append("text " + e.getTextTrim() + ";");
        // Recurses into every child, so paths nested in groups at any depth are found, in document
        // order.
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) find((Element) it.next(), found);
    }

    /** The number of elements named name in the tree under e, e included. */
    private static int count(Element e, String name) {
        int n = e.getName().equals(name) ? 1 : 0;
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) n += count((Element) it.next(), name);
        return n;
    }

    @Test
    public void theMapBecomesAnSvgDocument() throws Exception {
        MapJ map = new MapJ();
        // One integer column ID, which is also the key column at index 0.
        TableInfoImpl ti = new TableInfoImpl("t", null, new String[] {"ID"}, new int[] {Attribute.TYPE_INT}, 1, new int[] {0}, false);
        FeatureLayer layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("t"), "t");
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        // Geometry type 3 with a single ring, the square from (10, 10) to (50, 50), filled red
        // through its own rendition.
        layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(1)), new VectorGeometryImpl(3, null,
                new PointListImpl[] {new PointListImpl(new double[] {10, 10, 50, 10, 50, 50, 10, 50})}),
                new Attribute[] {new Attribute(1)}, red, null, null));
        // Map bounds 100 wide on a device 200 wide scale by 2 with y flipped, so (10, 10) lands on
        // (20, 180) and (50, 50) on (100, 100), which gives the path string checked below.
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        map.setBounds(new DoubleRect(0, 0, 100, 100));

        SvgRenderer2 renderer = new SvgRenderer2();
        map.render(renderer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.toStream(out, false, true);
        Element svg = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
        assertEquals("svg", svg.getName());
        // The width attribute carries the device width, written as a double.
        assertEquals("200.0", svg.getAttributeValue("width"));

        StringBuffer found = new StringBuffer();
        find(svg, found);
        assertTrue(found.toString(), found.indexOf("path rgb(255,0,0) M20 180H100V100H20Z;") >= 0);
        assertTrue(found.toString(), found.indexOf("text " + EvalWatermark.getEvalMessage().trim()) >= 0);

        File file = new File(tmp.getRoot(), "map.svg");
        renderer.toFile(file.getPath());
        Element fromFile = XMLUtils.createSAXBuilder(false).build(file).getRootElement();
        XMLOutputter xml = new XMLOutputter();
        // Both trees are printed by the same outputter, so any difference between the file output
        // and the in-memory document shows up as unequal strings.
        assertEquals(xml.outputString(renderer.getDocument().getRootElement()), xml.outputString(fromFile));
    }

    @Test
    public void lineMarkersAreSpacedByTheirScaledWidth() throws Exception {
        Rendition marker = new RenditionImpl();
        marker.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.SHAPE);
        marker.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(new Rectangle2D.Double(0, 0, 10, 10), null));
        marker.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getScaleInstance(2, 2));
        Rendition line = new RenditionImpl();
        line.setValue(Rendition.STROKE_MARKERARRAY, new Rendition.Marker[] {new Rendition.Marker(marker)});
        // A 200 by 200 SVG canvas; the line rendition is pushed before drawing so the shape is
        // stroked with its marker array.
        SvgRenderer svg = new SvgRenderer(200, 200);
        svg.pushRendition(line);
        svg.drawShape(new Line2D.Double(0, 0, 100, 0));
        // the 10 wide shape is drawn 20 wide, so five fit along 100
        assertEquals(5, count(svg.getDocument().getRootElement(), "use"));
    }
}
