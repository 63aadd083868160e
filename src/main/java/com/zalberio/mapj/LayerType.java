/*
 * Fixed layer kinds compared by identity, each named by its type string.
 */
package com.zalberio.mapj;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kinds of layer held by Layers; used to filter iterations.
 */
public final class LayerType implements Serializable {

    public static final LayerType ALL = new LayerType("all");
    public static final LayerType FEATURE = new LayerType("feature");
    public static final LayerType ANALYSIS = new LayerType("analysis");

    private final String m_type;

    private LayerType(String type) {
        m_type = type;
    }

    public String toString() {
        return m_type;
    }

    /**
     * Returns the matching constant so identity comparisons survive deserialization; an
     * unrecognized string resolves to ALL.
     */
    Object readResolve() throws ObjectStreamException {
        if (m_type.equals(FEATURE.m_type)) return FEATURE;
        if (m_type.equals(ANALYSIS.m_type)) return ANALYSIS;
        return ALL;
    }
}
