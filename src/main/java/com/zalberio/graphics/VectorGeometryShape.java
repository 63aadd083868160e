package com.zalberio.graphics;

import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;

import java.awt.geom.Path2D;

/**
 * A line or region geometry seen as a Shape: each point list becomes a move and lines, and the
 * point lists of a region are closed.
 */
public class VectorGeometryShape extends Path2D.Double
{
  /** @param geom the geometry, or null for an empty shape */
  public VectorGeometryShape(VectorGeometry geom)
  {
    super(WIND_EVEN_ODD);
    setGeometry(geom);
  }

  public void setGeometry(VectorGeometry geom)
  {
    reset();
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
          moveTo(pts[0], pts[1]);
          for (int j = 1; j < cnt; j++) lineTo(pts[2 * j], pts[2 * j + 1]);
          if (closed) closePath();
        }
      }
      finally {
        geom.rewind();
      }
    }
  }
}
