package com.zalberio.graphics;

import java.awt.geom.Path2D;

/**
 * The open polyline a label is laid along. The points are copied, so the source may be reused.
 */
public class LabelPath extends Path2D.Double
{
  /**
   * @param points x,y pairs
   * @param count the number of points to use
   */
  public LabelPath(double[] points, int count)
  {
    for (int i = 0; i < count; i++) {
      if (i == 0) moveTo(points[0], points[1]);
      else lineTo(points[2 * i], points[2 * i + 1]);
    }
  }
}
