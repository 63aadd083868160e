package com.zalberio.mapj;

import com.zalberio.util.Position;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base properties of the bar chart layers: the bar width and the prefix of the layer name.
 */
public abstract class BarChartProperties extends ChartProperties {

    private static final ResourceBundle m_rb = ResourceBundle.getBundle("com.zalberio.mapj.MapJStrings");
    private static final String BARS_PREFIX = m_rb.getString("bar_chart_layer_prefix");

    /** The default width of a bar, or of a group of side by side bars. */
    public static final float DEFAULT_WIDTH = 12f;

    /** The width of a bar, or the total width of a group of side by side bars. */
    float m_width = DEFAULT_WIDTH;

    /** Scratch shape of the bar being drawn. */
    transient Rectangle2D.Float m_rect = new Rectangle2D.Float();

    protected BarChartProperties() {
        super();
        m_pos = Position.CENTER;
    }

    /**
     * Bars are centred on the feature's anchor point by default.
     */
    protected BarChartProperties(List fieldNames) {
        super(fieldNames);
        m_pos = Position.CENTER;
    }

    protected BarChartProperties(BarChartProperties source) {
        super(source);
        m_width = source.m_width;
    }

    public float getWidth() {
        return m_width;
    }

    public void setWidth(float width) {
        m_width = width;
    }

    /**
     * Computes the layer name by prefixing the given name, and stores it.
     */
    public String computeName(String mapJName) {
        StringBuffer sb = new StringBuffer(BARS_PREFIX);
        sb.append(mapJName);
        m_name = sb.toString();
        return m_name;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        m_rect = new Rectangle2D.Float();
    }
}
