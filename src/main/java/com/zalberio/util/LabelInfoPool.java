/*
 * Recycles LabelInfo objects: get takes the most recently returned one or makes a new one, and put
 * keeps returned objects only while fewer than 256 are held.
 */
package com.zalberio.util;

import com.zalberio.labeltheme.LabelInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A thread-safe pool of LabelInfo objects; get hands out a cleared object.
 */
public class LabelInfoPool implements Serializable
{
    private static final int MAX_SIZE = 256;
    /**
     * Being transient, the list is null after deserialization, so the pool then always allocates
     * and put discards.
     */
    private final transient ArrayList free = new ArrayList();

    public LabelInfo get()
    {
        LabelInfo info = null;
        synchronized (this) {
            if (free != null && !free.isEmpty()) info = (LabelInfo) free.remove(free.size() - 1);
        }
        if (info == null) return new LabelInfo();
        // Runs outside the lock because the removed object now belongs only to this caller.
        info.reset();
        return info;
    }

    public void put(LabelInfo info)
    {
        if (info == null) return;
        synchronized (this) {
            if (free != null && free.size() < MAX_SIZE) free.add(info);
        }
    }
}
