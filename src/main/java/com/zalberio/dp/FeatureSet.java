package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * The result of a query, read feature by feature.
 */
public interface FeatureSet
{
    /** The next feature, or null at the end. */
    Feature getNextFeature() throws Exception;

    TableInfo getTableInfo() throws Exception;

    /** The table-wide rendition; may be null. */
    Rendition getRendition() throws Exception;

    void dispose() throws Exception;

    boolean isRewindable();

    void rewind() throws Exception;
}
