/*
 * Gives a provider the table name, coordinate system, spatial, key and style columns, each style
 * column paired with its RenditionType.
 */
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

/**
 * Describes a table to its data provider.
 */
public interface TableDescHelper
{
    String getTableName();

    CoordSys getCoordSys();

    String getSpatialColumn();

    String[] getPrimaryKeyColumns();

    String getRenditionColumn();

    RenditionType getRenditionType();

    String getLabelRenditionColumn();

    RenditionType getLabelRenditionColumnType();
}
