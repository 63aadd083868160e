package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.util.RoundOff;

import org.junit.Test;

public class ColumnStatisticsTest
{
    /** Statistics of the integer column "Pop" of a table holding the values. */
    private static ColumnStatistics stats(int[] values) throws Exception
    {
        AnnotationDataProvider dp = new AnnotationDataProvider();
        dp.createTable(new TableInfoImpl("t", null, new String[] {"Pop", "ID"}, new int[] {4, 4}, 2, new int[] {1}, false));
        AnnotationTableDescHelper th = new AnnotationTableDescHelper("t");
        for (int i = 0; i < values.length; i++) {
            Attribute id = new Attribute(i);
            dp.addFeature(th, new FeatureImpl(new PrimaryKey(id), null, new Attribute[] {new Attribute(values[i]), id},
                                              null, null, null));
        }
        return dp.queryForColumnStatistics(th, "Pop", null);
    }

    @Test
    public void statisticsAndHistogramOfAColumn() throws Exception
    {
        ColumnStatistics cs = stats(new int[] {52, 1, 21, 3, 50, 2, 20, 51, 22});
        assertEquals(new Attribute(1), cs.getMin());
        assertEquals(new Attribute(52), cs.getMax());
        assertEquals(9, cs.getCount());
        assertEquals(24.6667, cs.getMean(), 1e-4);
        assertEquals(21.4126, cs.getStandardDeviation(), 1e-4);

        // an integer range of 51 gives 51 bars of width 1; the last bar ends at the max
        Histogram h = cs.getHistogram();
        assertEquals(51, h.getNumBars());
        assertEquals(2, h.getCount(0));
        assertEquals(1, h.getCount(1));
        assertEquals(1, h.getCount(50));
        assertEquals(52.0, h.getCutOff(50), 0);
    }

    @Test
    public void bucketerRanges() throws Exception
    {
        ColumnStatistics cs = stats(new int[] {1, 2, 3, 20, 21, 22, 50, 51, 52});
        RoundOff none = RoundOff.compute(0);
        assertEquals("[18, 35, 52]", Bucketer.computeDistribution(3, cs, Bucketer.DISTRIBUTION_TYPE_EQUAL_RANGES, none).toString());
        // equal count: each endpoint is the first value above the range's share of values
        assertEquals("[20, 50, 52]", Bucketer.computeDistribution(3, cs, Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT, none).toString());
        // the default rounding keeps the three ranges of 1..12 apart
        ColumnStatistics twelve = stats(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        assertEquals("[5, 8, 12]", Bucketer.computeDistribution(3, twelve, Bucketer.DISTRIBUTION_TYPE_EQUAL_RANGES).toString());
        assertEquals("[5, 9, 12]", Bucketer.computeDistribution(3, twelve).toString());
    }

    @Test
    public void naturalBreaksFollowTheClusters() throws Exception
    {
        // equal count puts 11 with the low values; natural breaks moves the edge down to 10
        ColumnStatistics cs = stats(new int[] {1, 2, 3, 10, 11, 12, 13, 14, 15});
        RoundOff none = RoundOff.compute(0);
        assertEquals("[12, 15]", Bucketer.computeDistribution(2, cs, Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT, none).toString());
        assertEquals("[10, 15]", Bucketer.computeDistribution(2, cs, Bucketer.DISTRIBUTION_TYPE_NATURAL_BREAK, none).toString());
    }

    @Test
    public void naturalBreaksMoveRepeatedEdgeValuesTogether() throws Exception
    {
        RoundOff none = RoundOff.compute(0);
        // both 10s leave the high bin together, so the break falls in the gap above them
        ColumnStatistics cs = stats(new int[] {0, 3, 4, 5, 7, 10, 10, 21, 25, 26});
        assertEquals("[21, 26]", Bucketer.computeDistribution(2, cs, Bucketer.DISTRIBUTION_TYPE_NATURAL_BREAK, none).toString());
        // every value past the last threshold counts in the high bin, the repeated maximum too
        ColumnStatistics repeatedMax = stats(new int[] {0, 2, 4, 5, 5, 6, 8, 11, 12, 13, 22, 24, 26, 26});
        assertEquals("[22, 26]", Bucketer.computeDistribution(2, repeatedMax, Bucketer.DISTRIBUTION_TYPE_NATURAL_BREAK, none).toString());
    }
}
