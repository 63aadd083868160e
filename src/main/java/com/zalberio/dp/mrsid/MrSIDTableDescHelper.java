package com.zalberio.dp.mrsid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

/**
 * Describes a MrSID raster by its URL, with an optional coordinate system and registration
 * points (map points and the matching raster pixel points, kept as flat x,y arrays).
 */
public class MrSIDTableDescHelper extends RasterTableDescHelper {

    public MrSIDTableDescHelper(String url) {
        super(null, url, null, null);
    }

    public MrSIDTableDescHelper(String url, CoordSys coordSys) {
        super(null, url, coordSys, null);
    }

    public MrSIDTableDescHelper(String url, CoordSys coordSys, DoublePoint[] mapPoints, DoublePoint[] rasterPoints) {
        super(null, url, coordSys, null, flatten(mapPoints), flatten(rasterPoints),
              Math.min(mapPoints.length, rasterPoints.length), false);
    }

    private static double[] flatten(DoublePoint[] pts) {
        double[] xy = new double[pts.length * 2];
        for (int i = 0; i < pts.length; i++) {
            xy[2 * i] = pts[i].x;
            xy[2 * i + 1] = pts[i].y;
        }
        return xy;
    }
}
