package com.zalberio.dp.tab;

import java.util.Hashtable;

/**
 * The TAB tables read so far (their table info with the features, or the raster's registration),
 * keyed by file.
 */
public class TabTableInfoCache
{
    private static final Hashtable cache = new Hashtable();

    static Object get(String file)
    {
        return cache.get(file);
    }

    static void put(String file, Object table)
    {
        cache.put(file, table);
    }

    public static void clear()
    {
        cache.clear();
    }
}
