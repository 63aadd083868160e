package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.TextGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A text object (type 4), placed by three corners of its box: top-left (where the first line
 * starts), top-right (along the text) and bottom-left. Rotation and unrotated bounds follow from
 * them in the geometry's own system, so a copy in a device system (y down) is drawn turned as
 * on the map. The font size is a distance in the rendition.
 */
public class TextGeometryImpl extends GeometryImpl implements TextGeometry
{
    private String text;
    private Rendition rendition;
    private Integer alignment;
    private double lineSpacing;
    private boolean expanded;
    private boolean shadow;
    private int lineMask;
    /** Top-left, top-right, bottom-left and arrow point as x,y pairs. */
    private double[] xy;

    public TextGeometryImpl(CoordSys cs, String text, Rendition rendition, Integer alignment, double lineSpacing,
                            boolean expanded, boolean shadow, int lineMask, double[] xy)
    {
        m_cs = cs;
        set(text, rendition, alignment, lineSpacing, expanded, shadow, lineMask, xy);
    }

    /** A copy in cs (null keeps the source system), with its own rendition. */
    public TextGeometryImpl(TextGeometryImpl g, CoordSys cs)
    {
        CoordTransform ct = initCoordSys(g.m_cs, cs);
        double[] moved = g.xy.clone();
        if (ct != null)
            ct.forward(moved, 4);
        set(g.text, g.rendition.getCopy(), g.alignment, g.lineSpacing, g.expanded, g.shadow, g.lineMask, moved);
    }

    private void set(String text, Rendition rendition, Integer alignment, double lineSpacing, boolean expanded,
                     boolean shadow, int lineMask, double[] xy)
    {
        m_type = 4;
        this.text = text;
        this.rendition = rendition;
        this.alignment = alignment;
        this.lineSpacing = lineSpacing;
        this.expanded = expanded;
        this.shadow = shadow;
        this.lineMask = lineMask;
        this.xy = xy;
        m_bounds = new DoubleRect(xy[0], xy[1], xy[2], xy[3]);
        m_bounds.merge(xy[4], xy[5]);
        m_bounds.merge(xy[2] + xy[4] - xy[0], xy[3] + xy[5] - xy[1]);
    }

    public Rendition getRendition() { return rendition; }

    public String getText() { return text; }

    public boolean isExpandedMask() { return expanded; }

    public boolean hasShadow() { return shadow; }

    public double getLineSpacing() { return lineSpacing; }

    public double getRotation()
    {
        return Math.toDegrees(Math.atan2(xy[3] - xy[1], xy[2] - xy[0]));
    }

    public DoubleRect getUnrotatedBounds()
    {
        return new DoubleRect(xy[0], xy[1], xy[0] + Math.hypot(xy[2] - xy[0], xy[3] - xy[1]),
                              xy[1] + Math.hypot(xy[4] - xy[0], xy[5] - xy[1]));
    }

    public Integer getHorizontalAlignment() { return alignment; }

    public DoublePoint getArrowPoint() { return new DoublePoint(xy[6], xy[7]); }

    public int getLineMaskType() { return lineMask; }

    public void rewind()
    {
    }
}
