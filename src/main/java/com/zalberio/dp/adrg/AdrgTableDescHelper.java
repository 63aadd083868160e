package com.zalberio.dp.adrg;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a ADRG raster by its "file:///..." URL.
 */
public class AdrgTableDescHelper extends RasterTableDescHelper {

    public AdrgTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
