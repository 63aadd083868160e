package com.zalberio.mapj;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EventListener;
import java.util.Vector;

/**
 * Base class that keeps the event listeners of an event source and
 * serializes those listeners that are serializable.
 */
public abstract class EventListenerSupport implements Serializable
{
    /**
     * Serialized with this object, so the source must itself be serializable or writeObject fails.
     */
    protected Object source;
    /**
     * Null until the first listener is added; subclasses treat null as no listeners. Written by
     * hand in writeObject.
     */
    protected transient Vector listeners;
    
    /**
     * Creates a new instance of this object.
     *
     * @param source the source of the event
     */
    public EventListenerSupport(Object source)
    {
        this.source = source;
    }
    
    /**
     * Gets the source of this instance.
     * 
     * @return the source of this instance.
     */
    public Object getSource() { return source; }
    
    /**
     * Adds a listener.
     *
     * @param l the listener to add
     */
    public synchronized void addEventListener(EventListener l)
    {
        // Null listeners are ignored, and a listener equal to one already registered is not added
        // again.
        if (l == null)
            return;

        // Create listeners Vector if not created
        if (listeners == null)
            listeners = new Vector();

        // Add it
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    /**
     * Removes a listener.
     *
     * @param l the listener to remove
     */
    public synchronized void removeEventListener(EventListener l)
    {
        if (l == null)
            return;

        if (listeners == null)
            return;
        
        listeners.removeElement(l);
    }
    
    
    /**
     * Implementation of the <code>Serializable</code> interface.
     *
     * @param out the <code>ObjectOutputStream</code> that describes this <code>EventListenerSupport</code> object.
     * @throws IOException if object stream cannot be written to.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Default fields go first and the listeners follow; readObject must read them in the same
        // order.
        out.defaultWriteObject();

        // Clone the listeners
        Vector list = null;
        
        synchronized(this)
        {
            if (listeners != null)
                list = (Vector)listeners.clone();
        }

        // Write out all the serializable listeners
        if (list != null)
        {
            for (int i=0; i<list.size(); i++)
            {
               EventListener l = (EventListener)list.elementAt(i);

               // Listeners that are not Serializable are left out and are missing after
               // deserialization.
               if (l instanceof Serializable)
                  out.writeObject(l);
            }
        }

        // Terminate the listeners
        out.writeObject(null);
    }

    /**
     * Implementation of the <code>Serializable</code> interface.
     *
     * @param in the <code>ObjectInputStream</code> that defines this  <code>EventListenerSupport</code> object.
     * @throws ClassNotFoundException if class cannot be found while reading object stream.
     * @throws IOException if object stream cannot be read from.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();

        // Build the listeners
        EventListener l = (EventListener)in.readObject();

        while (l != null)
        {
            // Re-registered through addEventListener, which recreates the Vector and drops
            // duplicates.
            addEventListener(l);
           
            // Get the next listener
            l = (EventListener)in.readObject();
        }
    }    
    
}
