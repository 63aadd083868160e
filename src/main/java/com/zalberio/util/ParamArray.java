package com.zalberio.util;

import java.io.Serializable;

/**
 * An array value held inside a ParamList.
 */
public class ParamArray implements Serializable {
    private final int[] m_values;

    public ParamArray(int[] values) {
        m_values = values.clone();
    }

    public String toString() {
        return java.util.Arrays.toString(m_values);
    }
}
