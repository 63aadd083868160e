package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

/**
 * Helpers for raster coordinate systems.
 */
public class RasterUtil {
    private RasterUtil() {
    }

    /**
     * Toggles a raster coordsys between its pixel space (a coordsys whose affine maps map
     * coordinates to raster pixels) and its map space: the map-space counterpart behaves as the
     * reference system without the affine and remembers the pixel space, so toggling it again
     * gives the pixel space back.
     */
    public static CoordSys toggleCoordSys(CoordSys cs) {
        if (cs instanceof MapSpace) {
            return ((MapSpace) cs).pixelSpace;
        }
        return new MapSpace(cs);
    }

    /** The map space of a raster, holding its pixel space. */
    private static class MapSpace extends CoordSys {
        private final CoordSys pixelSpace;

        MapSpace(CoordSys pixelSpace) {
            super(pixelSpace.getReferenceSystem(), null, pixelSpace.getCode(), pixelSpace.getCodeSpace());
            this.pixelSpace = pixelSpace;
        }
    }
}
