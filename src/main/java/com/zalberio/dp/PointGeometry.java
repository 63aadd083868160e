package com.zalberio.dp;

import com.zalberio.util.DoublePoint;

/**
 * A point geometry (type 1).
 */
public interface PointGeometry extends Geometry
{
    /** Fills buf with the point and returns it; returns a new point when buf is null. */
    DoublePoint getPoint(DoublePoint buf);
}
