/*
 * Tests the search methods of a layer whose features the test adds itself. places builds an
 * annotation layer in the map's numeric coordinate system and gives each row a key equal to its
 * position plus one. square builds polygon geometries. found drains a FeatureSet into a sorted
 * "name/size" string and asserts that each feature carries only the two requested columns. The
 * first test places four features so that each search kind includes some and excludes others. The
 * second test fixes a pixel scale on the map and checks that point searches miss gaps between
 * polygons and a ring's hole.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/** The searches of a layer that the caller filled with its own features. */
public class LayerSearchTest {

    /**
     * The column list given to every search; found reads column 0 as the name and column 1 as the
     * size, so the order Name then Size matters.
     */
    private static final Vector NAME_AND_SIZE = new Vector(Arrays.asList(new String[] {"Name", "Size"}));

    /**
     * A closed four-corner polygon from (x, y) to (x + side, y + side); for example square(10, 10,
     * 4) covers 10..14 on both axes.
     */
    private static Geometry square(double x, double y, double side) {
        return new VectorGeometryImpl(3, null, new PointListImpl[] {new PointListImpl(
                new double[] {x, y, x + side, y, x + side, y + side, x, y + side})});
    }

    /** The sorted "name/size" of each feature, checking that it holds just the two columns asked for. */
    private static String found(FeatureSet fs) throws Exception {
        // A TreeSet sorts the entries, so the expected strings do not depend on the order a search
        // returns its features in.
        TreeSet s = new TreeSet();
        // getNextFeature returns null once the set is exhausted, which ends the loop.
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
            assertEquals(2, f.getAttributeCount());
            // The size is cast to int so that it prints as "5" rather than "5.0".
            s.add(f.getAttribute(0).getString() + "/" + (int) f.getAttribute(1).getDouble());
        }
        return s.toString();
    }

    /** A layer of the map holding a feature (ID i + 1) of each row {name, size, geometry}. */
    private static Layer places(MapJ map, Object[][] rows) throws Exception {
        // Three columns, ID, Name and Size, with column 0 (ID) as the primary key.
        TableInfoImpl ti = new TableInfoImpl("places", map.getNumericCoordSys(), new String[] {"ID", "Name", "Size"},
                new int[] {Attribute.TYPE_INT, Attribute.TYPE_STRING, Attribute.TYPE_INT}, 3, new int[] {0}, false);
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("places"), "places");
        // Row i gets key and ID i + 1, so the first row is key 1; searchByPrimaryKey in the first
        // test relies on this numbering.
        for (int i = 0; i < rows.length; i++) {
            layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute(i + 1)), (Geometry) rows[i][2],
                    new Attribute[] {new Attribute(i + 1), new Attribute((String) rows[i][0]),
                                     new Attribute(((Integer) rows[i][1]).intValue())}, null, null, null));
        }
        return layer;
    }

    @Test
    public void searchesReturnExactlyTheMatchingFeaturesWithTheColumnsAskedFor() throws Exception {
        // Ash is a point at (1, 1), Birch covers 10..14, Cedar is a point at (4, 11) and Dogwood
        // covers 30..32, so each search below separates them by position.
        Layer layer = places(new MapJ(), new Object[][] {{"Ash", 5, new PointGeometryImpl(null, new DoublePoint(1, 1))},
                                                         {"Birch", 7, square(10, 10, 4)},
                                                         {"Cedar", 5, new PointGeometryImpl(null, new DoublePoint(4, 11))},
                                                         {"Dogwood", 9, square(30, 30, 2)}});
        assertEquals("[Ash/5, Birch/7, Cedar/5, Dogwood/9]", found(layer.searchAll(NAME_AND_SIZE, null)));
        // (13, 12) lies inside Birch's square and nowhere near the other three features.
        assertEquals("[Birch/7]", found(layer.searchAtPoint(NAME_AND_SIZE, new DoublePoint(13, 12), null)));
        // The rectangle 0..12 holds Ash and Cedar and only partly overlaps Birch (10..14), so a
        // partial overlap is enough for a match; Dogwood lies wholly outside.
        assertEquals("[Ash/5, Birch/7, Cedar/5]",
                found(layer.searchWithinRectangle(NAME_AND_SIZE, new DoubleRect(0, 0, 12, 12), null)));
        // The region 0..3 contains only Ash at (1, 1).
        assertEquals("[Ash/5]", found(layer.searchWithinRegion(NAME_AND_SIZE, square(0, 0, 3), null)));
        // Cedar lies 7 units from (11, 11) and Ash about 14.1 units, so the 800 km radius takes
        // Cedar but not Ash; Birch contains the centre.
        assertEquals("[Birch/7, Cedar/5]", found(layer.searchWithinRadius(NAME_AND_SIZE, new DoublePoint(11, 11),
                800, LinearUnit.kilometer, null)));
        // Both size-5 features match.
        assertEquals("[Ash/5, Cedar/5]", found(layer.searchByAttribute(NAME_AND_SIZE, "Size", new Attribute(5), null)));
        // Column names pair by position with the tuple's values and the operators, giving Size = 5
        // and Name = Cedar.
        assertEquals("[Cedar/5]", found(layer.searchByAttributes(NAME_AND_SIZE, Arrays.asList(new String[] {"Size", "Name"}),
                Arrays.asList(new Object[] {new AttTuple(new Attribute[] {new Attribute(5), new Attribute("Cedar")})}),
                Arrays.asList(new Object[] {AttOperator.eq, AttOperator.eq}), null)));
        // Keys 4 and 2 are Dogwood and Birch; the keys are given in reverse order, but found sorts
        // the output.
        assertEquals("[Birch/7, Dogwood/9]", found(layer.searchByPrimaryKey(NAME_AND_SIZE,
                new PrimaryKey[] {new PrimaryKey(new Attribute(4)), new PrimaryKey(new Attribute(2))}, null)));
    }

    @Test
    public void searchAtPointOnALongLatMapTakesAFewPixelsAroundThePoint() throws Exception {
        MapJ map = new MapJ();
        map.setDeviceBounds(new DoubleRect(0, 0, 400, 400));
        map.setBounds(new DoubleRect(0, 0, 40, 40));  // a tenth of a degree a pixel
        Geometry ring = new VectorGeometryImpl(3, null, new PointListImpl[] {
                new PointListImpl(new double[] {20, 20, 30, 20, 30, 30, 20, 30}),
                new PointListImpl(new double[] {22, 22, 28, 22, 28, 28, 22, 28})});
        // West spans 10..14 and East 15..19, leaving a 1-unit (10-pixel) gap; the ring's hole
        // spans 22..28.
        Layer layer = places(map, new Object[][] {{"West", 1, square(10, 10, 4)}, {"East", 2, square(15, 10, 4)}, {"Ring", 3, ring}});
        // 14.5 is 0.5 units, or 5 pixels, from both squares, and the search still finds nothing,
        // so its tolerance is under 5 pixels.
        assertEquals("[]", found(layer.searchAtPoint(NAME_AND_SIZE, new DoublePoint(14.5, 12), null)));
        // (25, 25) is in the hole, 3 units from the inner edge.
        assertEquals("[]", found(layer.searchAtPoint(NAME_AND_SIZE, new DoublePoint(25, 25), null)));
        assertEquals("[West/1]", found(layer.searchAtPoint(NAME_AND_SIZE, new DoublePoint(12, 12), null)));
        // (21, 25) lies in the band between the outer edge at 20 and the inner edge at 22.
        assertEquals("[Ring/3]", found(layer.searchAtPoint(NAME_AND_SIZE, new DoublePoint(21, 25), null)));
    }
}
