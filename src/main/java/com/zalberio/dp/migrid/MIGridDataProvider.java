package com.zalberio.dp.migrid;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a MI grid reader: no reader of the vendor .mig grid format is served.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class MIGridDataProvider extends BlankRasterDataProvider {

    public MIGridDataProvider() {
        super("MI grid");
    }
}
