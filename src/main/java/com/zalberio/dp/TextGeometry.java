package com.zalberio.dp;

import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A text object (type 4): lines split on "\n", drawn from the unrotated bounds, rotated by
 * getRotation degrees, with an optional leader line to the arrow point.
 */
public interface TextGeometry extends Geometry
{
    Rendition getRendition();

    String getText();

    boolean isExpandedMask();

    boolean hasShadow();

    /** Line spacing as a factor of the font size. */
    double getLineSpacing();

    /** Rotation in degrees. */
    double getRotation();

    DoubleRect getUnrotatedBounds();

    /** One of the LabelProperties.HORIZ_ALIGN_* instances. */
    Integer getHorizontalAlignment();

    DoublePoint getArrowPoint();

    /** 0 no leader line, 64 a line with an arrow head, any other value a plain line. */
    int getLineMaskType();
}
