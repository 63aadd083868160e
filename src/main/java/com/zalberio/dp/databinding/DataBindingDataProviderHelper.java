package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;

/**
 * Connection parameters of a data binding: the directory of the TAB tables and the JDBC
 * connection of the bind data.
 */
public class DataBindingDataProviderHelper extends DataProviderHelper {

    private final TABDataProviderHelper tabHelper;
    private final JDBCDataProviderHelper bindHelper;

    public DataBindingDataProviderHelper(TABDataProviderHelper tabHelper, JDBCDataProviderHelper bindHelper) {
        this.tabHelper = tabHelper;
        this.bindHelper = bindHelper;
    }

    public TABDataProviderHelper getTABDataProviderHelper() {
        return tabHelper;
    }

    public JDBCDataProviderHelper getBindDataProviderHelper() {
        return bindHelper;
    }
}
