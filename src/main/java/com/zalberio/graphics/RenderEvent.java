package com.zalberio.graphics;

import java.util.EventObject;

/**
 * Tells a RenderListener about a render: its start, progress and end. The end's interrupted
 * and error flags are taken but not kept: no listener reads them.
 */
public class RenderEvent extends EventObject
{
    public RenderEvent(Object source)
    {
        super(source);
    }

    public RenderEvent(Object source, boolean interrupted, boolean error)
    {
        super(source);
    }
}
