/*
 * Serves a list of features one at a time through a cursor; getNextFeature returns null once past
 * the end, and rewind resets the cursor so the same list can be read again. The list is held by
 * reference, not copied.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.List;

/** Features held in memory, read in list order; rewindable. */
public class ListFeatureSet implements FeatureSet
{
    private final TableInfo tableInfo;
    private final Rendition rendition;
    private final List features;
    private int next;

    public ListFeatureSet(TableInfo tableInfo, Rendition rendition, List features)
    {
        this.tableInfo = tableInfo;
        this.rendition = rendition;
        this.features = features;
    }

    public Feature getNextFeature()
    {
        // The cursor advances only when a feature is returned, so further calls at the end keep
        // returning null.
        return next < features.size() ? (Feature) features.get(next++) : null;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    public Rendition getRendition()
    {
        return rendition;
    }

    public void dispose()
    {
    }

    public boolean isRewindable()
    {
        return true;
    }

    public void rewind()
    {
        next = 0;
    }
}
