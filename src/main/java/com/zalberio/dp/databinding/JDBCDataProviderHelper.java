package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

/**
 * Connection parameters of a plain (non-spatial) JDBC table: URL, connection properties and
 * driver class.
 */
public class JDBCDataProviderHelper extends DataProviderHelper {

    private final String url;
    private final Properties connectionProperties;
    private final String driverClass;

    public JDBCDataProviderHelper(String url, Properties connectionProperties, String driverClass) {
        this.url = url;
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
        this.driverClass = driverClass;
    }

    public String getURL() {
        return url;
    }

    /** The live property set (not a copy). */
    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
