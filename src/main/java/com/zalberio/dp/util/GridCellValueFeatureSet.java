package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

/**
 * The value of a grid cell at a query point: one feature holding the values, with a point
 * geometry at xy when xy is given.
 */
public class GridCellValueFeatureSet implements FeatureSet
{
    private RasterTableInfo tableInfo;
    private FeatureImpl feature;
    private boolean read = false;

    public GridCellValueFeatureSet(RasterTableInfo tableInfo, CoordSys coordSys, Attribute[] values, double[] xy)
    {
        this.tableInfo = tableInfo;
        feature = new FeatureImpl(null, xy == null ? null : new PointGeometryImpl(coordSys, new DoublePoint(xy[0], xy[1])),
                                  values, null, null, null);
    }

    public Feature getNextFeature()
    {
        if (read)
            return null;
        read = true;
        return feature;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    public Rendition getRendition()
    {
        return null;
    }

    public void dispose()
    {
    }

    public boolean isRewindable()
    {
        return true;
    }

    public void rewind()
    {
        read = false;
    }
}
