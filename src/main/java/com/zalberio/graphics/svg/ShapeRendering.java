/*
 * Serializable type-safe enumeration of five shape-rendering keywords. Each constant keeps its
 * keyword, returned by getValue, and an ordinal from construction order. readResolve exchanges a
 * deserialized copy for the constant at that ordinal, which matters because the transient keyword
 * is lost in the stream.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ShapeRendering implements Serializable {
    
    public static final ShapeRendering AUTO = new ShapeRendering("auto");
    public static final ShapeRendering OPTIMIZE_SPEED = new ShapeRendering("optimizeSpeed");
    public static final ShapeRendering CRISP_EDGES = new ShapeRendering("crispEdges");
    public static final ShapeRendering GEOMETRIC_PRECISION = new ShapeRendering("geometricPrecision");
    public static final ShapeRendering INHERIT = new ShapeRendering("inherit");
    
    private final transient String name;

    private ShapeRendering(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * AUTO through INHERIT get 0 to 4; the counter's own initializer runs after them and resets it
     * to 0.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("ShapeRendering: [value=")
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
     * Listed in declaration order, and declared after the constants so the entries are not null.
     */
    private final static ShapeRendering[] values = {AUTO, OPTIMIZE_SPEED,
                                                    CRISP_EDGES, GEOMETRIC_PRECISION,
                                                    INHERIT};

}
