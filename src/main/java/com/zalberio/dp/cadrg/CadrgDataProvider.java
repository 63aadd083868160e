package com.zalberio.dp.cadrg;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a CADRG reader: no reader of CADRG (RPF frames, VQ compressed) is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class CadrgDataProvider extends BlankRasterDataProvider {

    public CadrgDataProvider() {
        super("CADRG");
    }
}
