/*
 * Adds write operations to a DataProvider: adding, updating and deleting features by PrimaryKey,
 * and creating a table from a TableInfo.
 */
package com.zalberio.dp;

import com.zalberio.util.IncompatibleFeatureException;

/**
 * A data provider whose tables and features can be changed.
 */
public interface UpdateableDataProvider extends DataProvider
{
    /**
     * Returns the PrimaryKey that the added feature gets in the table.
     */
    PrimaryKey addFeature(TableDescHelper tableHelper, Feature feature) throws IncompatibleFeatureException, Exception;

    PrimaryKey updateFeature(TableDescHelper tableHelper, PrimaryKey primaryKey, Feature feature)
        throws IncompatibleFeatureException, Exception;

    void deleteFeature(TableDescHelper tableHelper, PrimaryKey primaryKey) throws Exception;

    void createTable(TableInfo tableInfo) throws Exception;
}
