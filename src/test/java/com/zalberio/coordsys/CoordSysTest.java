/*
 * Covers mapping a map extent onto pixels and back, planar distance in several units, spreading
 * two points a set distance apart, and projecting a point through a PRJ-defined system and back.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.*;

import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

/** The rules that the view math rests on: device fit, distances, projections. */
public class CoordSysTest {

    @Test
    public void deviceSystemMapsExtentCornersOntoThePixelRectangleAndBack() {
        DoubleRect extent = new DoubleRect(-20, 10, 20, 40);
        DoubleRect pixels = new DoubleRect(0, 0, 400, 300);
        // The extent is 40 by 30 degrees and the pixel rectangle 400 by 300, so the scale is 10
        // pixels per degree on each axis.
        CoordSys device = new CoordSys(CoordSys.longLatWGS84, extent, pixels);
        CoordTransform toDevice = new CoordTransform(CoordSys.longLatWGS84, device);
        DoublePoint upperLeft = new DoublePoint(-20, 40);
        // The upper-left map corner (-20, 40), at the largest y, lands on pixel (0, 0), so device
        // y grows downward.
        toDevice.forward(upperLeft);
        assertEquals(0, upperLeft.x, 1e-9);
        assertEquals(0, upperLeft.y, 1e-9);
        DoubleRect r = new DoubleRect(extent);
        toDevice.forward(r);
        assertEquals(pixels, r);
        toDevice.inverse(r);
        assertEquals(extent.xmin, r.xmin, 1e-9);
        assertEquals(extent.ymax, r.ymax, 1e-9);
    }

    @Test
    public void distanceInMetersAndInMiles() throws Exception {
        CoordSys utm = CoordSys.createFromPRJ("\"UTM Zone 32 (WGS 84)\", 8, 104, 7, 9, 0, 0.9996, 500000, 0");
        // The offsets 3000 and 4000 make a 3-4-5 triangle, so the distance is 5000 m, or about
        // 3.107 miles at 1609.344 m per mile.
        assertEquals(5000, utm.cartesianDistance(500000, 0, 503000, 4000, LinearUnit.meter), 1e-9);
        assertEquals(5000 / 1609.344, utm.cartesianDistance(500000, 0, 503000, 4000, LinearUnit.mile), 1e-12);
    }

    @Test
    public void adjustPointsUsingDistanceInvertsCartesianDistance() {
        CoordSys device = new CoordSys(CoordSys.longLatWGS84, new DoubleRect(0, 40, 10, 50), new DoubleRect(0, 0, 640, 480));
        DoublePoint lo = new DoublePoint(320, 240);
        DoublePoint hi = new DoublePoint(lo);
        // Both points start at the center pixel; afterwards they lie on one row, sit evenly on
        // either side of x = 320 and are 250 km apart.
        device.adjustPointsUsingDistance(lo, hi, 250, LinearUnit.kilometer, true, true);
        assertEquals(lo.y, hi.y, 1e-9);
        assertEquals(320, (lo.x + hi.x) / 2, 1e-9);
        assertEquals(250, device.cartesianDistance(lo, hi, LinearUnit.kilometer), 1e-9);
    }

    @Test
    public void projectedPointThroughProj4jAndBack() throws Exception {
        CoordSys utm = CoordSys.createFromPRJ("8, 104, 7, 9, 0, 0.9996, 500000, 0");
        CoordTransform t = new CoordTransform(CoordSys.longLatWGS84, utm);
        DoublePoint p = new DoublePoint(9, 48);
        t.forward(p);
        assertEquals(500000, p.x, 1e-6);
        assertEquals(5316300, p.y, 5); // meridian arc to 48N on WGS 84 times 0.9996
        // The inverse must return the original longitude and latitude to within 1e-9 degrees.
        t.inverse(p);
        assertEquals(9, p.x, 1e-9);
        assertEquals(48, p.y, 1e-9);
    }
}
