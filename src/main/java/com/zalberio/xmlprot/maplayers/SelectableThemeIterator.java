package com.zalberio.xmlprot.maplayers;

import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.theme.SelectionTheme;

import java.util.Iterator;

/**
 * Yields the themes of another iterator, leaving out selection themes when the layer is not
 * selectable and filtering is on.
 */
public class SelectableThemeIterator extends ThemeFilterIterator
{
  private final boolean dropSelectionThemes;

  /**
   * @param filter false passes every theme through
   */
  public SelectableThemeIterator(Iterator source, boolean layerIsSelectable, boolean filter)
  {
    super(source);
    this.dropSelectionThemes = filter && !layerIsSelectable;
  }

  boolean accept(Object t)
  {
    return !dropSelectionThemes || !(t instanceof SelectionTheme || t instanceof SelectionLabelTheme);
  }
}
