package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_es extends ListResourceBundle {
    /**
     * Spanish texts for both keys; the two trailing spaces separate the prefix from the name.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"Gráfico de tarta basado "+"en:"+"  "},
        {"bar_chart_layer_prefix",	"Gráfico de barras basado "+"en:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
