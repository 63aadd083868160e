package com.zalberio.util;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded, thread-safe image cache. It drops the least recently used entry once over
 * capacity, and holds images softly so that memory pressure can purge them.
 */
public class PurgeableImageCache {
    private final Map m_map;

    public PurgeableImageCache(final int capacity) {
        m_map = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > capacity;
            }
        };
    }

    /** The cached image, or null on a miss (or when it was purged). */
    public synchronized Object get(Object key) {
        SoftReference ref = (SoftReference) m_map.get(key);
        Object image = ref == null ? null : ref.get();
        if (ref != null && image == null) {
            m_map.remove(key);
        }
        return image;
    }

    public synchronized void put(Object key, Object image) {
        m_map.put(key, new SoftReference(image));
    }
}
