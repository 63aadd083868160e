/*
 * Describes a DB2 Spatial Extender layer either as a table, optionally quoted and owner-qualified,
 * or as a pass-through SQL query, and passes every setting to DBTableDescHelper. getCopy rebuilds
 * an equivalent helper through whichever constructor matches the layer kind.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

/**
 * Describes a DB2 Spatial Extender table, or a pass-through query, with its ST_Geometry column.
 */
public class DB2SETableDescHelper extends DBTableDescHelper {

    /**
     * Table form: no query is passed, and the owner and the quoting flag are kept for the table
     * name.
     */
    public DB2SETableDescHelper(String table, boolean useQuotes, String[] keyColumns, String geoColumn,
                                String styleColumn, RenditionType styleType, String labelStyleColumn,
                                RenditionType labelType, CoordSys coordSys, int fetchSize, String owner) {
        super(table, null, useQuotes, owner, keyColumns, geoColumn, null, null, styleColumn, styleType,
              labelStyleColumn, labelType, coordSys, fetchSize);
    }

    /**
     * Query form: no table, no owner and quoting off, so the query string alone names the rows.
     */
    public DB2SETableDescHelper(String query, String[] keyColumns, String geoColumn, String styleColumn,
                                RenditionType styleType, String labelStyleColumn, RenditionType labelType,
                                CoordSys coordSys, int fetchSize) {
        super(null, query, false, null, keyColumns, geoColumn, null, null, styleColumn, styleType,
              labelStyleColumn, labelType, coordSys, fetchSize);
    }

    /**
     * Copies by calling the constructor that matches isQueryLayer, then carries the query string
     * over, so a table layer that also holds one keeps it in the copy.
     */
    public DBTableDescHelper getCopy() {
        DB2SETableDescHelper copy = isQueryLayer()
            ? new DB2SETableDescHelper(getQueryString(), getPrimaryKeyColumns(), getSpatialColumn(),
                                       getRenditionColumn(), getRenditionType(), getLabelRenditionColumn(),
                                       getLabelRenditionColumnType(), getCoordSys(), getFetchSize())
            : new DB2SETableDescHelper(getTableName(), isUseQuotes(), getPrimaryKeyColumns(), getSpatialColumn(),
                                       getRenditionColumn(), getRenditionType(), getLabelRenditionColumn(),
                                       getLabelRenditionColumnType(), getCoordSys(), getFetchSize(), getOwner());
        copy.setQueryString(getQueryString());
        return copy;
    }
}
