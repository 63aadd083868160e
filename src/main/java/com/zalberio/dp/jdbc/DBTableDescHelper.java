package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.TableDescHelperImpl;

/**
 * Describes a database layer: a table (name, owner, quoting) or a pass-through query, its
 * geometry (a spatial column, or X and Y columns, in a coordinate system), its key columns and
 * style columns. Name and key columns live in the param list ("tablename", "idcolumns").
 */
public abstract class DBTableDescHelper extends TableDescHelperImpl {

    private String queryString;
    private final boolean useQuotes;
    private final String owner;
    private final String xColumn;
    private final String yColumn;
    private final int fetchSize;

    protected DBTableDescHelper(String tableName, String queryString, boolean useQuotes, String owner,
                                String[] keyColumns, String spatialColumn, String xColumn,
                                String yColumn, String renditionColumn, RenditionType renditionType,
                                String labelRenditionColumn, RenditionType labelRenditionType,
                                CoordSys coordSys, int fetchSize) {
        super(tableName, keyColumns, spatialColumn, renditionColumn, renditionType,
              labelRenditionColumn, labelRenditionType, coordSys);
        this.queryString = queryString;
        this.useQuotes = useQuotes;
        this.owner = owner;
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.fetchSize = fetchSize;
    }

    /** A copy that can be given another query string without changing this one. */
    public abstract DBTableDescHelper getCopy();

    /** True when the layer is defined by a pass-through query rather than a table. */
    public boolean isQueryLayer() {
        return getTableName() == null;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isUseQuotes() {
        return useQuotes;
    }

    public String getOwner() {
        return owner;
    }

    public String getXColumn() {
        return xColumn;
    }

    public String getYColumn() {
        return yColumn;
    }

    public int getFetchSize() {
        return fetchSize;
    }
}
