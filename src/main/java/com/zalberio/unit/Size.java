/*
 * Holds a width and a height as two Distance values. Equality and hash code come from both parts,
 * so they follow the Distance rule of the same value in an equal unit.
 */
package com.zalberio.unit;

import java.io.Serializable;

/**
 * An immutable width and height.
 */
public class Size implements Serializable {
    private final Distance width;
    private final Distance height;

    /**
     * Both parts must be non-null for equals and hashCode to work.
     */
    public Size(Distance width, Distance height) {
        this.width = width;
        this.height = height;
    }

    public Distance getWidth() {
        return width;
    }

    public Distance getHeight() {
        return height;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size s = (Size) o;
        return s.width.equals(width) && s.height.equals(height);
    }

    public int hashCode() {
        return 31 * width.hashCode() + height.hashCode();
    }
}
