package com.zalberio.xmlprot.maplayers;

import com.zalberio.unit.LinearUnit;
import com.zalberio.util.VisibilityConstrained;
import com.zalberio.util.ZoomAware;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the themes (feature or label) visible at a zoom. A theme with visibility or zoom
 * constraints is visible when they say so; any other theme is always visible.
 */
public class VisibleThemeIterator implements Iterator
{
  private final Iterator themes;
  private final double zoom;
  private final LinearUnit units;
  private Object next;

  public VisibleThemeIterator(Iterator themes, double zoom, LinearUnit units)
  {
    this.themes = themes;
    this.zoom = zoom;
    this.units = units;
  }

  public boolean hasNext()
  {
    while (next == null && themes.hasNext()) {
      Object t = themes.next();
      if (isVisible(t))
        next = t;
    }
    return next != null;
  }

  public Object next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    Object t = next;
    next = null;
    return t;
  }

  private boolean isVisible(Object theme)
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

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
