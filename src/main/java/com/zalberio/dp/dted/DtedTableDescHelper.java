package com.zalberio.dp.dted;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a DTED raster by its "file:///..." URL.
 */
public class DtedTableDescHelper extends RasterTableDescHelper {

    public DtedTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
