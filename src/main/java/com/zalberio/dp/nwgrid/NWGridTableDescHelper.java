package com.zalberio.dp.nwgrid;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes an NW grid by its file path (kept as both table name and raster URL).
 */
public class NWGridTableDescHelper extends RasterTableDescHelper {

    public NWGridTableDescHelper(String tableName) {
        super(tableName, tableName, null, null);
    }
}
