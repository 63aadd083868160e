package com.zalberio.dp.adrg;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a ADRG reader: no reader of ADRG (ISO 8211 .gen and .img tiles) is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class AdrgDataProvider extends BlankRasterDataProvider {

    public AdrgDataProvider() {
        super("ADRG");
    }
}
