package com.zalberio.dp.jdbc.db2se;

import com.zalberio.dp.jdbc.DBDataProviderHelper;

import java.util.Properties;

/**
 * Connection parameters of a DB2 Spatial Extender layer.
 */
public class DB2SEDataProviderHelper extends DBDataProviderHelper {

    public DB2SEDataProviderHelper(String url, Properties connectionProperties, String driverClass) {
        super(url, connectionProperties, driverClass);
    }

    /** The DB2 type-4 (pure Java) JDBC driver. */
    public static String getDefaultThinDriverName() {
        return "com.ibm.db2.jcc.DB2Driver";
    }
}
