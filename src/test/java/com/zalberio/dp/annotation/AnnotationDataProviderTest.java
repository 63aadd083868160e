/*
 * Tests the in-memory annotation provider. After three features are added to a table, each query
 * kind must return exactly the expected features, and an unknown table gives null. A table with no
 * inserts stays empty under queries, updates and deletes.
 */
package com.zalberio.dp.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class AnnotationDataProviderTest
{
    private static final String[] NAME = {"Name"};

    /**
     * Builds a feature keyed by id whose attributes are, in order, the name, the value and the id
     * again, so attribute 0 is the name.
     */
    private static Feature feature(int id, String name, int value, Geometry g)
    {
        PrimaryKey key = new PrimaryKey(new Attribute(id));
        return new FeatureImpl(key, g, new Attribute[] {new Attribute(name), new Attribute(value), new Attribute(id)},
                               null, null, null);
    }

    private static VectorGeometryImpl vector(int type, double[] xy)
    {
        // One point list holding the flat x, y pairs given.
        return new VectorGeometryImpl(type, null, new PointListImpl[] {new PointListImpl(xy)});
    }

    /** The sorted names of the features of the set. */
    private static String names(FeatureSet fs) throws Exception
    {
        // A TreeSet sorts the names and drops duplicates, so results compare as strings such as
        // "[L, P]" whatever order the set returns them in.
        TreeSet s = new TreeSet();
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
            s.add(f.getAttribute(0).getString());
        return s.toString();
    }

    @Test
    public void queriesReturnExactlyTheMatchingFeatures() throws Exception
    {
        AnnotationDataProvider dp = new AnnotationDataProvider();
        dp.createTable(new TableInfoImpl("notes", null, new String[] {"Name", "Value", "ID"}, new int[] {7, 4, 4}, 3,
                                         new int[] {2}, false));
        AnnotationTableDescHelper th = new AnnotationTableDescHelper("notes");
        dp.addFeature(th, feature(1, "P", 1, new PointGeometryImpl(null, new DoublePoint(1, 1))));
        dp.addFeature(th, feature(2, "L", 2, vector(2, new double[] {5, 5, 9, 5})));
        dp.addFeature(th, feature(3, "R", 3, vector(3, new double[] {10, 10, 14, 10, 14, 14, 10, 14})));
        assertEquals(3, dp.size(th));

        // The rectangle 0..6 holds P at (1, 1) and reaches the segment from (5, 5) to (9, 5); R
        // spans 10..14 and stays outside.
        assertEquals("[L, P]", names(dp.queryInRect(th, NAME, null, new DoubleRect(0, 0, 6, 6), null)));
        // The center (12, 12) lies inside R's square; the nearest point of L, (9, 5), is about 7.6
        // away, beyond the radius of 3.
        assertEquals("[R]", names(dp.queryInRadius(th, NAME, null, new DoublePoint(12, 12), 3, LinearUnit.meter, null)));
        VectorGeometryImpl square = vector(3, new double[] {0, 0, 2, 0, 2, 2, 0, 2});
        // The square 0..2 contains only P at (1, 1).
        assertEquals("[P]", names(dp.queryInRegion(th, NAME, null, square, null)));
        assertEquals("[L]", names(dp.queryByAttribute(th, NAME, null, new Attribute("L"), "Name", null)));

        List tuples = new ArrayList();
        tuples.add(new AttTuple(new Attribute[] {new Attribute("R"), new Attribute(3)}));
        tuples.add(new AttTuple(new Attribute[] {new Attribute("P"), new Attribute(99)}));
        // A tuple matches when Name and Value both equal its values: (R, 3) matches R, while (P,
        // 99) misses because P has value 1.
        FeatureSet byTuples = dp.queryByAttributes(th, null, Arrays.asList(NAME), Arrays.asList(new String[] {"Name", "Value"}),
                                                   Arrays.asList(new Object[] {AttOperator.eq, AttOperator.eq}), tuples, null);
        assertEquals("[R]", names(byTuples));

        PrimaryKey[] keys = {new PrimaryKey(new Attribute(3)), new PrimaryKey(new Attribute(1))};
        // Keys 3 and 1 select R and P; the sorted result hides the order of the key array.
        assertEquals("[P, R]", names(dp.queryByPrimaryKey(th, NAME, null, keys, null)));

        assertEquals("[]", names(dp.queryInRect(th, NAME, null, new DoubleRect(100, 100, 110, 110), null)));
        // A second table exists, so the null for "others" comes from the unknown name, not from an
        // empty provider.
        dp.createTable(new TableInfoImpl("more", null, NAME, new int[] {7}, 1, null, false));
        assertNull(dp.queryAll(new AnnotationTableDescHelper("others"), NAME, null, null));
    }

    @Test
    public void tableWithoutInsertsIsEmptyToQueriesAndEdits() throws Exception
    {
        AnnotationDataProvider dp = new AnnotationDataProvider();
        dp.createTable(new TableInfoImpl("notes", null, new String[] {"Name", "Value", "ID"}, new int[] {7, 4, 4}, 3,
                                         new int[] {2}, false));
        AnnotationTableDescHelper th = new AnnotationTableDescHelper("notes");
        List tuples = new ArrayList();
        tuples.add(new AttTuple(new Attribute[] {new Attribute("P")}));
        // With no rows, even a well-formed tuple query returns an empty set rather than null.
        assertEquals("[]", names(dp.queryByAttributes(th, null, Arrays.asList(NAME), Arrays.asList(NAME),
                                                      Arrays.asList(new Object[] {AttOperator.eq}), tuples, null)));
        // Updating a feature that is not there yields null, and deleting an absent key does not
        // throw.
        assertNull(dp.updateFeature(th, null, feature(1, "P", 1, null)));
        dp.deleteFeature(th, new PrimaryKey(new Attribute(1)));
        assertEquals(0, dp.size(th));
    }
}
