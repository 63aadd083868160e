package com.zalberio.wms.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WMS server client, which this library does not carry: it keeps only the
 * shared cache of server connections and capabilities (keyed by server URL), which
 * CacheType.clearCache empties.
 */
public class WMSServerConnection {
    private static final Map s_cache = new HashMap();

    /** Empties the cache of WMS server connections and capabilities. */
    public static void clearCache() {
        synchronized (s_cache) {
            s_cache.clear();
        }
    }
}
