package com.zalberio.dp.util;

import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.Collections;

/**
 * The result of a raster query: the one image feature, or nothing when the feature is null.
 */
public class RasterFeatureSet extends ListFeatureSet
{
    public RasterFeatureSet(TableInfo tableInfo, Rendition rendition, FeatureImpl feature)
    {
        super(tableInfo, rendition, feature == null ? Collections.EMPTY_LIST : Collections.singletonList(feature));
    }
}
