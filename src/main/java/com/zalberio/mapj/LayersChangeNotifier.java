package com.zalberio.mapj;

import java.util.Vector;

/**
 * This class supports firing of <code>LayersChangeEvent</code>s to <code>LayersChangeListener</code>'s.
 *
 */

public class LayersChangeNotifier extends EventListenerSupport
{
    /**
     * Creates a new instance of this object.  The source allows
     * our <code>LayersChangeListener</code>'s to interrogate where the event originated.
     *
     * @param source the source of the notifier
     */
    LayersChangeNotifier(Object source)
    {
        // Package-private, so only classes in this package create notifiers.
        super(source);
    }

    /**
     * Fires a layer change event.  If there are no listeners
     * then this method has no effect.  The method after
     * constructing the event synchronously notifies every
     * listener in our listener list supplying it with the event.
     * <p>
     * A copy of the listener vector is cloned and then iterated
     * through so that changes to the listener list during notification
     * do not interfere.
     *
     * @param evtDesc event desc
     * @param layer layer
     */
    public void fireLayersChange(String evtDesc, AbstractLayer layer)
    {
        Vector l;
        synchronized(this)
        {
            if (listeners == null)
                return;
            l = (Vector)listeners.clone();
        }

        // Only built when at least one listener exists.
        LayersChangeEvent lce = new LayersChangeEvent(getSource(), evtDesc, layer);

        for (int i=0; i<l.size(); i++)
        {
            LayersChangeListener lcl = (LayersChangeListener)l.elementAt(i);
            // An exception thrown by a listener stops notification of the listeners after it.
            lcl.layersChange(lce);
        }
    }
}
