package com.zalberio.dp.nitf;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a NITF reader: no reader of NITF is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class NitfDataProvider extends BlankRasterDataProvider {

    public NitfDataProvider() {
        super("NITF");
    }
}
