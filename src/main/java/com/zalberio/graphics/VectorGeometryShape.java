package com.zalberio.graphics;

import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A line or region geometry seen as a Shape: each point list becomes a move and lines, and the
 * point lists of a region are closed.
 */
public class VectorGeometryShape implements Shape
{
  private Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);

  /** @param geom the geometry, or null for an empty shape */
  public VectorGeometryShape(VectorGeometry geom)
  {
    setGeometry(geom);
  }

  public void setGeometry(VectorGeometry geom)
  {
    Path2D.Double p = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    if (geom != null) {
      boolean closed = geom.getType() == 3;
      geom.rewind();
      try {
        int n = geom.getPointListCount();
        for (int i = 0; i < n; i++) {
          PointList pl = geom.getNextPointList();
          int cnt = pl.getPointCount();
          if (cnt == 0) continue;
          double[] pts = new double[2 * cnt];
          pl.getNextPoints(pts, 0, cnt);
          p.moveTo(pts[0], pts[1]);
          for (int j = 1; j < cnt; j++) p.lineTo(pts[2 * j], pts[2 * j + 1]);
          if (closed) p.closePath();
        }
      }
      finally {
        geom.rewind();
      }
    }
    path = p;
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
