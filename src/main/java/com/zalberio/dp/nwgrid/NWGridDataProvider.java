package com.zalberio.dp.nwgrid;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a NW grid reader: no reader of the vendor .grc/.grd grid formats is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class NWGridDataProvider extends BlankRasterDataProvider {

    public NWGridDataProvider() {
        super("NW grid");
    }
}
