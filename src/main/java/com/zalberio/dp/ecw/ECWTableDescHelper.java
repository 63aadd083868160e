package com.zalberio.dp.ecw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

/**
 * Describes a ECW raster by its URL, with an optional coordinate system and registration
 * points (map points and the matching raster pixel points, kept as flat x,y arrays).
 */
public class ECWTableDescHelper extends RasterTableDescHelper {

    public ECWTableDescHelper(String url) {
        super(null, url, null, null);
    }

    public ECWTableDescHelper(String url, CoordSys coordSys) {
        super(null, url, coordSys, null);
    }

    public ECWTableDescHelper(String url, CoordSys coordSys, DoublePoint[] mapPoints, DoublePoint[] rasterPoints) {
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
