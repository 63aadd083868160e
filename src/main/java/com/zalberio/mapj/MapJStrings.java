package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings extends ListResourceBundle {
    /**
     * Keys must match those in every locale bundle; each prefix ends in two spaces before the
     * layer name.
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
