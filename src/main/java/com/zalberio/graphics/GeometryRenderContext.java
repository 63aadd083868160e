package com.zalberio.graphics;

import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleArrayCache;
import com.zalberio.util.DoublePoint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A line or region geometry, in image coordinates, clipped to a rectangle and seen as a Shape.
 * It also hands out pooled int pixel arrays for stroking, and a label point, angle and path.
 */
public class GeometryRenderContext implements Shape
{
  private final Rectangle2D clip = new Rectangle2D.Double();
  private final DoubleArrayCache cache;
  private VectorGeometry geometry;
  private boolean closed;
  /** clipped parts: double[] of x,y pairs, and their point counts */
  private final ArrayList parts = new ArrayList();
  private final ArrayList counts = new ArrayList();
  private final Rectangle2D.Double geomBounds = new Rectangle2D.Double();
  private Path2D.Double path;
  private final ArrayList freeInts = new ArrayList();

  /**
   * @param viewBounds the image rectangle
   * @param mbr the rectangle the geometry is clipped to (the image grown by a margin)
   */
  public GeometryRenderContext(VectorGeometry geom, Rectangle2D viewBounds, Rectangle2D mbr, DoubleArrayCache cache) throws Exception
  {
    setClip(viewBounds, mbr);
    this.cache = cache;
    resetGeometry(geom);
  }

  /** sets the rectangle that the next geometry is clipped to: mbr, or viewBounds when it is null */
  public void setClip(Rectangle2D viewBounds, Rectangle2D mbr)
  {
    clip.setRect(mbr != null ? mbr : viewBounds);
  }

  /** reads and clips the given geometry, replacing the previous one */
  public void resetGeometry(VectorGeometry geom) throws Exception
  {
    for (int i = 0; i < parts.size(); i++) releaseDoubles((double[]) parts.get(i));
    parts.clear();
    counts.clear();
    path = null;
    geometry = geom;
    geomBounds.setRect(0, 0, -1, -1);
    if (geom == null) return;
    closed = geom.getType() == 3;
    geom.rewind();
    try {
      int n = geom.getPointListCount();
      boolean first = true;
      for (int i = 0; i < n; i++) {
        PointList pl = geom.getNextPointList();
        int cnt = pl.getPointCount();
        double[] pts = getDoubles(2 * cnt);
        pl.getNextPoints(pts, 0, cnt);
        for (int j = 0; j < cnt; j++) {
          if (first) { geomBounds.setRect(pts[0], pts[1], 0, 0); first = false; }
          else geomBounds.add(pts[2 * j], pts[2 * j + 1]);
        }
        if (closed) clipRing(pts, cnt);
        else clipLine(pts, cnt);
        releaseDoubles(pts);
      }
    }
    finally {
      geom.rewind();
    }
  }

  private double[] getDoubles(int len)
  {
    return cache != null ? cache.get(len) : new double[len];
  }

  private void releaseDoubles(double[] a)
  {
    if (cache != null) cache.release(a);
  }

  private void addPart(double[] pts, int cnt)
  {
    if (cnt < 2) { releaseDoubles(pts); return; }
    parts.add(pts);
    counts.add(Integer.valueOf(cnt));
  }

  /** Liang-Barsky clipping of each segment; a line leaving the rectangle starts a new part */
  private void clipLine(double[] p, int n)
  {
    double[] out = null;
    int m = 0;
    double[] t = new double[2];
    for (int i = 0; i + 1 < n; i++) {
      double x0 = p[2 * i], y0 = p[2 * i + 1], x1 = p[2 * i + 2], y1 = p[2 * i + 3];
      boolean in = clipSegment(x0, y0, x1, y1, t);
      if (out != null && (!in || t[0] > 0)) { addPart(out, m); out = null; m = 0; }
      if (!in) continue;
      if (out == null) {
        out = getDoubles(2 * n);
        out[0] = x0 + t[0] * (x1 - x0); out[1] = y0 + t[0] * (y1 - y0);
        m = 1;
      }
      out[2 * m] = x0 + t[1] * (x1 - x0); out[2 * m + 1] = y0 + t[1] * (y1 - y0);
      m++;
      if (t[1] < 1) { addPart(out, m); out = null; m = 0; }
    }
    if (out != null) addPart(out, m);
  }

  private boolean clipSegment(double x0, double y0, double x1, double y1, double[] t)
  {
    double dx = x1 - x0, dy = y1 - y0;
    double[] pp = {-dx, dx, -dy, dy};
    double[] qq = {x0 - clip.getMinX(), clip.getMaxX() - x0, y0 - clip.getMinY(), clip.getMaxY() - y0};
    double t0 = 0, t1 = 1;
    for (int k = 0; k < 4; k++) {
      if (pp[k] == 0) { if (qq[k] < 0) return false; }
      else {
        double r = qq[k] / pp[k];
        if (pp[k] < 0) { if (r > t1) return false; if (r > t0) t0 = r; }
        else { if (r < t0) return false; if (r < t1) t1 = r; }
      }
    }
    t[0] = t0; t[1] = t1;
    return true;
  }

  /** Sutherland-Hodgman clipping of a ring against the four sides of the rectangle */
  private void clipRing(double[] p, int n)
  {
    if (n > 1 && p[0] == p[2 * n - 2] && p[1] == p[2 * n - 1]) n--;
    double[] cur = new double[2 * n];
    System.arraycopy(p, 0, cur, 0, 2 * n);
    int m = n;
    for (int side = 0; side < 4 && m > 0; side++) {
      double[] out = new double[4 * m + 4];
      int k = 0;
      for (int i = 0; i < m; i++) {
        double ax = cur[2 * ((i + m - 1) % m)], ay = cur[2 * ((i + m - 1) % m) + 1];
        double bx = cur[2 * i], by = cur[2 * i + 1];
        boolean ain = inside(side, ax, ay), bin = inside(side, bx, by);
        if (bin != ain) {
          double lim = side == 0 ? clip.getMinX() : side == 1 ? clip.getMaxX() : side == 2 ? clip.getMinY() : clip.getMaxY();
          double f = side < 2 ? (lim - ax) / (bx - ax) : (lim - ay) / (by - ay);
          out[2 * k] = side < 2 ? lim : ax + f * (bx - ax);
          out[2 * k + 1] = side < 2 ? ay + f * (by - ay) : lim;
          k++;
        }
        if (bin) { out[2 * k] = bx; out[2 * k + 1] = by; k++; }
      }
      cur = out;
      m = k;
    }
    if (m < 3) return;
    double[] res = getDoubles(2 * m);
    System.arraycopy(cur, 0, res, 0, 2 * m);
    addPart(res, m);
  }

  private boolean inside(int side, double x, double y)
  {
    switch (side) {
      case 0: return x >= clip.getMinX();
      case 1: return x <= clip.getMaxX();
      case 2: return y >= clip.getMinY();
      default: return y <= clip.getMaxY();
    }
  }

  /** true when nothing of the geometry lies inside the clip */
  public boolean isEmpty()
  {
    return parts.isEmpty();
  }

  /** the geometry last given */
  public VectorGeometry getGeometry()
  {
    return geometry;
  }

  /** bounds of the whole geometry, before clipping */
  public Rectangle2D getGeometryBounds()
  {
    return (Rectangle2D) geomBounds.clone();
  }

  private int count(int i)
  {
    return ((Integer) counts.get(i)).intValue();
  }

  /** index of the longest part of a line, or the ring of largest area of a region */
  private int mainPart()
  {
    int best = -1;
    double bestSize = -1;
    for (int i = 0; i < parts.size(); i++) {
      double[] p = (double[]) parts.get(i);
      int n = count(i);
      double s = 0;
      for (int j = 0; j < n; j++) {
        int k = (j + 1) % n;
        if (closed) s += p[2 * j] * p[2 * k + 1] - p[2 * k] * p[2 * j + 1];
        else if (k > 0) s += Point2D.distance(p[2 * j], p[2 * j + 1], p[2 * k], p[2 * k + 1]);
      }
      s = Math.abs(s);
      if (s > bestSize) { bestSize = s; best = i; }
    }
    return best;
  }

  /** a point to label at: the middle of the longest line part, or the centroid of the largest ring */
  public DoublePoint getLabelPoint()
  {
    int i = mainPart();
    if (i < 0) return null;
    double[] p = (double[]) parts.get(i);
    int n = count(i);
    if (closed) {
      double a = 0, cx = 0, cy = 0;
      for (int j = 0; j < n; j++) {
        int k = (j + 1) % n;
        double c = p[2 * j] * p[2 * k + 1] - p[2 * k] * p[2 * j + 1];
        a += c;
        cx += (p[2 * j] + p[2 * k]) * c;
        cy += (p[2 * j + 1] + p[2 * k + 1]) * c;
      }
      DoublePoint pt = a == 0 ? new DoublePoint(p[0], p[1]) : new DoublePoint(cx / (3 * a), cy / (3 * a));
      if (!contains(pt.x, pt.y)) {
        Rectangle2D b = getBounds2D();
        pt.set(b.getCenterX(), b.getCenterY());
      }
      return pt;
    }
    double[] t = new double[1];
    int seg = midSegment(p, n, t);
    return new DoublePoint(p[2 * seg] + t[0] * (p[2 * seg + 2] - p[2 * seg]),
                           p[2 * seg + 1] + t[0] * (p[2 * seg + 3] - p[2 * seg + 1]));
  }

  /** the segment holding the middle of the line's length, and the fraction along it */
  private int midSegment(double[] p, int n, double[] frac)
  {
    double total = 0;
    for (int j = 0; j + 1 < n; j++) total += Point2D.distance(p[2 * j], p[2 * j + 1], p[2 * j + 2], p[2 * j + 3]);
    double half = total / 2, run = 0;
    for (int j = 0; j + 1 < n; j++) {
      double d = Point2D.distance(p[2 * j], p[2 * j + 1], p[2 * j + 2], p[2 * j + 3]);
      if (run + d >= half && d > 0) { frac[0] = (half - run) / d; return j; }
      run += d;
    }
    frac[0] = 0;
    return Math.max(0, n - 2);
  }

  /** angle in radians of a line at its label point, kept so that text reads upright; 0 for regions */
  public double getLabelAngle()
  {
    int i = mainPart();
    if (i < 0 || closed) return 0.0;
    double[] p = (double[]) parts.get(i);
    int seg = midSegment(p, count(i), new double[1]);
    double a = Math.atan2(p[2 * seg + 3] - p[2 * seg + 1], p[2 * seg + 2] - p[2 * seg]);
    if (a > Math.PI / 2) a -= Math.PI;
    else if (a < -Math.PI / 2) a += Math.PI;
    return a;
  }

  /** the points (x,y pairs) of the longest clipped part, for labels that follow the path */
  public double[] getPathPoints()
  {
    int i = mainPart();
    if (i < 0) return new double[0];
    double[] p = (double[]) parts.get(i);
    int n = count(i);
    double[] r = new double[2 * (closed ? n + 1 : n)];
    System.arraycopy(p, 0, r, 0, 2 * n);
    if (closed) { r[2 * n] = p[0]; r[2 * n + 1] = p[1]; }
    return r;
  }

  public int getPathPointCount()
  {
    int i = mainPart();
    return i < 0 ? 0 : closed ? count(i) + 1 : count(i);
  }

  /**
   * Alternating int[] x and int[] y arrays, one pair per clipped part, rounded to pixels. The
   * arrays are pooled: give them back with releaseIntArray.
   */
  public Object[] getIntArray()
  {
    Object[] r = new Object[2 * parts.size() + 1];
    for (int i = 0; i < parts.size(); i++) {
      double[] p = (double[]) parts.get(i);
      int n = count(i);
      int[] x = getInts(n + 1), y = getInts(n + 1);
      for (int j = 0; j < n; j++) {
        x[j] = (int) Math.round(p[2 * j]);
        y[j] = (int) Math.round(p[2 * j + 1]);
      }
      x[x.length - 1] = n;
      y[y.length - 1] = n;
      r[2 * i] = x;
      r[2 * i + 1] = y;
    }
    return r;
  }

  private int[] getInts(int len)
  {
    synchronized (freeInts) {
      for (int i = freeInts.size() - 1; i >= 0; i--) {
        int[] a = (int[]) freeInts.get(i);
        if (a.length >= len) { freeInts.remove(i); return a; }
      }
    }
    return new int[Math.max(len, 16)];
  }

  public void releaseIntArray(Object[] arrays)
  {
    synchronized (freeInts) {
      for (int i = 0; i < arrays.length && arrays[i] != null; i++) {
        if (freeInts.size() < 64) freeInts.add(arrays[i]);
        arrays[i] = null;
      }
    }
  }

  /** the number of arrays in use in an array from getIntArray */
  public static int computeRealIntArrayArraySize(Object[] arrays)
  {
    int n = 0;
    while (n < arrays.length && arrays[n] != null) n++;
    return n;
  }

  /** the number of points held in an array from getIntArray (kept in its last slot) */
  public static int computeRealIntArraySize(int[] array)
  {
    return array[array.length - 1];
  }

  private Path2D.Double getPath()
  {
    if (path == null) {
      path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
      for (int i = 0; i < parts.size(); i++) {
        double[] p = (double[]) parts.get(i);
        int n = count(i);
        path.moveTo(p[0], p[1]);
        for (int j = 1; j < n; j++) path.lineTo(p[2 * j], p[2 * j + 1]);
        if (closed) path.closePath();
      }
    }
    return path;
  }

  public Rectangle getBounds() { return getPath().getBounds(); }
  public Rectangle2D getBounds2D() { return getPath().getBounds2D(); }
  public boolean contains(double x, double y) { return getPath().contains(x, y); }
  public boolean contains(Point2D p) { return getPath().contains(p); }
  public boolean intersects(double x, double y, double w, double h) { return getPath().intersects(x, y, w, h); }
  public boolean intersects(Rectangle2D r) { return getPath().intersects(r); }
  public boolean contains(double x, double y, double w, double h) { return getPath().contains(x, y, w, h); }
  public boolean contains(Rectangle2D r) { return getPath().contains(r); }
  public PathIterator getPathIterator(AffineTransform at) { return getPath().getPathIterator(at); }
  public PathIterator getPathIterator(AffineTransform at, double flatness) { return getPath().getPathIterator(at, flatness); }
}
