package com.zalberio.dp;

/**
 * An attribute or column type that an operation cannot handle.
 */
public class UnsupportedTypeException extends RuntimeException
{
    public UnsupportedTypeException()
    {
    }

    public UnsupportedTypeException(String message)
    {
        super(message);
    }
}
