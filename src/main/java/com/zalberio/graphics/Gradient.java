package com.zalberio.graphics;

/**
 * A colour gradient used as a paint.
 */
public interface Gradient
{
    public static enum Type { LINEAR, RADIAL }

    public Type getType();
}
