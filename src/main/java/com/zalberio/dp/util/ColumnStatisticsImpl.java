/*
 * Holds a column's minimum, maximum, count, mean, standard deviation and histogram in protected
 * fields, which subclasses such as BruteForceColumnStatistics fill in. Every getter returns its
 * field unchanged. Until they are set, min, max and histogram are null and the numeric fields are
 * zero.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

public class ColumnStatisticsImpl
        implements ColumnStatistics
{
    protected Attribute min;
    protected Attribute max;
    protected int count = 0;
    protected double mean = 0;
    protected double standardDeviation = 0;
    protected Histogram histogram;

    /**
     * empty constructor, call the elements get/set as required
     */
    public ColumnStatisticsImpl()
    {
    }

    /**
     * Copy constructor
     */
    public ColumnStatisticsImpl(ColumnStatistics stats) throws Exception
    {
        set(stats);
    }

    /**
     * Copies the references returned by the other object's getters, histogram included, so both
     * objects share the same Attribute and Histogram instances.
     */
    public void set(ColumnStatistics stats) throws Exception
    {
        min = stats.getMin();
        max = stats.getMax();
        count = stats.getCount();
        mean = stats.getMean();
        standardDeviation = stats.getStandardDeviation();
        histogram = stats.getHistogram();
    }

    public ColumnStatisticsImpl(Attribute min,
                                Attribute max,
                                int count,
                                double mean,
                                double standardDeviation,
                                Histogram histogram)
    {
        this.min = min;
        this.max = max;
        this.count = count;
        this.mean = mean;
        this.standardDeviation = standardDeviation;
        this.histogram = histogram;
    }

    /**
     * Leaves histogram null, so getHistogram returns null for statistics built this way.
     */
    public ColumnStatisticsImpl(Attribute min, Attribute max, int count, double mean, double standardDeviation)
    {
        this.min = min;
        this.max = max;
        this.count = count;
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }

    public Attribute getMin()
    {
        return min;
    }

    public Attribute getMax()
    {
        return max;
    }

    public int getCount()
    {
        return count;
    }

    public double getMean()
    {
        return mean;
    }

    public double getStandardDeviation()
    {
        return standardDeviation;
    }

    public Histogram getHistogram()
    {
        return histogram;
    }
}
