package com.zalberio.dp.nitf;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of NITF layers. It carries nothing: the raster is named by the table
 * description helper. Its class name selects the layer XML handler.
 */
public class NitfDataProviderHelper extends DataProviderHelper {

    public NitfDataProviderHelper() {
    }
}
