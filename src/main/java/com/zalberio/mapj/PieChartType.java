package com.zalberio.mapj;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Whether pie charts are drawn as full circles or as half circles.
 */
public final class PieChartType implements Serializable {

    public static final PieChartType FULL_PIES = new PieChartType("full", 360);
    public static final PieChartType HALF_PIES = new PieChartType("half", 180);

    private final String m_type;
    private final int m_range;

    private PieChartType(String type, int range) {
        m_type = type;
        m_range = range;
    }

    /**
     * The angle in degrees that the sections of one pie share.
     */
    public int getRange() {
        return m_range;
    }

    public String toString() {
        return m_type;
    }

    Object readResolve() throws ObjectStreamException {
        return m_type.equals(HALF_PIES.m_type) ? HALF_PIES : FULL_PIES;
    }
}
