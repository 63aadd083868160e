package com.zalberio.concurrent;

/**
 * A thread-safe map whose key set may be walked while entries are removed.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {

    public ConcurrentHashMap() {
    }

    public ConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
