package com.zalberio.dp.cadrg;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of CADRG layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class CadrgDataProviderHelper extends DataProviderHelper {

    public CadrgDataProviderHelper() {
    }
}
