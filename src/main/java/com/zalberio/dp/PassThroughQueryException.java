package com.zalberio.dp;

/**
 * A search that a pass-through query layer cannot run.
 */
public class PassThroughQueryException extends Exception
{
    public PassThroughQueryException(String message)
    {
        super(message);
    }
}
