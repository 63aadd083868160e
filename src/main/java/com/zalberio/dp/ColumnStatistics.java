/*
 * Reads the min, max, count, mean, standard deviation and histogram of one column; each getter may
 * throw.
 */
package com.zalberio.dp;

/**
 * Statistics of one column.
 */
public interface ColumnStatistics
{
    Attribute getMin() throws Exception;

    Attribute getMax() throws Exception;

    int getCount() throws Exception;

    double getMean() throws Exception;

    double getStandardDeviation() throws Exception;

    Histogram getHistogram() throws Exception;
}
