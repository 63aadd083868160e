package com.zalberio.dp;

/**
 * A line (type 2) or region (type 3) made of point lists, read through a cursor that rewind resets.
 */
public interface VectorGeometry extends Geometry
{
    int getPointListCount();

    /** The next point list, or null after the last one. */
    PointList getNextPointList();
}
