/*
 * Holds where one label goes: a point with a rotation angle, or a shape path. The constructors set
 * only one of the two, and isPath, isCentroid and isNull report which one was set.
 */
package com.zalberio.graphics.text;

import com.zalberio.util.DoublePoint;

import java.awt.Shape;

public class LabelAnchor {
  private Shape path = null;
  private DoublePoint point = null;
  /**
   * Rotation applied only with a point; it stays 0 for the no-argument and path constructors.
   */
  private double angle = 0;

  public LabelAnchor() {
  }

  public LabelAnchor (DoublePoint point) {
    this.point = point;
  }

  public LabelAnchor (DoublePoint point, double angle) {
    this.point = point;
    this.angle = angle;
  }

  public LabelAnchor (Shape path) {
    this.path = path;
  }

  public double getAngle() {
    return angle;
  }

  public DoublePoint getPoint() {
    return point;
  }

  public Shape getPath() {
    return path;
  }

  public boolean isPath() {
    return path != null;
  }

  public boolean isCentroid() {
    return point != null;
  }

  /**
   * True after the no-argument constructor or when a null point or path was passed.
   */
  public boolean isNull() {
    return path == null && point == null;
  }
}
