package com.zalberio.legend;

import com.zalberio.theme.Theme;

import java.util.Hashtable;

/**
 * The base legend of a theme with a row per value or range; the subclasses add the rows.
 */
public class MultiRowThemeLegend extends ThemeLegend {

    public MultiRowThemeLegend(Theme theme, Hashtable options) {
        super(theme, options);
    }
}
