package com.zalberio.dp.tab;

import com.zalberio.dp.DataProviderHelper;

/**
 * Carries the directory that holds the TAB tables.
 */
public class TABDataProviderHelper extends DataProviderHelper
{
    private String directory;

    public TABDataProviderHelper(String directory)
    {
        this.directory = directory;
    }

    public String getDirectory()
    {
        return directory;
    }
}
