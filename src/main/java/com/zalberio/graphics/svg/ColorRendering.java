/*
 * Serializable type-safe enumeration of four colour-rendering keywords. Each constant keeps the
 * keyword returned by getValue and an ordinal taken from construction order. On deserialization,
 * readResolve returns the shared constant at that ordinal, because the transient keyword itself is
 * not written to the stream.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ColorRendering implements Serializable {
    
    public static final ColorRendering AUTO = new ColorRendering("auto");
    public static final ColorRendering OPTIMIZE_SPEED = new ColorRendering("optimizeSpeed");
    public static final ColorRendering OPTIMIZE_QUALITY = new ColorRendering("optimizeQuality");
    public static final ColorRendering INHERIT = new ColorRendering("inherit");
    
    private final transient String name;

    private ColorRendering(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * The constants get 0 to 3; the counter is then reset to 0 by its own later initializer.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("ColorRendering: [value=")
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
     * Indexed by ordinal, so the entries must follow declaration order.
     */
    private final static ColorRendering[] values = {AUTO, OPTIMIZE_SPEED,
                                                OPTIMIZE_QUALITY, INHERIT};
}
