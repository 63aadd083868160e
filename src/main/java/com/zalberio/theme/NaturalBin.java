package com.zalberio.theme;

import com.zalberio.dp.Attribute;

/**
 * A bin used while computing natural breaks: its bounds and the running statistics of the values
 * that fall in it.
 */
public class NaturalBin {

    private Attribute lowerBound;
    private Attribute upperBound;
    private double sum;
    private double sumSquares;
    private double numRecs;

    public NaturalBin(Attribute lowerBound, Attribute upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Bounds are shared (attributes are replaced, never changed); the statistics are copied.
     */
    public NaturalBin(NaturalBin toCopy) {
        lowerBound = toCopy.lowerBound;
        upperBound = toCopy.upperBound;
        sum = toCopy.sum;
        sumSquares = toCopy.sumSquares;
        numRecs = toCopy.numRecs;
    }

    public Attribute getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(Attribute lowerBound) {
        this.lowerBound = lowerBound;
    }

    public Attribute getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(Attribute upperBound) {
        this.upperBound = upperBound;
    }

    public void addToSum(double value) {
        sum += value;
    }

    public void addToSumSquares(double value) {
        sumSquares += value;
    }

    public void addToNumRecs(double count) {
        numRecs += count;
    }

    public double getNumRecs() {
        return numRecs;
    }

    public void setNumRecs(double numRecs) {
        this.numRecs = numRecs;
    }

    /**
     * @return the population standard deviation of the values added, 0 when there are none
     */
    public double getStdDev() {
        if (numRecs <= 0) return 0;
        double mean = sum / numRecs;
        double variance = sumSquares / numRecs - mean * mean;
        return (variance > 0) ? Math.sqrt(variance) : 0;
    }
}
