package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_zh extends ListResourceBundle {
    /**
     * Chinese texts for both keys, each ending in two spaces like the base bundle.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"饼图基于:"+"  "},
        {"bar_chart_layer_prefix",	"直方图基于:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
