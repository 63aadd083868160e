package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * The geometry of a feature. getType gives 1 point, 2 line, 3 region, 4 text.
 */
public interface Geometry
{
    int getType();

    CoordSys getCoordSys();

    DoubleRect getBounds();

    /** Resets the point-list cursor. */
    void rewind();

    /** The stored label point (filled into buf when given), or null when there is none. */
    DoublePoint getLabelPoint(DoublePoint buf);
}
