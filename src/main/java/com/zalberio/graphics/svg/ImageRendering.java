package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Closed set of image-rendering keywords; getValue returns the keyword, such as "optimizeQuality".
 * Deserialization maps back onto these constants.
 */
public final class ImageRendering implements Serializable {
    
    public static final ImageRendering AUTO = new ImageRendering("auto");
    public static final ImageRendering OPTIMIZE_SPEED = new ImageRendering("optimizeSpeed");
    public static final ImageRendering OPTIMIZE_QUALITY = new ImageRendering("optimizeQuality");
    public static final ImageRendering INHERIT = new ImageRendering("inherit");
    
    private final transient String name;

    private ImageRendering(String name) {
        this.name = name;
    }
    private static int ordinalCounter = 0;
    /**
     * AUTO is 0 and INHERIT is 3, following declaration order. Only this ordinal is serialized.
     */
    private final int ordinal = ordinalCounter++;
    public String toString() {
        return new StringBuffer().append("ImageRendering: [value=")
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
     * The order must match the declarations, because readResolve indexes by ordinal.
     */
    private final static ImageRendering[] values = {AUTO, OPTIMIZE_SPEED,
                                                    OPTIMIZE_QUALITY, INHERIT};
}
