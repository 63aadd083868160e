package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.PointListImpl;

/**
 * Class to represent a polygon ring, consisting of a related set of points and coordsys as well as some
 * derived information such as its bounds and area.
 *
 */
public class PolygonRing
{
  private PointListImpl points;
  private CoordSys coordsys;

  // Bounds in mapping coordinates
  private DoubleRect bounds;
  // Area in coordsys units
  private double area;

  /**
   * Constructor
   * @param points (mapping coordinates)
   * @param coordsys coordinate system of the points
   */
  public PolygonRing(PointListImpl points, CoordSys coordsys)
  {
    this.points = points;
    this.coordsys = coordsys;
    bounds = null;
    area = -1;
  }

  
  /**
   * Bounds of the ring, on-demand, cached thereafter
   * @return DoubleRect
   * @throws Exception
   */
  public DoubleRect getBounds() throws Exception
  {
    if (bounds == null)
    {
      bounds = new DoubleRect();
      bounds.initBounds();
      double[] pts = getPoints(null);
      for (int i = 0, n = pts.length; i < n;)
      {
        bounds.merge(pts[i++], pts[i++]);
      }
      points.rewind();
    }
    return bounds;
  }

  /**
   * area of ring, on-demand, cached thereafter
   * @return double
   * @throws Exception
   */
  public double getArea() throws Exception
  {
    if (area == -1)
    {
      area = Math.abs(GeometryUtils.area(getPoints(null), coordsys));
    }
    return area;
  }

  /**
   * Number of points in the ring.
   * @return int
   * @throws Exception
   */
  public int getPointCount() throws Exception
  {
    return points.getPointCount();
  }

  /**
   * Coordinates of all points as x, y pairs.
   * @param pts double[] optional
   * @return double[]
   * @throws Exception
   */
  public double[] getPoints(double[] pts) throws Exception
  {
    if (pts == null)
    {
      pts = new double[points.getPointCount() * 2];
    }
    // Read all points
    points.getNextPoints(pts, 0, points.getPointCount());
    points.rewind();
    return pts;
  }

  /**
   * Coordinate system of the ring.
   * @return CoordSys
   */
  public CoordSys getCoordsys()
  {
    return coordsys;
  }


}
