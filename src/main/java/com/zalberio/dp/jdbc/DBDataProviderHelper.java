package com.zalberio.dp.jdbc;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

/**
 * Connection parameters of a database data provider: JDBC URL, connection properties (user,
 * password and driver properties) and the driver class.
 */
public abstract class DBDataProviderHelper extends DataProviderHelper {

    private final String url;
    private final Properties connectionProperties;
    private final String driverClass;

    protected DBDataProviderHelper(String url, Properties connectionProperties, String driverClass) {
        this.url = url;
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
        this.driverClass = driverClass;
    }

    public String getUrl() {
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
