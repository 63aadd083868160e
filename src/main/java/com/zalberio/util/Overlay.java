package com.zalberio.util;

import com.zalberio.graphics.Rendition;
import java.io.Serializable;

/**
 * A deferred overlay: a device point and the rendition to draw there.
 */
public class Overlay implements Serializable {
    private final DoublePoint m_point;
    private final Rendition m_style;

    public Overlay(DoublePoint point, Rendition style) {
        m_point = point;
        m_style = style;
    }

    public DoublePoint getPoint() {
        return m_point;
    }

    public Rendition getStyle() {
        return m_style;
    }
}
