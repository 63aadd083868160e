package com.zalberio.dp.migrid;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of MI grid layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class MIGridDataProviderHelper extends DataProviderHelper {

    public MIGridDataProviderHelper() {
    }
}
