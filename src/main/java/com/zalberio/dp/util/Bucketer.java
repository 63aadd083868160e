package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;
import com.zalberio.util.AttributeComparator;
import com.zalberio.util.AttributeFactory;
import com.zalberio.util.RoundOff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * Use to compute a distribution for a range of feature's
 * values in a column, according to the equal distribution
 * scheme. <br>
 * The distribution scheme can also be equal ranges, computed according to
 * the standard deviation, or the optimal natural breaks scheme.
 *
 *
 */
public final class Bucketer
{
    /**
     * Specifies a distribution scheme
     * corresponding to dividing the values into ranges of equal width.
     */
    public static final int DISTRIBUTION_TYPE_EQUAL_RANGES = 0;

    /**
     * Specifies a distribution scheme
     * corresponding to dividing the values into ranges containing equal
     * numbers of values.
     * <p>If the underlying ColumnStatistics object does
     * not contain actual column row values, a histogram of the data is
     * used to approximate the distribution.
     */
    public static final int DISTRIBUTION_TYPE_EQUAL_COUNT = 1;

    /**
     * Specifies a distribution scheme
     * corresponding to dividing the values into ranges using the standard
     * deviation from the mean of the data values.
     */
    public static final int DISTRIBUTION_TYPE_STANDARD_DEVIATION = 2;

    /**
     * Specifies a distribution scheme
     * corresponding to computing natural breaks between the split values.
     */
    public static final int DISTRIBUTION_TYPE_NATURAL_BREAK = 3;

    private static final String ILLEGAL_ARG_NUM_RANGES =
            "The number of ranges (numRanges) must be at least 2.";

    private static final String ILLEGAL_ARG_COL_STATS =
            "The ColumnStatistics object (colStats) is not set.";

    private static final String INVALID_ARG_COL_STATS =
            "An instance of ColumnStatisticsWithValues is required to compute natural breaks.";

    private static final String INVALID_DISTRIBUTION_TYPE_FOR_COLUMN =
            "The given distribution type is only valid for numeric column data.";

    /**
     * The histogram's bar count is placed between these two parts.
     */
    private static final String INVALID_NUMBER_OF_RANGES_1 =
            "The granularity of the histogram for this column will not support more than ";
    private static final String INVALID_NUMBER_OF_RANGES_2 =
            " range(s).";

    /**
     * Should not be instantiated. Default protected
     * constructor is provided to enable subclassing.
     *
     */
    protected Bucketer()
    {
    }

    /**
     * Computes the distribution endpoints for the given column
     * using the specified distribution scheme and
     * the specified RoundOff object.
     *
     * <p>See the static constants for additional information.
     *
     * @param nRanges           the number of intervals the distribution will contain
     * @param colStats          statistical information for the column
     * @param distributionType  the distribution scheme to use
     * @param roundOff          provides access to the roundOff attribute to use,
     *                          specify <code>null</code> to compute the
     *                          default roundOff attribute for the column
     * @return a Vector of Attribute, where the i-th Attribute is the upper
     *         endpoint of the i-th interval of the distribution.
     * @throws IllegalArgumentException if the number of ranges to
     *                                  calculate is less than 2, colstats is null or does not contain
     *                                  values and ranges are required, or if the histogram for
     *                                  the column will not support the number of ranges required.
     * @throws Exception and generally propogates exceptions
     *                   thrown during data access operations.
     */
    public static Vector computeDistribution(int nRanges, ColumnStatistics colStats,
                                             int distributionType, RoundOff roundOff)
            throws Exception
    {
        if (nRanges < 2)
        {
            throw new IllegalArgumentException(ILLEGAL_ARG_NUM_RANGES);
        }

        if (colStats == null)
        {
            throw new IllegalArgumentException(ILLEGAL_ARG_COL_STATS);
        }
        // Types above EQUAL_COUNT (standard deviation, natural break and any larger unknown value)
        // need numeric data. Negative unknown types skip this check.
        if (distributionType > Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT
            && !colStats.getMin().isNumeric())
        {
            throw new IllegalArgumentException(INVALID_DISTRIBUTION_TYPE_FOR_COLUMN);
        }
        if (roundOff == null)
        {
            // Default rounding is derived from the width of one range, so the ranges stay distinct.
            roundOff = RoundOff.compute((colStats.getMax().getScalar() - colStats.getMin().getScalar()) / nRanges);
        }
        switch (distributionType)
        {
            case DISTRIBUTION_TYPE_EQUAL_RANGES:
                return computeEqualRangesDistribution(nRanges, colStats, roundOff);
            case DISTRIBUTION_TYPE_EQUAL_COUNT:
                return computeEqualCountDistribution(nRanges, colStats, roundOff);
            case DISTRIBUTION_TYPE_NATURAL_BREAK:
                // Natural breaks start from the equal-count endpoints and refine them against the
                // actual values.
                if (colStats instanceof ValuedColumnStatistics)
                {
                    Vector initialDist = computeEqualCountDistribution(nRanges, colStats, roundOff);
                    ValuedColumnStatistics csv = (ValuedColumnStatistics) colStats;
                    NaturalBreaksCalculator nb = new NaturalBreaksCalculator(initialDist, csv.getValues());
                    return nb.computeNaturalBreakDistribution(roundOff);
                }
                else
                    throw new IllegalArgumentException(INVALID_ARG_COL_STATS);

            case DISTRIBUTION_TYPE_STANDARD_DEVIATION:
                return computeStandardDeviationDistribution(nRanges, colStats, roundOff);
            // Unknown types fall back to equal count.
            default:
                return computeEqualCountDistribution(nRanges, colStats, roundOff);
        }
    }

    /**
     * Computes the distribution endpoints for the given column
     * using the specified distribution scheme and
     * the automatically computed roundOff attribute.
     * <p>
     * See the static constants for additional information.
     *
     * @param nRanges           the number of intervals the distribution will contain
     * @param colStats          statistical information for the column
     * @param distributionType  the distribution scheme to use
     * @return a Vector of Attribute, where the i-th Attribute is the upper
     *         endpoint of the i-th interval of the distribution.
     * @throws IllegalArgumentException if the number of ranges to
     *                                  calculate is less than 2, colstats is null or does not contain
     *                                  values and ranges are required, or if the histogram for
     *                                  the column will not support the number of ranges required.
     * @throws Exception and generally propogates exceptions
     *                   thrown during data access operations.
     */
    public static Vector computeDistribution(int nRanges, ColumnStatistics colStats,
                                             int distributionType)
            throws Exception
    {
        return Bucketer.computeDistribution(nRanges, colStats, distributionType, null);
    }

    /**
     * Computes the distribution endpoints for the given column
     * using the {@link #DISTRIBUTION_TYPE_EQUAL_COUNT} distribution
     * scheme and the automatically computed roundOff attribute.
     *
     * @param nRanges     the number of intervals the distribution will contain
     * @param colStats    statistical information for the column
     * @return a Vector of Attribute, where the i-th Attribute is the upper
     *         endpoint of the i-th interval of the distribution.
     * @throws IllegalArgumentException if the number of ranges to
     *                                  calculate is less than 2, colstats is null or does not contain
     *                                  values and ranges are required, or if the histogram for
     *                                  the column will not support the number of ranges required.
     * @throws Exception and generally propogates exceptions
     *                   thrown during data access operations.
     */
    public static Vector computeDistribution(int nRanges, ColumnStatistics colStats)
            throws Exception
    {
        return Bucketer.computeDistribution(nRanges, colStats, DISTRIBUTION_TYPE_EQUAL_COUNT);
    }

    /**
     * For example, min 0, max 100 and 4 ranges give 25, 50, 75, 100. The last endpoint is always
     * the rounded max, so accumulated rounding never leaves the top value outside.
     */
    private static Vector computeEqualRangesDistribution(int nRanges, ColumnStatistics colStats,
                                                         RoundOff roundOff) throws Exception
    {
        Attribute minA = roundOff.roundDown(colStats.getMin());
        Attribute maxA = roundOff.roundUp(colStats.getMax());

        // the width of each interval
        double interval = (maxA.getScalar() - minA.getScalar()) / nRanges;
        Vector ranges = new Vector();

        double range_max = minA.getScalar() + interval;
        ranges.addElement(roundOff.roundUp(AttributeFactory.getAttribute(range_max, minA.getType()))); //first

        int type = minA.getType();
        for (int ii = 1; ii < nRanges; ii++)
        {
            if (ii == (nRanges - 1))
            {
                ranges.addElement(maxA);
            }
            else
            {
                range_max += interval;
                ranges.addElement(roundOff.roundUp(AttributeFactory.getAttribute(range_max, type)));
            }
        }
        return ranges;
    }


    /**
     * Endpoints give each range the same share of values. The first count % nRanges ranges get one
     * extra, e.g. 10 values in 3 ranges gives 4, 3, 3.
     */
    private static Vector computeEqualCountDistribution(int nRanges, ColumnStatistics colStats,
                                                        RoundOff roundOff) throws Exception
    {
        Attribute minA = roundOff.roundDown(colStats.getMin());
        Attribute maxA = roundOff.roundUp(colStats.getMax());

        // bucket ranges based on count
        int totalFeatures = colStats.getCount();
        int minFeaturesPerRange = totalFeatures / nRanges;
        int extraRangesNeeded = totalFeatures % nRanges;

        Vector ranges = new Vector();
        int featureCount = 0;
        int count2 = 0;
        double range_max = 0;

        int type = minA.getType();

        if (colStats instanceof ValuedColumnStatistics)
        {
            ArrayList values = (ArrayList) ((ValuedColumnStatistics) colStats).getValues();

            // Sorts the statistics' own value list in place.
            Collections.sort(values, new AttributeComparator());
            Attribute theRange = null;

            for (int ii = 0; ii < nRanges; ii++)
            {
                if (ii < extraRangesNeeded)
                {
                    count2 += minFeaturesPerRange + 1;
                }
                else
                {
                    count2 += minFeaturesPerRange;
                }
                //get the next range
                if (ii == (nRanges - 1))
                {
                    ranges.addElement(maxA);
                }
                else
                {

                    if (featureCount < count2)
                    {
                        featureCount = count2;        //the loop below will discard duplicate values for us
                    }
                    // The value at the running cumulative target becomes this range's boundary.
                    Attribute boundary = (Attribute) values.get(featureCount - 1);
                    // date values are not rounded
                    if (type != Attribute.TYPE_DATE)
                    {
                        boundary = roundOff.roundNearest(AttributeFactory.getAttribute(boundary.getScalar(), type));
                    }
                    
                    //skip over all entries that are not greater than the boundary
                    while (featureCount < totalFeatures)
                    {
                        theRange = (Attribute) values.get(featureCount);
                        if (type != Attribute.TYPE_DATE)
                        {
                            theRange = roundOff.roundNearest(AttributeFactory.getAttribute(theRange.getScalar(), type));
                        }
                        // The recorded endpoint is the first value strictly above the boundary.
                        // Values equal to the boundary stay in the current range.
                        if (theRange.compare(boundary) > 0)
                        {
                            featureCount++;
                            break;
                        }
                        featureCount++;
                        // Each value taken beyond the target lowers the running target, so those
                        // values are not counted again toward later ranges.
                        count2--;        //add them back into count base
                    }
                    ranges.addElement(theRange);
                }
            }
        }
        else
        {
            Histogram colStatsH = colStats.getHistogram();
            int der_nBuckets = colStatsH.getNumBars();
            // Each range must consume at least one histogram bar.
            if (nRanges > der_nBuckets)
                throw new IllegalArgumentException(INVALID_NUMBER_OF_RANGES_1 + der_nBuckets + INVALID_NUMBER_OF_RANGES_2);
            int barIdx = 0;
            // set boundary for each range
            for (int rangeIdx = 0; rangeIdx < nRanges; rangeIdx++)
            {
                if (rangeIdx < extraRangesNeeded)
                    count2 += minFeaturesPerRange + 1;
                else
                    count2 += minFeaturesPerRange;
                if (rangeIdx == (nRanges - 1))
                {
                    ranges.addElement(maxA);
                }
                else
                {
                    // Consumes whole bars until the cumulative count reaches the target. The
                    // endpoint is the cutoff of the last bar consumed, so it only approximates the
                    // target.
                    while (featureCount < count2 && barIdx < der_nBuckets)
                    {
                        featureCount += colStatsH.getCount(barIdx);
                        range_max = colStatsH.getCutOff(barIdx);
                        barIdx++;
                    }
                    ranges.addElement(roundOff.roundNearest(AttributeFactory.getAttribute(range_max, type)));
                }
            }
        }
        return ranges;
    }

    private static Vector computeStandardDeviationDistribution(int nRanges, ColumnStatistics colStats,
                                                               RoundOff roundOff)
            throws Exception
    {
        Attribute maxA = roundOff.roundUp(colStats.getMax());
        Attribute minA = roundOff.roundDown(colStats.getMin());

        double range = 0;
        double mean = colStats.getMean();
        double stdDev = colStats.getStandardDeviation();

        // Centres the endpoints on the mean. For 4 ranges, startingPoint is 1, giving mean-sd,
        // mean, mean+sd, then max. For 5 ranges: mean-2sd, mean-sd, mean, mean+sd, max.
        int startingPoint = (nRanges - 1) / 2;

        Vector ranges = new Vector();

        for (int ii = 0; ii < nRanges; ii++)
        {
            //get the next range
            if (ii == (nRanges - 1))
            {
                ranges.addElement(maxA);
            }
            else
            {
                range = mean - ((startingPoint - ii) * stdDev);

                Attribute theRange = roundOff.roundUp(new Attribute(range));
                //values above the max or below the min are clamped
                if (theRange.compare(maxA) > 0)
                {
                    // Clamping can produce repeated endpoints when the deviation is large relative
                    // to the data span.
                    theRange = maxA;
                }
                else if (theRange.compare(minA) < 0)
                {
                    theRange = minA;
                }
                ranges.addElement(theRange);
            }
        }
        return ranges;
    }
}
