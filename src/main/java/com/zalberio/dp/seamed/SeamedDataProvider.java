package com.zalberio.dp.seamed;

import java.util.Hashtable;

/**
 * Seamed tables (one table made of many). Only the cache of their table infos is used.
 */
public class SeamedDataProvider
{
    private static final Hashtable tableInfoCache = new Hashtable();

    public static void clearTableInfoCache()
    {
        tableInfoCache.clear();
    }
}
