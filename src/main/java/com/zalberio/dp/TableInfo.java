package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

/**
 * The layout of a table: name, coordinate system, bounds, columns and key.
 * Column types: 1 to 9 (see AnnotationDataProvider for how they map to attribute types).
 */
public interface TableInfo
{
    String getName() throws Exception;

    CoordSys getCoordSys() throws Exception;

    DoubleRect getBounds() throws Exception;

    boolean hasRaster() throws Exception;

    int getColumnCount() throws Exception;

    String getColumnName(int column) throws Exception;

    int getColumnType(int column) throws Exception;

    /** The index of the named column, or -1 when it is absent. */
    int getColumnIndex(String columnName) throws Exception;

    /** The key column indexes, or null when there is no key. */
    int[] getPrimaryKeyInfo() throws Exception;
}
