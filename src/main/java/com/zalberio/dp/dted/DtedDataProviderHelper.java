package com.zalberio.dp.dted;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of DTED layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class DtedDataProviderHelper extends DataProviderHelper {

    public DtedDataProviderHelper() {
    }
}
