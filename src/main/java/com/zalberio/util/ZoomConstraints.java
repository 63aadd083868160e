package com.zalberio.util;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import java.io.Serializable;

/**
 * A zoom range. When zoom-aware, the owner is visible only while the zoom lies between the
 * minimum and maximum (inclusive); a null limit is open.
 */
public class ZoomConstraints implements Serializable {
    private boolean m_zoomAware;
    private Distance m_minZoom;
    private Distance m_maxZoom;

    public ZoomConstraints() {
    }

    public ZoomConstraints(ZoomConstraints toCopy) {
        m_zoomAware = toCopy.m_zoomAware;
        m_minZoom = toCopy.m_minZoom;
        m_maxZoom = toCopy.m_maxZoom;
    }

    public boolean isZoomAware() {
        return m_zoomAware;
    }

    public void setZoomAware(boolean zoomAware) {
        m_zoomAware = zoomAware;
    }

    public Distance getMinZoom() {
        return m_minZoom;
    }

    public void setMinZoom(Distance minZoom) {
        m_minZoom = minZoom;
    }

    public Distance getMaxZoom() {
        return m_maxZoom;
    }

    public void setMaxZoom(Distance maxZoom) {
        m_maxZoom = maxZoom;
    }

    /** True unless zoom-aware with the zoom (in the given units) outside the range. */
    public boolean isVisible(double zoom, LinearUnit units) {
        if (!m_zoomAware) {
            return true;
        }
        if (m_minZoom != null && zoom < m_minZoom.getScalarValue(units)) {
            return false;
        }
        return m_maxZoom == null || zoom <= m_maxZoom.getScalarValue(units);
    }
}
