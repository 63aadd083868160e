package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

/**
 * Base of the point and vector geometries: type, coordinate system, bounds and an optional
 * label point.
 */
public abstract class GeometryImpl implements Geometry, Serializable
{
    protected int m_type;
    protected CoordSys m_cs;
    protected DoubleRect m_bounds;
    protected DoublePoint m_labelPoint;

    public int getType()
    {
        return m_type;
    }

    public CoordSys getCoordSys()
    {
        return m_cs;
    }

    public DoubleRect getBounds()
    {
        return m_bounds;
    }

    public DoublePoint getLabelPoint(DoublePoint buf)
    {
        if (m_labelPoint == null)
            return null;
        if (buf == null)
            return new DoublePoint(m_labelPoint);
        buf.set(m_labelPoint);
        return buf;
    }

    /**
     * The transform from the source system to cs, or null when no change of system is needed
     * (either is null, or they are equal). The geometry then takes cs, or the source's when null.
     */
    protected CoordTransform initCoordSys(CoordSys source, CoordSys cs)
    {
        m_cs = cs != null ? cs : source;
        if (source == null || cs == null || source.equals(cs))
            return null;
        return new CoordTransform(source, cs);
    }

    /** Copies the label point of g into this geometry's system. */
    protected void copyLabelPoint(Geometry g, CoordTransform ct)
    {
        m_labelPoint = g.getLabelPoint(null);
        if (m_labelPoint != null && ct != null)
            ct.forward(m_labelPoint);
    }
}
