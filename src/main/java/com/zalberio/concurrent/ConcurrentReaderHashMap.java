package com.zalberio.concurrent;

/**
 * A thread-safe map built for many readers.
 */
public class ConcurrentReaderHashMap extends java.util.concurrent.ConcurrentHashMap {

    public ConcurrentReaderHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
