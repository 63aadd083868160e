package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * One record: key, geometry (null for raster features), attributes, renditions and raster.
 */
public interface Feature
{
    PrimaryKey getPrimaryKey() throws Exception;

    Geometry getGeometry() throws Exception;

    Attribute getAttribute(int index) throws Exception;

    int getAttributeCount() throws Exception;

    Rendition getRendition() throws Exception;

    Rendition getLabelRendition() throws Exception;

    MIRaster getRaster() throws Exception;
}
