/*
 * Serializable type-safe enumeration of the three text-anchor positions, each with a name for
 * toString. Serialization keeps only the ordinal, and readResolve returns the matching shared
 * constant.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class TextAnchor implements Serializable {
    
    public static final TextAnchor START = new TextAnchor("START");
    public static final TextAnchor MIDDLE = new TextAnchor("MIDDLE");
    public static final TextAnchor END = new TextAnchor("END");
    
    private final transient String name;

    private TextAnchor(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * START, MIDDLE and END get 0, 1 and 2.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("[TextAnchor: ")
                .append("m_name=").append(name).append("]")
                .toString();
    }

    Object readResolve() throws ObjectStreamException
    {
        return values[ordinal]; // Canonicalize
    }
    
    /**
     * Entries follow declaration order so values[ordinal] resolves correctly.
     */
    private final static TextAnchor[] values = {START, MIDDLE,
                                                END};

}
