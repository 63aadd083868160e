package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.util.DoublePoint;

/**
 * The value of a grid cell at a query point: one feature holding the values, with a point
 * geometry at xy when xy is given.
 */
public class GridCellValueFeatureSet extends RasterFeatureSet
{
    public GridCellValueFeatureSet(RasterTableInfo tableInfo, CoordSys coordSys, Attribute[] values, double[] xy)
    {
        super(tableInfo, null, new FeatureImpl(null, xy == null ? null : new PointGeometryImpl(coordSys, new DoublePoint(xy[0], xy[1])),
                                               values, null, null, null));
    }
}
