/*
 * Adds per-label zoom limits to LabelProperties. Every getter and setter here forwards to one
 * ZoomConstraints object.
 */
package com.zalberio.mapj;

import com.zalberio.unit.Distance;
import com.zalberio.util.ZoomAware;
import com.zalberio.util.ZoomConstraints;

import java.io.Serializable;

/**
 * Base label properties contains a zoom constraint object for a label properties object.
 */
public class BaseLabelProperties extends LabelProperties implements Serializable, ZoomAware {

  /**
   * Each constructor sets this field, but setZoomConstraints can later replace it with any value,
   * including null.
   */
  private ZoomConstraints zoomConstraints;

  public BaseLabelProperties() {
    zoomConstraints = new ZoomConstraints();
  }

  public BaseLabelProperties(BaseLabelProperties toCopy) {
    super(toCopy);
    // Builds a new constraints object from the source's, so the two labels do not hold the same
    // instance.
    zoomConstraints = new ZoomConstraints(toCopy.zoomConstraints);
  }

  /**
   * Starting from plain LabelProperties, which carry no zoom limits, gives fresh default
   * constraints.
   */
  public BaseLabelProperties(LabelProperties properties) {
    super(properties);
    zoomConstraints = new ZoomConstraints();
  }

  public Distance getDistanceMin() {
    return zoomConstraints.getMinZoom();
  }

  public void setZoomMin(Distance distance) {
    zoomConstraints.setMinZoom(distance);
  }

  public Distance getDistanceMax() {
    return zoomConstraints.getMaxZoom();
  }

  public void setZoomMax(Distance distance) {
    zoomConstraints.setMaxZoom(distance);
  }

  public boolean isZoom() {
    return zoomConstraints.isZoomAware();
  }

  public void setZoom(boolean zoom) {
    zoomConstraints.setZoomAware(zoom);
  }
  
  public ZoomConstraints getZoomConstraints() {
    return zoomConstraints;
  }

  /**
   * Stored by reference, so later changes the caller makes to the object affect this label.
   */
  public void setZoomConstraints(ZoomConstraints zoomConstraints) {
    this.zoomConstraints = zoomConstraints;
  }

}
