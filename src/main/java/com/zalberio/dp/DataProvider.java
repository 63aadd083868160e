package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * A source of features. Null column names mean the default columns, a null CoordSys the table's
 * own, and null QueryParams the defaults (QueryParams.m_defaultQP).
 */
public interface DataProvider
{
    void dispose() throws Exception;

    TableInfo getTableInfo(TableDescHelper tableHelper) throws Exception;

    FeatureSet queryAll(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys, QueryParams queryParams)
        throws Exception;

    FeatureSet queryAtPoint(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys, DoublePoint point,
                            CoordSys pointCoordSys, QueryParams queryParams) throws Exception;

    /** Features whose column equals the attribute. */
    FeatureSet queryByAttribute(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys,
                                Attribute attribute, String columnName, QueryParams queryParams) throws Exception;

    /**
     * Features that match any of the AttTuples: columns are the returned column names, testColumns
     * the tested column names, operators one AttOperator per tested column.
     */
    FeatureSet queryByAttributes(TableDescHelper tableHelper, CoordSys coordSys, List columns, List testColumns,
                                 List operators, List tuples, QueryParams queryParams) throws Exception;

    FeatureSet queryByPrimaryKey(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys,
                                 PrimaryKey[] primaryKeys, QueryParams queryParams) throws Exception;

    ColumnStatistics queryForColumnStatistics(TableDescHelper tableHelper, String columnName, QueryParams queryParams)
        throws Exception;

    FeatureSet queryInRadius(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys, DoublePoint center,
                             double radius, Unit radiusUnit, QueryParams queryParams) throws Exception;

    FeatureSet queryInRect(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys, DoubleRect rect,
                           QueryParams queryParams) throws Exception;

    FeatureSet queryInRegion(TableDescHelper tableHelper, String[] columnNames, CoordSys coordSys, Geometry region,
                             QueryParams queryParams) throws Exception;
}
