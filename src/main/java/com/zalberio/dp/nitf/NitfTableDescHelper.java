package com.zalberio.dp.nitf;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a NITF raster by its "file:///..." URL.
 */
public class NitfTableDescHelper extends RasterTableDescHelper {

    public NitfTableDescHelper(String fileUrl) {
        super(null, fileUrl, null, null);
    }
}
