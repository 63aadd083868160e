/*
 * Adds an enabled switch to the inherited zoom range, so an owner shows only when it is enabled
 * and the zoom check passes.
 */
package com.zalberio.util;

import com.zalberio.unit.LinearUnit;

/**
 * Zoom constraints plus an enabled flag: a disabled owner is never visible.
 */
public class VisibilityConstraints extends ZoomConstraints {
    private boolean m_enabled = true;

    public VisibilityConstraints() {
    }

    /**
     * Copies the zoom range through the superclass copy constructor, then the switch.
     */
    public VisibilityConstraints(VisibilityConstraints toCopy) {
        super(toCopy);
        m_enabled = toCopy.m_enabled;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isVisible(double zoom, LinearUnit units) {
        return m_enabled && super.isVisible(zoom, units);
    }
}
