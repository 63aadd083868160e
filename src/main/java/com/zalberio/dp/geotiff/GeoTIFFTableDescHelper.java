package com.zalberio.dp.geotiff;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a GeoTIFF raster by its "file:///..." URL.
 */
public class GeoTIFFTableDescHelper extends RasterTableDescHelper {

    public GeoTIFFTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
