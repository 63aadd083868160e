package com.zalberio.dp.mrsid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ecw.ECWTableDescHelper;
import com.zalberio.util.DoublePoint;

/**
 * Describes a MrSID raster the way an ECW raster is described: by its URL, with an optional
 * coordinate system and registration points.
 */
public class MrSIDTableDescHelper extends ECWTableDescHelper {

    public MrSIDTableDescHelper(String url) {
        super(url);
    }

    public MrSIDTableDescHelper(String url, CoordSys coordSys) {
        super(url, coordSys);
    }

    public MrSIDTableDescHelper(String url, CoordSys coordSys, DoublePoint[] mapPoints, DoublePoint[] rasterPoints) {
        super(url, coordSys, mapPoints, rasterPoints);
    }
}
