package com.zalberio.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pool of reusable double[] buffers, used when preparing geometry. It keeps at most
 * maxArrays released buffers; new buffers are at least minLength long.
 */
public class DoubleArrayCache implements Serializable {
    private final int m_maxArrays;
    private final int m_minLength;
    private transient ArrayList m_free;

    public DoubleArrayCache(int maxArrays, int minLength) {
        m_maxArrays = maxArrays;
        m_minLength = minLength;
    }

    /** A buffer of at least the given length; its contents are undefined. */
    public synchronized double[] get(int length) {
        if (m_free != null) {
            for (int i = m_free.size() - 1; i >= 0; i--) {
                double[] a = (double[]) m_free.get(i);
                if (a.length >= length) {
                    m_free.remove(i);
                    return a;
                }
            }
        }
        return new double[Math.max(length, m_minLength)];
    }

    /** Gives a buffer back for reuse. */
    public synchronized void release(double[] a) {
        if (a == null) {
            return;
        }
        if (m_free == null) {
            m_free = new ArrayList();
        }
        if (m_free.size() >= m_maxArrays) {
            m_free.remove(0);
        }
        m_free.add(a);
    }
}
