package com.zalberio.legend;

import com.zalberio.graphics.Rendition;
import com.zalberio.theme.SelectionTheme;

import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * The SelectionThemeLegend class represents a legend for a SelectionTheme. 
 */
public class SelectionThemeLegend extends ThemeLegend
{
  // The string bundle.
  private static final ResourceBundle strings =
                       ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");


  /**
   * The options key name for the description
   */
  public static final String DESCRIPTION = "description";


  /**
   * The default description
   */
  private static final String defaultDescription = strings.getString("selection");


  /**
   * The SelectionTheme associated with this ThemeLegend.
   */
  private SelectionTheme selectionTheme;


  /**
   * Creates a new SelectionThemeLegend for the theme.
   */
  public SelectionThemeLegend(SelectionTheme theme, Hashtable options) 
  {
    super(theme, options);
    selectionTheme = theme;
    String description = null;
    // Hashtable holds no null values, so a missing key falls back to the bundle's "selection"
    // text; a value that is not a String throws ClassCastException.
    if(options != null && options.containsKey(DESCRIPTION))
      description = (String) options.get(DESCRIPTION);
    if (description == null)
      description = defaultDescription;
    // The legend always starts with exactly one row, showing the theme's selection rendition.
    addRow(selectionTheme.getRendition(), description);
  }

  public void setRenditionAt(Rendition rendition, int row)
  {
    // The row index is checked by the panel first, so a bad row throws before the theme is
    // changed.
    super.setRenditionAt(rendition, row);
    selectionTheme.setRendition(rendition);
  }

} // Ends class SelectionThemeLegend
