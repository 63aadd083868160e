/*
 * A single-point geometry whose bounds are the zero-size rectangle at the point. It can be built
 * from a point in a given system, or copied from another point geometry, in which case the point
 * and its label point are moved when a different target system is given.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A point geometry (type 1).
 */
public class PointGeometryImpl extends GeometryImpl implements PointGeometry
{
    protected DoublePoint m_point;

    public PointGeometryImpl(CoordSys cs, DoublePoint point)
    {
        m_type = 1;
        m_cs = cs;
        // The point is copied, so later changes to the caller's point do not move the geometry.
        setPoint(new DoublePoint(point));
    }

    public PointGeometryImpl(PointGeometry g)
    {
        this(g, (CoordSys) null);
    }

    /** A copy in cs; a null cs keeps the source coordinates and system. */
    public PointGeometryImpl(PointGeometry g, CoordSys cs)
    {
        m_type = 1;
        CoordTransform ct = initCoordSys(g.getCoordSys(), cs);
        DoublePoint p = g.getPoint(null);
        if (ct != null)
            ct.forward(p);
        setPoint(p);
        copyLabelPoint(g, ct);
    }

    private void setPoint(DoublePoint p)
    {
        m_point = p;
        // Every assignment to m_point goes through setPoint, which keeps these zero-size bounds in
        // step with the point.
        m_bounds = new DoubleRect(p.x, p.y, p.x, p.y);
    }

    public DoublePoint getPoint(DoublePoint buf)
    {
        if (buf == null)
            return new DoublePoint(m_point);
        buf.set(m_point);
        return buf;
    }

    public void rewind()
    {
    }
}
