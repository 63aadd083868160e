package com.zalberio.graphics;

/**
 * How a gradient continues past its first and last stops.
 */
public enum SpreadMethod
{
    PAD, REFLECT, REPEAT
}
