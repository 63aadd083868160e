package com.zalberio.dp.databinding;

import com.zalberio.dp.jdbc.DBDataProviderHelper;

import java.util.Properties;

/**
 * Connection parameters of a plain (non-spatial) JDBC table: URL, connection properties and
 * driver class.
 */
public class JDBCDataProviderHelper extends DBDataProviderHelper {

    public JDBCDataProviderHelper(String url, Properties connectionProperties, String driverClass) {
        super(url, connectionProperties, driverClass);
    }

    public String getURL() {
        return getUrl();
    }
}
