package com.zalberio.legend;

import com.zalberio.graphics.Rendition;
import com.zalberio.theme.OverrideTheme;

import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * The OverrideThemeLegend class represents a legend for an OverrideTheme.
 */
public class OverrideThemeLegend extends ThemeLegend 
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
  private static final String defaultDescription = strings.getString("override");


  /**
   * The OverrideTheme associated with this ThemeLegend.
   */
  private OverrideTheme overrideTheme;


  /**
   * Creates a new OverrideThemeLegend for the theme.
   */
  public OverrideThemeLegend(OverrideTheme theme, Hashtable options) 
   {
    super(theme, options);
    overrideTheme = theme;
    String description = null;
    // Hashtable holds no null values, so a missing key falls back to the bundle's "override" text;
    // a value that is not a String throws ClassCastException.
    if(options != null && options.containsKey(DESCRIPTION))
      description = (String) options.get(DESCRIPTION);
    if (description == null)
      description = defaultDescription;
    // The legend always starts with exactly one row, showing the theme's common rendition.
    addRow(overrideTheme.getCommonRendition(), description);
   }

  
  public void setRenditionAt(Rendition rendition, int row)
   {
    // The row index is checked by the panel first, so a bad row throws before the theme is
    // changed.
    super.setRenditionAt(rendition, row);
    overrideTheme.setCommonRendition(rendition);
   }

 } // Ends class OverrideThemeLegend
