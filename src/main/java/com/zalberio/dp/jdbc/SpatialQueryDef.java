package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;

import java.io.Serializable;

/**
 * The SQL of a database layer together with what a QueryBuilder needs to qualify it: the
 * spatial column (or the X and Y columns) and the coordinate system of the geometries.
 */
public class SpatialQueryDef implements Serializable {

    private final String query;
    private final String spatialColumn;
    private final String xColumn;
    private final String yColumn;
    private final CoordSys coordSys;

    public SpatialQueryDef(String query, String spatialColumn, String xColumn, String yColumn,
                           CoordSys coordSys) {
        this.query = query;
        this.spatialColumn = spatialColumn;
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.coordSys = coordSys;
    }

    /** A definition holding only SQL, as a QueryBuilder returns it. */
    public SpatialQueryDef(String query) {
        this(query, null, null, null, null);
    }

    public String getQuery() {
        return query;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public String getXColumn() {
        return xColumn;
    }

    public String getYColumn() {
        return yColumn;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }
}
