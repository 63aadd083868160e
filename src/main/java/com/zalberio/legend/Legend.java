package com.zalberio.legend;

import com.zalberio.graphics.Rendition;

/**
 * A legend: a title and rows that each show a style and its text.
 */
public interface Legend {

    /** The "labelorder" value that lists the rows in the order they were added. */
    String ORDER_ASCENDING = "ascending";

    void addRow(Rendition rendition, String description);
}
