package com.zalberio.mapj;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

/**
 * The kinds of analysis layer; each creates its default properties.
 */
public final class AnalysisLayerType implements Serializable {

    public static final AnalysisLayerType PIE_CHART = new AnalysisLayerType("PieChart");
    public static final AnalysisLayerType SIDE_BY_SIDE_BAR_CHART = new AnalysisLayerType("SideBySideBarChart");
    public static final AnalysisLayerType STACKED_BAR_CHART = new AnalysisLayerType("StackedBarChart");

    private final String m_type;

    private AnalysisLayerType(String type) {
        m_type = type;
    }

    /**
     * @param columnNames at least two numeric columns
     * @return new default properties of this type on the columns
     */
    public AnalysisLayerProperties createDefaultAnalysisProperties(List columnNames) {
        if (this == PIE_CHART) return new PieChartProperties(columnNames);
        if (this == SIDE_BY_SIDE_BAR_CHART) return new SideBySideBarChartProperties(columnNames);
        return new StackedBarChartProperties(columnNames);
    }

    /**
     * @return the type of the properties, or null for null properties
     */
    public static AnalysisLayerType getAnalysisLayerType(AnalysisLayerProperties props) {
        return (props == null) ? null : props.getType();
    }

    public String toString() {
        return m_type;
    }

    Object readResolve() throws ObjectStreamException {
        if (m_type.equals(PIE_CHART.m_type)) return PIE_CHART;
        if (m_type.equals(SIDE_BY_SIDE_BAR_CHART.m_type)) return SIDE_BY_SIDE_BAR_CHART;
        return STACKED_BAR_CHART;
    }
}
