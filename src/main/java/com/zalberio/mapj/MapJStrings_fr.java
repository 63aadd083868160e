package com.zalberio.mapj;

import java.util.ListResourceBundle;

public class MapJStrings_fr extends ListResourceBundle {
    /**
     * French texts keep the space before the colon, then the two trailing spaces.
     */
    static final Object[][] contents = {
        {"pie_chart_layer_prefix",	"Graphique circulaire sur "+"la base de :"+"  "},
        {"bar_chart_layer_prefix",	"Graphique "+"à barres sur "+"la base de :"+"  "}


        };

    /**
    *  Returns the contents of this ListResourceBundle.
    *  @return The contents of this ListResourceBundle.
    */
    public Object[][] getContents() {
        return contents;
    }
}
