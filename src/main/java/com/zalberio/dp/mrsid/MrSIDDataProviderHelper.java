package com.zalberio.dp.mrsid;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of MrSID layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class MrSIDDataProviderHelper extends DataProviderHelper {

    public MrSIDDataProviderHelper() {
    }
}
