package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * The result of a raster query: the one image feature, or nothing when the feature is null.
 */
public class RasterFeatureSet implements FeatureSet
{
    private TableInfo tableInfo;
    private Rendition rendition;
    private FeatureImpl feature;
    private boolean read = false;

    public RasterFeatureSet(TableInfo tableInfo, Rendition rendition, FeatureImpl feature)
    {
        this.tableInfo = tableInfo;
        this.rendition = rendition;
        this.feature = feature;
    }

    public Feature getNextFeature()
    {
        if (read)
            return null;
        read = true;
        return feature;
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
        read = false;
    }
}
