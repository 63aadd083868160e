/*
 * Serializable type-safe enumeration of six text-decoration keywords, from none to inherit. Each
 * constant keeps its keyword, returned by getValue, and an ordinal from construction order.
 * readResolve maps a deserialized copy to the shared constant at that ordinal, so code can compare
 * decorations with ==.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class TextDecoration implements Serializable {
    
    public static final TextDecoration NONE = new TextDecoration("none");
    public static final TextDecoration UNDERLINE = new TextDecoration("underline");
    public static final TextDecoration OVERLINE = new TextDecoration("overline");
    public static final TextDecoration LINE_THROUGH = new TextDecoration("line-through");
    public static final TextDecoration BLINK = new TextDecoration("blink");
    public static final TextDecoration INHERIT = new TextDecoration("inherit");
    
    private final transient String name;

    private TextDecoration(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * Ordinals run from 0 for NONE to 5 for INHERIT; the counter is reset to 0 by its initializer
     * afterwards.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("[Svg.TextDecoration: ")
                .append("m_value=").append(name).append("]").toString();
    }
    public String getValue() {
        return name;
    }
    Object readResolve() throws ObjectStreamException
    {
        return values[ordinal]; // Canonicalize
    }
    
    /**
     * The order must stay the same as the declarations, since readResolve indexes this array by
     * ordinal.
     */
    private final static TextDecoration[] values = {NONE, UNDERLINE,
                                                OVERLINE, LINE_THROUGH,
                                                BLINK, INHERIT};
}
