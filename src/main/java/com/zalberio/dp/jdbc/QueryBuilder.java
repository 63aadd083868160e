package com.zalberio.dp.jdbc;

import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

/**
 * Supplied by the application for layers defined by a pass-through query: wraps the layer's
 * own SQL (the query of the SpatialQueryDef) with a primary-key or a rectangle filter.
 */
public interface QueryBuilder {

    SpatialQueryDef queryByPrimaryKey(MapJ map, Layer layer, SpatialQueryDef queryDef,
                                      String[] columns, QueryParams queryParams,
                                      String[] keyColumns, PrimaryKey[] keys) throws Exception;

    SpatialQueryDef queryInRectangle(MapJ map, Layer layer, SpatialQueryDef queryDef,
                                     String[] columns, QueryParams queryParams,
                                     DoubleRect bounds) throws Exception;
}
