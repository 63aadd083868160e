/*
 * Serializable type-safe enumeration of five text-rendering keywords. Each constant keeps the
 * keyword returned by getValue and an ordinal from construction order. readResolve turns a
 * deserialized copy into the shared constant at that ordinal, because the transient keyword is not
 * serialized.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class TextRendering implements Serializable {
    
    public static final TextRendering AUTO = new TextRendering("auto");
    public static final TextRendering INHERIT = new TextRendering("inherit");
    public static final TextRendering OPTIMIZE_SPEED = new TextRendering("optimizeSpeed");
    public static final TextRendering OPTIMIZE_LEGIBILITY= new TextRendering("optimizeLegibility");
    public static final TextRendering GEOMETRIC_PRECISION = new TextRendering("geometricPrecision");
    
    private final transient String name;

    private TextRendering(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * AUTO is 0 and INHERIT is 1, because ordinals follow declaration order rather than any
     * keyword order.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("TextRendering: [value=")
            .append(name).append("]").toString();
    }
    public String getValue() {
        return this.name;
    }
    Object readResolve() throws ObjectStreamException
    {
        return values[ordinal]; // Canonicalize
    }
    /**
     * Mirrors the declaration order, including INHERIT in second place, so each ordinal finds its
     * own constant.
     */
    private final static TextRendering[] values = {AUTO, INHERIT,
                                                OPTIMIZE_SPEED, OPTIMIZE_LEGIBILITY,
                                                GEOMETRIC_PRECISION};
}
