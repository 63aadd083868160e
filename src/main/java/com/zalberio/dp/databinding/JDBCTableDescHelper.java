package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

/**
 * Describes a plain JDBC table (name, owner, quoting) or query. It has no geometry, keys or
 * style columns: those getters return null, so a data binding takes them from the TAB table.
 */
public class JDBCTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;
    private final boolean useQuotes;
    private final String owner;
    private final String query;

    public JDBCTableDescHelper(String tableName, boolean useQuotes, String owner) {
        this.tableName = tableName;
        this.useQuotes = useQuotes;
        this.owner = owner;
        this.query = null;
    }

    /** Describes the rows of a query. */
    public JDBCTableDescHelper(String query) {
        this.tableName = null;
        this.useQuotes = false;
        this.owner = null;
        this.query = query;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isUseQuotes() {
        return useQuotes;
    }

    public boolean isQuery() {
        return query != null;
    }

    public String getQuery() {
        return query;
    }

    public CoordSys getCoordSys() {
        return null;
    }

    public String getSpatialColumn() {
        return null;
    }

    public String[] getPrimaryKeyColumns() {
        return null;
    }

    public String getRenditionColumn() {
        return null;
    }

    public RenditionType getRenditionType() {
        return null;
    }

    public String getLabelRenditionColumn() {
        return null;
    }

    public RenditionType getLabelRenditionColumnType() {
        return null;
    }
}
