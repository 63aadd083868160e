package com.zalberio.dp.util;

import com.zalberio.dp.PointList;

import java.io.Serializable;

/**
 * A point list over an array of x,y pairs. m_pts may be assigned directly; the point count is
 * worked out from it at call time.
 */
public class PointListImpl implements PointList, Serializable
{
    public double[] m_pts;
    private int cursor = 0;

    public PointListImpl()
    {
    }

    public PointListImpl(double[] xy)
    {
        m_pts = xy;
    }

    public int getPointCount()
    {
        return m_pts == null ? 0 : m_pts.length / 2;
    }

    public int getNextPoints(double[] dst, int offset, int nPoints)
    {
        int n = Math.max(0, Math.min(nPoints, getPointCount() - cursor));
        if (n > 0)
            System.arraycopy(m_pts, cursor * 2, dst, offset, n * 2);
        cursor += n;
        return n;
    }

    public void rewind()
    {
        cursor = 0;
    }
}
