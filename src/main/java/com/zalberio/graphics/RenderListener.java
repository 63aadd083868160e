package com.zalberio.graphics;

import java.util.EventListener;

/**
 * Receives the begin, update and end events of a render.
 */
public interface RenderListener extends EventListener
{
    public void begin(RenderEvent e);

    public void update(RenderEvent e);

    public void end(RenderEvent e);

    /** Milliseconds that must pass between two update events. */
    public int getNotificationRate();
}
