package com.zalberio.dp.geotiff;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of GeoTIFF layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class GeoTIFFDataProviderHelper extends DataProviderHelper {

    public GeoTIFFDataProviderHelper() {
    }
}
