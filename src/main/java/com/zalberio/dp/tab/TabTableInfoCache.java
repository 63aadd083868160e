package com.zalberio.dp.tab;

import java.util.Hashtable;

/**
 * The table infos of TAB tables read so far, keyed by file.
 */
public class TabTableInfoCache
{
    private static final Hashtable cache = new Hashtable();

    public static void clear()
    {
        cache.clear();
    }
}
