package com.zalberio.util;

import java.io.Serializable;

/**
 * Where a box is placed relative to its anchor point, in device space (y down):
 * 0 upper left, 1 upper centre, 2 upper right, 3 centre left, 4 centre, 5 centre right,
 * 6 lower left, 7 lower centre, 8 lower right.
 */
public final class Position implements Serializable {
    public static final Position UPPER_LEFT = new Position(0);
    public static final Position UPPER_CENTER = new Position(1);
    public static final Position UPPER_RIGHT = new Position(2);
    public static final Position CENTER_LEFT = new Position(3);
    public static final Position CENTER = new Position(4);
    public static final Position CENTER_RIGHT = new Position(5);
    public static final Position LOWER_LEFT = new Position(6);
    public static final Position LOWER_CENTER = new Position(7);
    public static final Position LOWER_RIGHT = new Position(8);
    private static final Position[] ALL = {UPPER_LEFT, UPPER_CENTER, UPPER_RIGHT, CENTER_LEFT,
        CENTER, CENTER_RIGHT, LOWER_LEFT, LOWER_CENTER, LOWER_RIGHT};

    private final int m_value;

    private Position(int value) {
        m_value = value;
    }

    public int intValue() {
        return m_value;
    }

    /**
     * Moves a box centred on the anchor so that it lies on this side of the anchor;
     * CENTER leaves it unchanged.
     */
    public void relocateBounds(DoubleRect r) {
        r.offset((m_value % 3 - 1) * r.width() / 2.0, (m_value / 3 - 1) * r.height() / 2.0);
    }

    private Object readResolve() {
        return ALL[m_value];
    }
}
