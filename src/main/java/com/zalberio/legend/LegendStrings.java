/*
 * Default English texts of the legend, looked up by key such as "to" or "override"; getContents
 * returns the contents array itself.
 */
package com.zalberio.legend;

import java.util.ListResourceBundle;

public class LegendStrings extends ListResourceBundle {
    static final Object[][] contents = {
        {"to", "to"},
        {"first_char_in_charset", "A"},
        {"override", "All features"},
        {"selection", "Selected features"},
        {"Point", "Point"},
        {"Line", "Line"},
        {"Region", "Region"},
        {"Unknown", "Unknown"}
    };

    public Object[][] getContents() {
        return contents;
    }
}
