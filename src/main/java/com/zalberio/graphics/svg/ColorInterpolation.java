/*
 * Serializable type-safe enumeration of four colour-interpolation keywords. Each constant keeps
 * its keyword, returned by getValue, and a construction-order ordinal. readResolve swaps a
 * deserialized copy for the constant with the same ordinal, so comparisons with == keep working
 * after serialization.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ColorInterpolation implements Serializable {
 
 
    public static final ColorInterpolation AUTO = new ColorInterpolation("auto");
    public static final ColorInterpolation SRGB = new ColorInterpolation("sRGB");
    public static final ColorInterpolation LINEAR_RGB = new ColorInterpolation("linearRGB");
    public static final ColorInterpolation INHERIT = new ColorInterpolation("inherit");
    
    private final transient String name;

    private ColorInterpolation(String name) {
        this.name = name;
    }
    /**
     * This initializer runs after the constants, which already hold ordinals 0 to 3; a constant
     * declared below this line would start again at 0.
     */
    private static int ordinalCounter = 0;
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("ColorInterpolation: [value=")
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
     * The constants must appear in declaration order, and this array must come after them, or it
     * would hold nulls.
     */
    private final static ColorInterpolation[] values = {AUTO, SRGB,
                                                LINEAR_RGB, INHERIT};
}
