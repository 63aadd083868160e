package com.zalberio.graphics;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geomgraph.Position;
import com.vividsolutions.jts.operation.buffer.BufferParameters;
import com.vividsolutions.jts.operation.buffer.OffsetCurveBuilder;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

/**
 * A curve parallel to a source shape at a given distance. A positive offset lies to the left of
 * each subpath's direction in the shape's coordinates, a negative one to the right. Joins are
 * mitred up to the miter limit (0 means the default limit).
 */
public class ParallelShape extends Path2D.Double
{
  public ParallelShape(Shape source, float offset, float miterLimit)
  {
    BufferParameters bp = new BufferParameters(BufferParameters.DEFAULT_QUADRANT_SEGMENTS,
        BufferParameters.CAP_FLAT, BufferParameters.JOIN_MITRE,
        miterLimit > 0 ? miterLimit : BufferParameters.DEFAULT_MITRE_LIMIT);
    OffsetCurveBuilder builder = new OffsetCurveBuilder(new PrecisionModel(), bp);
    ArrayList pts = new ArrayList();
    double[] c = new double[6];
    for (PathIterator it = source.getPathIterator(null, 0.5); ; it.next()) {
      int type = it.isDone() ? PathIterator.SEG_MOVETO : it.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE) {
        boolean closed = type == PathIterator.SEG_CLOSE;
        if (closed && !pts.isEmpty() && !pts.get(0).equals(pts.get(pts.size() - 1))) pts.add(new Coordinate((Coordinate) pts.get(0)));
        if (pts.size() > 1) {
          Coordinate[] in = (Coordinate[]) pts.toArray(new Coordinate[pts.size()]);
          Coordinate[] out = closed
              ? builder.getRingCurve(in, offset >= 0 ? Position.LEFT : Position.RIGHT, Math.abs(offset))
              : builder.getOffsetCurve(in, offset);
          for (int i = 0; out != null && i < out.length; i++) {
            if (i == 0) moveTo(out[i].x, out[i].y);
            else lineTo(out[i].x, out[i].y);
          }
          if (closed && out != null && out.length > 0) closePath();
        }
        pts.clear();
        if (it.isDone()) break;
        if (closed) continue;
      }
      pts.add(new Coordinate(c[0], c[1]));
    }
  }
}
