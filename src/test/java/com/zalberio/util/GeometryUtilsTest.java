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
    private static final double[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 10};

    private static VectorGeometry geometry(int type, CoordSys cs, double[] xy)
    {
        return new VectorGeometryImpl(type, cs, new PointListImpl[] {new PointListImpl((double[]) xy.clone())});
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
        assertEquals(140 + Math.PI, GeometryUtils.area(buffer, LinearUnit.meter), 0.01);
        assertEquals(new DoubleRect(-1, -1, 11, 11), buffer.getBounds());
    }
}
