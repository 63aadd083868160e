package com.zalberio.dp.cib;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a CIB reader: no reader of CIB (RPF frames, VQ compressed) is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class CibDataProvider extends BlankRasterDataProvider {

    public CibDataProvider() {
        super("CIB");
    }
}
