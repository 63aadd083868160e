package com.zalberio.dp.nwgrid;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of NW grid layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class NWGridDataProviderHelper extends DataProviderHelper {

    public NWGridDataProviderHelper() {
    }
}
