package com.zalberio.graphics;

import java.util.EventObject;

/**
 * Tells a RenderListener about a render: its start, progress and end. At the end it says
 * whether the render was interrupted and whether an error occurred.
 */
public class RenderEvent extends EventObject
{
    private final boolean interrupted;
    private final boolean error;

    public RenderEvent(Object source)
    {
        this(source, false, false);
    }

    public RenderEvent(Object source, boolean interrupted, boolean error)
    {
        super(source);
        this.interrupted = interrupted;
        this.error = error;
    }

    public boolean isInterrupted() { return interrupted; }

    public boolean isErrorOccurred() { return error; }
}
