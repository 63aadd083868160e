package com.zalberio.dp;

/**
 * One ring or polyline part of a vector geometry: x,y pairs read through a cursor.
 */
public interface PointList
{
    int getPointCount();

    /**
     * Copies up to nPoints x,y pairs from the cursor into dst from offset on, moving the cursor.
     * Returns the number of points copied.
     */
    int getNextPoints(double[] dst, int offset, int nPoints);

    void rewind();
}
