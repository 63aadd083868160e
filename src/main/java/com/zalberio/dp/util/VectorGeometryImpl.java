/*
 * A line or region made of point lists, with bounds spanning every point in every list. It can
 * take filled lists directly, or copy another vector geometry by reading each list into a new
 * array, moving the points when a target system is given. A cursor walks the lists, and rewind
 * resets it along with each list's own cursor.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

/**
 * A line (type 2) or region (type 3) held as point lists; region rings are implicitly closed.
 */
public class VectorGeometryImpl extends GeometryImpl implements VectorGeometry
{
    protected PointListImpl[] m_lists;
    private int cursor = 0;

    /** The lists arrive filled; the bounds are worked out from their points. */
    public VectorGeometryImpl(int type, CoordSys cs, PointListImpl[] lists)
    {
        m_type = type;
        m_cs = cs;
        m_lists = lists;
        computeBounds();
    }

    public VectorGeometryImpl(VectorGeometry g)
    {
        this(g, (CoordSys) null);
    }

    /** A copy in cs; a null cs keeps the source coordinates and system. */
    public VectorGeometryImpl(VectorGeometry g, CoordSys cs)
    {
        m_type = g.getType();
        CoordTransform ct = initCoordSys(g.getCoordSys(), cs);
        // The source is rewound before reading, because its cursors may be part-way through, and
        // again afterwards so it is left ready for its next reader.
        g.rewind();
        int n = g.getPointListCount();
        m_lists = new PointListImpl[n];
        for (int i = 0; i < n; i++) {
            PointList pl = g.getNextPointList();
            double[] xy = new double[pl.getPointCount() * 2];
            pl.getNextPoints(xy, 0, pl.getPointCount());
            if (ct != null)
                ct.forward(xy, xy.length / 2);
            m_lists[i] = new PointListImpl(xy);
        }
        g.rewind();
        copyLabelPoint(g, ct);
        computeBounds();
    }

    private void computeBounds()
    {
        DoubleRect r = null;
        for (int i = 0; m_lists != null && i < m_lists.length; i++) {
            double[] xy = m_lists[i].m_pts;
            // The check j + 1 < length skips a trailing unpaired value; when no list holds a
            // point, the bounds stay null.
            for (int j = 0; xy != null && j + 1 < xy.length; j += 2) {
                if (r == null)
                    r = new DoubleRect(xy[j], xy[j + 1], xy[j], xy[j + 1]);
                else
                    r.merge(xy[j], xy[j + 1]);
            }
        }
        m_bounds = r;
    }

    public int getPointListCount()
    {
        return m_lists == null ? 0 : m_lists.length;
    }

    public PointList getNextPointList()
    {
        if (cursor >= getPointListCount())
            return null;
        return m_lists[cursor++];
    }

    public void rewind()
    {
        cursor = 0;
        for (int i = 0; i < getPointListCount(); i++)
            m_lists[i].rewind();
    }
}
