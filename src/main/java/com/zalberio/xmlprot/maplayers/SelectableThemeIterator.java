package com.zalberio.xmlprot.maplayers;

import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.theme.SelectionTheme;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the themes of another iterator, leaving out selection themes when the layer is not
 * selectable and filtering is on.
 */
public class SelectableThemeIterator implements Iterator
{
  private final Iterator source;
  private final boolean dropSelectionThemes;
  private Object next;

  /**
   * @param filter false passes every theme through
   */
  public SelectableThemeIterator(Iterator source, boolean layerIsSelectable, boolean filter)
  {
    this.source = source;
    this.dropSelectionThemes = filter && !layerIsSelectable;
  }

  public boolean hasNext()
  {
    while (next == null && source.hasNext()) {
      Object t = source.next();
      if (!dropSelectionThemes || !(t instanceof SelectionTheme || t instanceof SelectionLabelTheme))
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

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
