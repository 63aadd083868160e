package com.zalberio.dp.ecw;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a ECW reader: ECW decoding needs a proprietary native SDK that cannot be had here.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class ECWDataProvider extends BlankRasterDataProvider {

    public ECWDataProvider() {
        super("ECW");
    }
}
