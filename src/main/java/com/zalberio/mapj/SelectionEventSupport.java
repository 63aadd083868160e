/*
 * Delivers selection events to the listeners kept by the base class. The copy constructor starts
 * with the source instance's listeners, so a copied Selection notifies the same listeners.
 * fireSelectionEvent copies the listener Vector under the lock and then calls each listener
 * outside the lock, in the order they were added.
 */
package com.zalberio.mapj;

import com.zalberio.dp.PrimaryKey;

import java.util.Vector;

class SelectionEventSupport extends EventListenerSupport
{
    private final Selection selection;

    SelectionEventSupport(Selection paramSelection, Object paramObject)
    {
        super(paramObject);
        selection = paramSelection;
    }

    SelectionEventSupport(Selection paramSelection, Object paramObject,
            SelectionEventSupport src)
    {
        super(paramObject);
        selection = paramSelection;
        // A source with no listeners leaves this Vector null until a listener is added; the cloned
        // Vector holds the same listener objects.
        if (src.listeners != null)
            listeners = (Vector) src.listeners.clone();
    }

    /**
     * Fires a selection event.
     *
     * @param eventTemplate the event template
     * @param keys the keys associated with the event
     */
    protected void fireSelectionEvent(String eventTemplate,
            PrimaryKey[] keys)
    {
        Vector l;
        synchronized (this)
        {
            if (listeners == null)
                return;
            // Looping over a copy means listeners added or removed during notification do not
            // affect this round.
            l = (Vector) listeners.clone();
        }

        // Create the selection event
        SelectionEvent se = new SelectionEvent(getSource(), eventTemplate,
                keys);

        for (int i = 0; i < l.size(); i++)
        {
            SelectionListener sl = (SelectionListener) l.elementAt(i);
            sl.selectionChanged(se);
        }
    }
}
