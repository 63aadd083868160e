package com.zalberio.dp.mrsid;

import com.zalberio.dp.jai.BlankRasterDataProvider;

/**
 * STAND-IN for a MrSID reader: MrSID decoding needs a proprietary native SDK that cannot be had here.
 * It reads no file; it reports the registered extent and draws a blank, transparent raster
 * (see BlankRasterDataProvider). It loads nothing native.
 */
public class MrSIDDataProvider extends BlankRasterDataProvider {

    public MrSIDDataProvider() {
        super("MrSID");
    }
}
