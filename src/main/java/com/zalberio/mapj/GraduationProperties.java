package com.zalberio.mapj;

import com.zalberio.dp.Attribute;

import java.io.Serializable;

/**
 * How chart sizes are graduated: the method, the data value drawn at full size (null: derived
 * from the data) and that full size.
 */
public class GraduationProperties implements Serializable {

    /** The default full size, equal to AnalysisLayerProperties.DEFAULT_SIZE. */
    public static final float DEFAULT_SIZE = AnalysisLayerProperties.DEFAULT_SIZE;

    private GraduationMethod m_method = GraduationMethod.SQUARE_ROOT;
    private Attribute m_value;
    private float m_size = DEFAULT_SIZE;

    public GraduationProperties() {}

    public GraduationProperties(GraduationProperties toCopy) {
        m_method = toCopy.m_method;
        m_value = (toCopy.m_value != null) ? new Attribute(toCopy.m_value) : null;
        m_size = toCopy.m_size;
    }

    public GraduationMethod getMethod() {
        return m_method;
    }

    public void setMethod(GraduationMethod method) {
        m_method = method;
    }

    /**
     * @return the data value graduated to the full size, or null when the largest value of the
     * data is used.
     */
    public Attribute getValue() {
        return m_value;
    }

    public void setValue(Attribute value) {
        m_value = value;
    }

    public float getSize() {
        return m_size;
    }

    public void setSize(float size) {
        m_size = size;
    }
}
