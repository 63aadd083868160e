package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_it extends ListResourceBundle {
    /**
     * Italian texts for both keys, ending in the same two spaces as other bundles.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"Grafico a torta "+"basato su:"+"  "},
        {"bar_chart_layer_prefix",	"Grafico a barre "+"basato su:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
