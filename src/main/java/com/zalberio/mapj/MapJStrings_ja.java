package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_ja extends ListResourceBundle {
    /**
     * Japanese texts for both keys, each ending in two spaces like the base bundle.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",   "円グラフの生成元:"+"  "},
        {"bar_chart_layer_prefix",   "棒グラフ の"+"生成元:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
