/*
 * Supplies localized strings by key, here the title text for an invalid value.
 */
package com.zalberio.beans.util;

import java.util.ListResourceBundle;

public class BeansUtilStrings extends ListResourceBundle {
    static final Object[][] contents = {
        {"validate_title", "Invalid value"}
    };

    public Object[][] getContents() {
        return contents;
    }
}
