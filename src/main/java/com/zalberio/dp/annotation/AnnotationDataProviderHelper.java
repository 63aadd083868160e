/*
 * Keeps the TableInfo passed in, without copying it, and returns that same object from
 * getTableInfo; no check rejects null.
 */
package com.zalberio.dp.annotation;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableInfo;

/**
 * Carries the table layout of an annotation layer.
 */
public class AnnotationDataProviderHelper extends DataProviderHelper
{
    private TableInfo tableInfo;

    public AnnotationDataProviderHelper(TableInfo tableInfo)
    {
        this.tableInfo = tableInfo;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }
}
