package com.zalberio.dp.ecw;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of ECW layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class ECWDataProviderHelper extends DataProviderHelper {

    public ECWDataProviderHelper() {
    }
}
