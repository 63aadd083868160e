package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_zh_TW extends ListResourceBundle {
    /**
     * Holds the same English texts as the base bundle, with the same trailing spaces.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"Pie Chart based on:"+"  "},
        {"bar_chart_layer_prefix",	"Bar Chart based on:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
