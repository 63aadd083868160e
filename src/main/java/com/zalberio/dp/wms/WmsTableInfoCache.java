package com.zalberio.dp.wms;

import java.util.Hashtable;

/**
 * The table infos of WMS layers read so far.
 */
public class WmsTableInfoCache
{
    private static final Hashtable cache = new Hashtable();

    public static void clear()
    {
        cache.clear();
    }
}
