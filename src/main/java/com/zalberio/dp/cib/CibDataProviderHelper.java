package com.zalberio.dp.cib;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of CIB layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class CibDataProviderHelper extends DataProviderHelper {

    public CibDataProviderHelper() {
    }
}
