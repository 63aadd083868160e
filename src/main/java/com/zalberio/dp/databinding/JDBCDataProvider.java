package com.zalberio.dp.databinding;

import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;

import java.util.Properties;

/**
 * Reads the rows of a plain JDBC table (or query) as features without geometry, to be joined
 * with spatial data. Spatial queries select no rows.
 */
public class JDBCDataProvider extends DBLayerDataProvider {

    public JDBCDataProvider(String url, Properties connectionProperties, String driverClass) {
        super(url, connectionProperties, driverClass);
    }

    protected boolean isUseQuotes(TableDescHelper tdh) {
        return ((JDBCTableDescHelper) tdh).isUseQuotes();
    }

    protected String getSource(TableDescHelper tdh) throws Exception {
        JDBCTableDescHelper h = (JDBCTableDescHelper) tdh;
        return source(tdh, h.getQuery(), h.getOwner(), h.getTableName());
    }
}
