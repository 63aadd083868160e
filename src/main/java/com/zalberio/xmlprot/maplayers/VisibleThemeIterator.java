package com.zalberio.xmlprot.maplayers;

import com.zalberio.unit.LinearUnit;
import com.zalberio.util.VisibilityConstrained;
import com.zalberio.util.ZoomAware;

import java.util.Iterator;

/**
 * Yields the themes (feature or label) visible at a zoom. A theme with visibility or zoom
 * constraints is visible when they say so; any other theme is always visible.
 */
public class VisibleThemeIterator extends ThemeFilterIterator
{
  private final double zoom;
  private final LinearUnit units;

  public VisibleThemeIterator(Iterator themes, double zoom, LinearUnit units)
  {
    super(themes);
    this.zoom = zoom;
    this.units = units;
  }

  boolean accept(Object theme)
  {
    if (theme instanceof VisibilityConstrained) {
      VisibilityConstrained vc = (VisibilityConstrained) theme;
      return vc.getVisibilityConstraints() == null || vc.getVisibilityConstraints().isVisible(zoom, units);
    }
    if (theme instanceof ZoomAware) {
      ZoomAware za = (ZoomAware) theme;
      return za.getZoomConstraints() == null || za.getZoomConstraints().isVisible(zoom, units);
    }
    return true;
  }
}
