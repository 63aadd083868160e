package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_de extends ListResourceBundle {
    /**
     * German texts for the same two keys, each also ending in two spaces.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"Kreisdiagramm auf der "+"Basis von:"+"  "},
        {"bar_chart_layer_prefix",	"Balkendiagramm auf der "+"Basis von:"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
