package com.zalberio.dp.annotation;

import com.zalberio.dp.util.TableDescHelperImpl;

/**
 * Names a table of an annotation provider ("tablename"; may be null).
 */
public class AnnotationTableDescHelper extends TableDescHelperImpl
{
    public AnnotationTableDescHelper(String tableName)
    {
        if (tableName != null)
            getParamList().put("tablename", tableName);
    }
}
