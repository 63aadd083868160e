/*
 * Adds a grid's inflection table, which holds the cell values and colours of its colour ramp, to a
 * raster table description; every other argument is passed unchanged to the RasterTableInfo
 * constructor.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

/**
 * The table info of a grid: a raster table with the inflection table that colours it.
 */
public class GridTableInfo extends RasterTableInfo
{
    private InflectionTable inflectionTable;

    public GridTableInfo(String name, DoubleRect bounds, CoordSys coordSys, boolean raster, Dimension rasterDimension,
                         RasterRendition rasterRendition, double mapRegPoints[], double rasterRegPoints[],
                         int numberOfRegPoints, String tabFilename, String rasterUrl,
                         InflectionTable inflectionTable) throws Exception
    {
        super(name, bounds, coordSys, raster, rasterDimension, rasterRendition, mapRegPoints, rasterRegPoints,
              numberOfRegPoints, tabFilename, rasterUrl);
        // Stored as given, null included; the superclass is built first, and its constructor may
        // throw.
        this.inflectionTable = inflectionTable;
    }

    public InflectionTable getInflectionTable()
    {
        return inflectionTable;
    }
}
