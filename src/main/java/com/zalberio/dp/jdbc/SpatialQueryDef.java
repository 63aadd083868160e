package com.zalberio.dp.jdbc;

import java.io.Serializable;

/**
 * The SQL of a database layer, as a QueryBuilder is given it and returns it qualified.
 */
public class SpatialQueryDef implements Serializable {

    private final String query;

    public SpatialQueryDef(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
