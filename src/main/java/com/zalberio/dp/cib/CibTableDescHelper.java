package com.zalberio.dp.cib;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a CIB raster by its "file:///..." URL.
 */
public class CibTableDescHelper extends RasterTableDescHelper {

    public CibTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
