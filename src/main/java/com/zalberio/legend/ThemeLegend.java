package com.zalberio.legend;

import com.zalberio.theme.Theme;

import java.util.Hashtable;

/**
 * The base legend of one feature theme, titled with the theme's name. The options are the init
 * parameters of LegendImpl ("geomtype", "labelorder").
 */
public class ThemeLegend extends LegendImpl {

    public ThemeLegend(Theme theme, Hashtable options) {
        super(theme.getName(), options);
    }
}
