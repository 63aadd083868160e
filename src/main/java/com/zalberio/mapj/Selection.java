package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.util.ObjectUtils;
import com.zalberio.util.Verify;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>Selection</code> class provides methods to manipulate a set of
 * objects which are of interest.
 *
 * <p> The objects stored in this
 * collection are <code>PrimaryKey</code>s.
 * Modifying a <code>PrimaryKey</code> while it is in the collection is not recommended.
 */
public class Selection implements Serializable
{
    /**
     * Empty array used as the type template when converting keys to an array.
     */
    private static final PrimaryKey[] EMPTY_KEYS = new PrimaryKey[0];

    /**
     * The <code>PrimaryKey</code>s of interest. Uses a LinkedHashSet so that the
     * insertion order is preserved (LinkedHashSet).
     */
    protected Set keys;

    /**
     * Event support for notifying observers of changes to this instance.
     */
    protected transient SelectionEventSupport eventSupport;

    /**
     * Constructs an empty <code>Selection</code>.
     */
    public Selection()
    {
        // LinkedHashSet keeps keys in the order they were first added; getPrimaryKeys returns them
        // in that order.
        super();
        keys = new LinkedHashSet();

        // Create event support
        eventSupport = new SelectionEventSupport(this, this);
    }

    /**
     * Constructs new instance of <code>Selection</code> using the given instance
     * as a model to copy.
     *
     * @param source the instance to make this instance a copy of.
     * @throws Exception if there is a problem copying source.
     */
    protected Selection(Selection source) throws Exception
    {
        // Each key is copied, so changing a key in the source later does not alter this selection.
        keys = new LinkedHashSet();

        synchronized (source.keys)
        {
            Iterator i = source.keys.iterator();

            // Copy the keys from the source
            while (i.hasNext())
                keys.add(new PrimaryKey((PrimaryKey)i.next()));
        }

        // Copy the listeners from the source
        eventSupport = new SelectionEventSupport(this, this, source.eventSupport);
    }


    /**
     * Adds the feature's <code>PrimaryKey</code> to this <code>Selection</code>, if the
     * <code>PrimaryKey</code> is not present.
     *
     * @param feature the <code>Feature</code> whose <code>PrimaryKey</code> will be added to this
     *        <code>Selection</code>.
     * @return true if the <code>Feature</code> <code>PrimaryKey</code>
     *         is not currently present in this <code>Selection</code>.
     * @throws MissingPrimaryKeyException if the Feature does not contain a PrimaryKey.
     * @throws Exception if the <code>PrimaryKey</code> cannot be added to this instance.
     * @throws NullPointerException if feature is null.
     */
    public boolean add(Feature feature) throws MissingPrimaryKeyException, Exception
    {
        // Null is rejected here, unlike contains(Feature), which answers false for null.
        Verify.notNull(feature, "feature");
        return addFeature(feature, true);
    }

    /**
     * Adds the given <code>PrimaryKey</code> to this <code>Selection</code>, if the
     * <code>PrimaryKey</code> is not present.
     *
     * @param key the <code>PrimaryKey</code> to be added to this <code>Selection</code>.
     * @return true if the <code>PrimaryKey</code>
     * is not currently present in this <code>Selection</code>.
     * @throws NullPointerException if primaryKey is null.
     */
    public boolean add(PrimaryKey key)
    {
        Verify.notNull(key, "key");
        return addKey(key, true);
    }

    /**
     * Removes the <code>PrimaryKey</code> of the given <code>Feature</code> from this
     * <code>Selection</code>, if it is present.
     *
     * @param feature the <code>Feature</code> whose <code>PrimaryKey</code> will be removed from this
     * <code>Selection</code>.
     * @return true if the <code>PrimaryKey</code> is successfully removed or false if the <code>PrimaryKey</code>
     * is not present.
     * @throws MissingPrimaryKeyException if the Feature does not contain a PrimaryKey.
     * @throws Exception if the <code>PrimaryKey</code> cannot be removed from this instance.
     * @throws NullPointerException if feature is null.
     */
    public boolean remove(Feature feature) throws MissingPrimaryKeyException, Exception
    {
        Verify.notNull(feature, "feature");
        PrimaryKey primaryKey = feature.getPrimaryKey();

        if (primaryKey == null)
            throw new MissingPrimaryKeyException("The feature does not contain a PrimaryKey");

        return removeKey(primaryKey, true);
    }

    /**
     * Removes the given <code>PrimaryKey</code> from this <code>Selection</code>,
     * if it is present.
     *
     * @param key the <code>PrimaryKey</code> to be removed from this <code>Selection</code>.
     * @return true if the <code>PrimaryKey</code> is successfully removed or false if the
     * <code>PrimaryKey</code> is not present.
     */
    public boolean remove(PrimaryKey key)
    {
        return removeKey(key, true);
    }

    /**
     * Removes the given <code>PrimaryKey</code> from this <code>Selection</code>,
     * if it is present.
     *
     * @param key the <code>PrimaryKey</code> to be removed from this <code>Selection</code>.
     * @param fireEvent true if event should be fired.
     * @return true if the <code>PrimaryKey</code> is successfully removed or false if the
     * <code>PrimaryKey</code> is not present.
     */
    private boolean removeKey(PrimaryKey key, boolean fireEvent)
    {
        boolean removed;

        // The event is fired while holding the keys lock, so a listener reading this selection
        // sees it after the removal.
        synchronized (keys)
        {
            removed = keys.remove(key);

            // Fire the event
            if (removed && fireEvent)
                eventSupport.fireSelectionEvent("FeatureRemoved", new PrimaryKey[]{ key });
        }

        return removed;
    }


    /**
     * Adds the <code>PrimaryKey</code>s of the given <code>FeatureSet</code> to this
     * <code>Selection</code>, provided that they are not present.
     *
     * <p>Features are added until the end of the FeatureSet is reached. If an
     * error occurs, the keys added by this call are removed again.
     *
     * @param fs the <code>FeatureSet</code> whose <code>PrimaryKey</code>s will be added to this
     *        <code>Selection</code>.
     * @return true if the add and corresponding event has happened.
     * @throws Exception if features cannot be added to this instance.
     * @throws NullPointerException if fs is null.
     *
     * @see #addSelectionListener
     */
    public boolean add(FeatureSet fs) throws MissingPrimaryKeyException, Exception
    {
        Verify.notNull(fs, "fs");
        // Holds copies of only the keys this call actually added, which are the ones the rollback
        // may remove.
        ArrayList fResult = new ArrayList();

        // Keep adding features until the end of the set
        try
        {
            Feature feature;

            while ((feature = fs.getNextFeature()) != null)
            {
                // Events are suppressed per key so that one batch event describes the whole set.
                if (addFeature(feature, false))
                    fResult.add(new PrimaryKey(feature.getPrimaryKey()));
            }

            // Return true if any keys were added
            boolean added = !fResult.isEmpty();

            // An empty feature set, or one whose keys are all present already, returns false and
            // fires no event.
            if (added)
            {
                PrimaryKey[] addedKeys = (PrimaryKey[])fResult.toArray(EMPTY_KEYS);
                eventSupport.fireSelectionEvent("FeatureSetAdded", addedKeys);
            }

            return added;
        }
        catch(Exception e)
        {
            // Roll back any transactions
            for (int i = 0; i < fResult.size(); i++)
                removeKey((PrimaryKey)fResult.get(i), false);

            // The original exception is rethrown after the rollback.
            throw e;
        }
    }

    /**
     * The keys that this <code>Selection</code> manipulates are removed and the
     * collection is emptied.
     * <p>
     * @return true if this <code>Selection</code> changed as a result of the call.
     */
    public boolean clear()
    {
        boolean hasKeys = !keys.isEmpty();

        if (hasKeys)
        {
            synchronized (keys)
            {
                // Copy the current keys before clearing
                PrimaryKey[] removedKeys = (PrimaryKey[])keys.toArray(EMPTY_KEYS);

                keys.clear();

                // Fire event
                eventSupport.fireSelectionEvent("FeaturesRemoved", removedKeys);
            }

        }

        return hasKeys;
    }


    /**
     * Gets the <code>PrimaryKey</code>s in this <code>Selection</code>.
     *
     * @return the <code>PrimaryKey</code>s in this <code>Selection</code>.
     */
    public PrimaryKey[] getPrimaryKeys()
    {
        // The array is new, but its elements are the stored keys themselves, not copies.
        synchronized (keys)
        {
            return (PrimaryKey[])keys.toArray(EMPTY_KEYS);
        }
    }


    /**
     * Gets a value indicating whether the <code>PrimaryKey</code> of the given <code>Feature</code> is
     * contained within this <code>Selection</code>.
     *
     * @param feature the <code>Feature</code> whose <code>PrimaryKey</code>
     * will be tested for containment.
     * @return true if this <code>Selection</code> contains the <code>PrimaryKey</code> of
     * the <code>Feature</code>.
     * @throws MissingPrimaryKeyException if the Feature does not contain a PrimaryKey.
     * @throws Exception if the <code>PrimaryKey</code> cannot be tested.
     */
    public boolean contains(Feature feature) throws MissingPrimaryKeyException, Exception
    {
        // A null feature is treated as not contained rather than as an error.
        if (feature != null)
        {
            PrimaryKey primaryKey = feature.getPrimaryKey();
            if (primaryKey == null)
                throw new MissingPrimaryKeyException("The feature does not contain a PrimaryKey");
            // Lookup uses the key's own equality, so a feature's key matches the stored copy made
            // by addKey.
            return contains(primaryKey);
        }
        else
            return false;
    }

    /**
     * Gets a value indicating whether the given <code>PrimaryKey</code> is
     * contained within this <code>Selection</code>.
     *
     * @param primaryKey the <code>PrimaryKey</code> to be tested for containment.
     * @return true if this <code>Selection</code> contains the <code>primaryKey</code>,
     * otherwise, false.
     */
    public boolean contains(PrimaryKey primaryKey)
    {
        return (primaryKey != null) && keys.contains(primaryKey);
    }

    /**
     * Adds an <code>SelectionListener</code>.
     *
     * @param listener the <code>SelectionListener</code> to be added.
     */
    public void addSelectionListener(SelectionListener listener)
    {
        eventSupport.addEventListener(listener);
    }

    /**
     * Removes an <code>SelectionListener</code>.
     *
     * @param listener the <code>SelectionListener</code> to be removed.
     */
    public void removeSelectionListener(SelectionListener listener)
    {
        eventSupport.removeEventListener(listener);
    }

    /**
     * Returns the number of <code>PrimaryKey</code> contained in this <code>Selection</code>.
     *
     * @return the number of <code>PrimaryKey</code> contained in this <code>Selection</code>.
     */
    public int size()
    {
        return keys.size();
    }


    /**
     * Adds the given <code>Feature</code>'s <code>PrimaryKey</code> to this <code>Selection</code>, provided it is not present.
     *
     * @param feature the <code>Feature</code> whose <code>PrimaryKey</code> will be added to this <code>Selection</code>.
     * @param fireEvent true if an event should be fired.
     * @return true if the <code>Feature</code>'s <code>PrimaryKey</code> is not currently present in this <code>Selection</code>.
     * @throws MissingPrimaryKeyException if the Feature does not contain a PrimaryKey.
     * @throws Exception if the <code>PrimaryKey</code> cannot be added.
     */
    protected boolean addFeature(Feature feature, boolean fireEvent) throws MissingPrimaryKeyException, Exception
    {
        PrimaryKey primaryKey = feature.getPrimaryKey();
        if (primaryKey == null)
            throw new MissingPrimaryKeyException("The feature does not contain a PrimaryKey");
        return addKey(primaryKey, fireEvent);
    }

    /**
     * Adds the given <code>PrimaryKey</code> to this <code>Selection</code>, if the
     * <code>PrimaryKey</code> is not present.
     *
     * @param primaryKey the <code>PrimaryKey</code> to be added to this <code>Selection</code>.
     * @param fireEvent true if an event should be fired.
     * @return true if the <code>PrimaryKey</code> is not currently present in this <code>Selection</code>.
     */
    protected boolean addKey(PrimaryKey primaryKey, boolean fireEvent)
    {
        boolean added;

        synchronized (keys)
        {
            // A copy of the key is stored
            added = keys.add(new PrimaryKey(primaryKey));

            // Fire the event
            if (added && fireEvent)
                eventSupport.fireSelectionEvent("FeatureAdded", new PrimaryKey[] { primaryKey });
        }

        return added;
    }

    /**
     * Implementation of the <code>Serializable</code> interface.
     *
     * @param out the <code>ObjectOutputStream</code> that describes this <code>Selection</code> object.
     * @throws IOException if object stream cannot be written to.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        synchronized (keys)
        {
            out.defaultWriteObject();
        }
    }

    /**
     * Implementation of the <code>Serializable</code> interface.
     *
     * @param in the <code>ObjectInputStream</code> that defines this <code>Selection</code> object.
     * @throws ClassNotFoundException if class cannot be found while reading object stream.
     * @throws IOException if object stream cannot be read from.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        // eventSupport is transient, so a fresh support with no listeners replaces it; listeners
        // registered before serialization are not restored here.
        in.defaultReadObject();

        // Create the event support
        eventSupport = new SelectionEventSupport(this, this);
    }


    /**
     * Returns true if this instance is equal to and contains all of the
     * same keys as the Selection passed in.
     *
     * @param o the other <code>Object</code> to test against.
     * @return true if this instance is equal to and contains all of the same keys
     * as the Selection passed in.
     */
    public boolean equals(Object o)
    {
        // Only the keys take part in equality; listeners are ignored.
        if (!(o instanceof Selection))
            return false;
        Selection s = (Selection) o;

        return ObjectUtils.equals(this.keys, s.keys);
    }

    /**
     * Gets a hashcode for this instance.
     *
     * @return the hash code for this instance.
     */
    public int hashCode()
    {
        int result = 23;
        // For example, with a key hash of 5 the result is 37 * 23 + 5 = 856.
        result = 37 * result + ObjectUtils.hashCode(this.keys);
        return result;
    }


}
