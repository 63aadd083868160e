package com.zalberio.mapj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides an iterator for viewing the contents of layers held in the Map by layer type.
 * For example extracting all feature layers, or retrieving all the layers in the map.
 * Note: This class does not support the <code>remove</code> option.
 *
 */

public class LayerTypeIterator implements Iterator
{
    private Iterator layers;
    private LayerType type;
    private AbstractLayer nextLayer;

    protected LayerTypeIterator(Iterator layers, LayerType type)
    {
        this.layers = layers;
        this.type = type;
    }
    
    /**
     * Gets the type of layer associted with this iterator.
     * @return LayerType.FEATURE if this iterator iterates over feature layers,
     * LayerType.ANALYSIS if it iterates over analysis layers
     * and LayerType.ALL if this iterator iterates over all layers. 
     */
    public LayerType getType() { return type; }
    
    /** 
     * Determines whether more layers exist that this instance can retrieve from its underlying collection.
     * @return true if next would return an element rather than throwing an exception, false if not.
     * @see com.zalberio.mapj.LayerType
     */
    public boolean hasNext()
    {
        // Looks ahead and caches the first matching layer, so repeated calls to hasNext neither
        // skip nor consume extra layers. Layers that do not match are consumed from the underlying
        // iterator, and every element must be an AbstractLayer.
        while (nextLayer == null && layers.hasNext())
        {
            AbstractLayer nextLyr = (AbstractLayer)layers.next();
            
            if (type == LayerType.ALL || 
                (type == LayerType.FEATURE && nextLyr instanceof FeatureLayer) ||
                (type == LayerType.ANALYSIS && nextLyr instanceof AnalysisLayer))
            {
                nextLayer = nextLyr;
                break;
            }
        }
        
        return nextLayer != null;
    }
    
    /** Returns the next layer of the type specified by this iterator.
     * @return the next <code>AbstractLayer</code> in the iteration.
     * @exception NoSuchElementException - iteration has no more elements.
     *
     */
    public Object next()
    {
        Object result = null; 
        
        if (hasNext())
        {
            AbstractLayer nextLyr = nextLayer;
            // The cache is cleared so the next hasNext fetches a new layer.
            nextLayer = null;
            return nextLyr;
        }
        else
        {
            throw new NoSuchElementException();
        }
    }

    public void remove()
    {
        // The look-ahead in hasNext may have moved the underlying iterator past the layer last
        // returned, so removing through it could hit the wrong element.
        throw new UnsupportedOperationException();
    }

}
