package com.zalberio.graphics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The open polyline a label is laid along. The points are copied, so the source may be reused.
 */
public class LabelPath implements Shape
{
  private final Path2D.Double path = new Path2D.Double();

  /**
   * @param points x,y pairs
   * @param count the number of points to use
   */
  public LabelPath(double[] points, int count)
  {
    for (int i = 0; i < count; i++) {
      if (i == 0) path.moveTo(points[0], points[1]);
      else path.lineTo(points[2 * i], points[2 * i + 1]);
    }
  }

  public Rectangle getBounds() { return path.getBounds(); }
  public Rectangle2D getBounds2D() { return path.getBounds2D(); }
  public boolean contains(double x, double y) { return path.contains(x, y); }
  public boolean contains(Point2D p) { return path.contains(p); }
  public boolean intersects(double x, double y, double w, double h) { return path.intersects(x, y, w, h); }
  public boolean intersects(Rectangle2D r) { return path.intersects(r); }
  public boolean contains(double x, double y, double w, double h) { return path.contains(x, y, w, h); }
  public boolean contains(Rectangle2D r) { return path.contains(r); }
  public PathIterator getPathIterator(AffineTransform at) { return path.getPathIterator(at); }
  public PathIterator getPathIterator(AffineTransform at, double flatness) { return path.getPathIterator(at, flatness); }
}
