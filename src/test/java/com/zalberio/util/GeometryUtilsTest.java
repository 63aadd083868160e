/*
 * Checks GeometryUtils measurements on simple shapes. In a non-earth metre system it checks the
 * planar area, perimeter and length of a 10 m square and the area and bounds of its rounded
 * buffer. In longitude and latitude it checks spherical areas for a circle, a square with a hole
 * and an island, and two separate squares, and it checks PolygonShape and PolygonRing on closed
 * rings.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import org.junit.Test;

public class GeometryUtilsTest
{
    /**
     * The corners of a 10 x 10 square as x, y pairs, without repeating the first point.
     */
    private static final double[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 10};

    private static VectorGeometry geometry(int type, CoordSys cs, double[] xy)
    {
        // Each geometry gets its own copy of the array, so the shared constant keeps its values
        // whatever the point list does with it.
        return new VectorGeometryImpl(type, cs, new PointListImpl[] {new PointListImpl(xy.clone())});
    }

    @Test
    public void areaLengthAndBufferOfASquare() throws Exception
    {
        CoordSys cs = CoordSys.createFromPRJ("CoordSys NonEarth Units \"m\"");
        VectorGeometry region = geometry(3, cs, SQUARE);
        assertEquals(100, GeometryUtils.area(region, LinearUnit.meter), 1e-9);
        assertEquals(40, GeometryUtils.perimeter(region, LinearUnit.meter), 1e-9);
        // the outline as an open polyline lacks the closing edge
        assertEquals(30, GeometryUtils.length(geometry(2, cs, SQUARE), LinearUnit.meter), 1e-9);

        // a 1 m buffer adds four 10 x 1 strips and four rounded quarter-circle corners
        VectorGeometry buffer = GeometryUtils.buffer(region, new Distance(1, LinearUnit.meter), 24);
        // 100 for the square, 4 x 10 for the strips and π for the four quarter circles of radius 1
        // give 140 + π, about 143.14.
        assertEquals(140 + Math.PI, GeometryUtils.area(buffer, LinearUnit.meter), 0.01);
        assertEquals(new DoubleRect(-1, -1, 11, 11), buffer.getBounds());
    }

    @Test
    public void earthCircleAndRegionWithAHole() throws Exception
    {
        CoordSys ll = CoordSys.longLatWGS84;
        VectorGeometry circle = GeometryUtils.createCircularRegion(new DoublePoint(10, 45), ll, 100, LinearUnit.kilometer, 360);
        // A 100 km radius gives πr², about 31416 km², and a circumference of about 628.3 km.
        assertEquals(Math.PI * 100 * 100, GeometryUtils.area(circle, LinearUnit.kilometer), 5);
        assertEquals(2 * Math.PI * 100, GeometryUtils.perimeter(circle, LinearUnit.kilometer), 0.1);

        // a 4 x 4 degree square at the equator with a 1 x 1 degree hole and a 2 x 1 degree island,
        // rings drawn in either direction
        double[] outer = {0, 0, 4, 0, 4, 4, 0, 4}, hole = {1, 1, 2, 1, 2, 2, 1, 2}, island = {10, 0, 10, 1, 12, 1, 12, 0};
        // The length in km of one degree of arc on a sphere of radius 6371 km, about 111.19.
        double degree = Math.PI / 180 * 6371.0;
        VectorGeometry region = new VectorGeometryImpl(3, ll, new PointListImpl[] {new PointListImpl(outer.clone()),
                new PointListImpl(hole.clone()), new PointListImpl(island.clone())});
        // 16 square degrees for the outer ring, minus 1 for the hole, plus 2 for the island, gives
        // 17, which near the equator is about 17 x 111.19² km².
        assertEquals(17 * degree * degree, GeometryUtils.area(region, LinearUnit.kilometer), 0.01 * 17 * degree * degree);

        // the rings of a shape are closed
        PolygonShape shape = new PolygonShape(new PolygonRing(new PointListImpl(new double[] {0, 0, 4, 0, 4, 4, 0, 4, 0, 0}), ll));
        shape.add(new PolygonRing(new PointListImpl(new double[] {1, 1, 2, 1, 2, 2, 1, 2, 1, 1}), ll));
        assertEquals(new DoubleRect(0, 0, 4, 4), shape.getBounds());
        double rings = shape.getOuterRing().getArea() - ((PolygonRing) shape.getInnerRings().get(0)).getArea();
        // Ring areas are multiplied by 6371² to reach km², so getArea is treated here as an area
        // on the unit sphere, and 16 − 1 = 15 square degrees.
        assertEquals(15 * degree * degree, rings * 6371.0 * 6371.0, 0.01 * 15 * degree * degree);
    }

    @Test
    public void earthRegionOfTwoEqualSquaresCountsBoth() throws Exception
    {
        // 1 x 1 degree squares at the equator, 10 degrees apart: their spherical areas are equal
        double degree = Math.PI / 180 * 6371.0;
        VectorGeometry region = new VectorGeometryImpl(3, CoordSys.longLatWGS84, new PointListImpl[] {
                new PointListImpl(new double[] {0, 0, 1, 0, 1, 1, 0, 1}),
                new PointListImpl(new double[] {10, 0, 11, 0, 11, 1, 10, 1})});
        // Each square is about 111.19² ≈ 12364 km², so both together come to about 24727 km².
        assertEquals(2 * degree * degree, GeometryUtils.area(region, LinearUnit.kilometer), 0.01 * degree * degree);
    }
}
