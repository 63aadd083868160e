package com.zalberio.dp.adrg;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of ADRG layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class AdrgDataProviderHelper extends DataProviderHelper {

    public AdrgDataProviderHelper() {
    }
}
