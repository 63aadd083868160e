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
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) find((Element) it.next(), found);
    }

    @Test
    public void theMapBecomesAnSvgDocument() throws Exception {
        MapJ map = new MapJ();
        TableInfoImpl ti = new TableInfoImpl("t", null, new String[] {"ID"}, new int[] {Attribute.TYPE_INT}, 1, new int[] {0}, false);
        FeatureLayer layer = (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("t"), "t");
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(1)), new VectorGeometryImpl(3, null,
                new PointListImpl[] {new PointListImpl(new double[] {10, 10, 50, 10, 50, 50, 10, 50})}),
                new Attribute[] {new Attribute(1)}, red, null, null));
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        map.setBounds(new DoubleRect(0, 0, 100, 100));

        SvgRenderer2 renderer = new SvgRenderer2();
        map.render(renderer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.toStream(out, false, true);
        Element svg = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
        assertEquals("svg", svg.getName());
        assertEquals("200.0", svg.getAttributeValue("width"));

        StringBuffer found = new StringBuffer();
        find(svg, found);
        assertTrue(found.toString(), found.indexOf("path rgb(255,0,0) M20 180H100V100H20Z;") >= 0);
        assertTrue(found.toString(), found.indexOf("text " + EvalWatermark.getEvalMessage().trim()) >= 0);

        File file = new File(tmp.getRoot(), "map.svg");
        renderer.toFile(file.getPath());
        Element fromFile = XMLUtils.createSAXBuilder(false).build(file).getRootElement();
        XMLOutputter xml = new XMLOutputter();
        assertEquals(xml.outputString(renderer.getDocument().getRootElement()), xml.outputString(fromFile));
    }
}
