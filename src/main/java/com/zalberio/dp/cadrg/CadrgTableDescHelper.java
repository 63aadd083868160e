package com.zalberio.dp.cadrg;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a CADRG raster by its "file:///..." URL.
 */
public class CadrgTableDescHelper extends RasterTableDescHelper {

    public CadrgTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
