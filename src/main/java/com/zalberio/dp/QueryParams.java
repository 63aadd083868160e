package com.zalberio.dp;

import java.io.Serializable;

/**
 * What a query fetches with each feature (geometry, raster, rendition, label point, key, label
 * rendition) and the spatial test it applies.
 */
public class QueryParams implements Serializable
{
    /** The parameters used wherever null is passed: everything but the label point, mbr search. */
    public static QueryParams m_defaultQP = new QueryParams();

    private boolean geometry = true;
    private boolean raster = true;
    private boolean rendition = true;
    private boolean labelPoint = false;
    private boolean primaryKey = true;
    private boolean labelRendition = true;
    private SearchType searchType = SearchType.mbr;

    public QueryParams()
    {
    }

    /** No label rendition; a null search type means mbr. */
    public QueryParams(SearchType searchType, boolean geometry, boolean raster, boolean rendition,
                       boolean labelPoint, boolean primaryKey)
    {
        this(geometry, raster, rendition, labelPoint, primaryKey, false, searchType);
    }

    public QueryParams(boolean geometry, boolean raster, boolean rendition, boolean labelPoint,
                       boolean primaryKey, boolean labelRendition, SearchType searchType)
    {
        this.geometry = geometry;
        this.raster = raster;
        this.rendition = rendition;
        this.labelPoint = labelPoint;
        this.primaryKey = primaryKey;
        this.labelRendition = labelRendition;
        this.searchType = searchType == null ? SearchType.mbr : searchType;
    }

    public boolean getGeometry()
    {
        return geometry;
    }

    public boolean getRaster()
    {
        return raster;
    }

    public boolean getRendition()
    {
        return rendition;
    }

    public boolean getLabelPoint()
    {
        return labelPoint;
    }

    public boolean getPrimaryKey()
    {
        return primaryKey;
    }

    public boolean getLabelRendition()
    {
        return labelRendition;
    }

    public SearchType getSearchType()
    {
        return searchType;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public void setLabelPoint(boolean labelPoint)
    {
        this.labelPoint = labelPoint;
    }
}
