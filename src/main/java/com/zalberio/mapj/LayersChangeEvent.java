package com.zalberio.mapj;

import java.util.EventObject;

/**
 * The <code>LayersChangeEvent</code> class describes a change to the Layers object.
 */


public class LayersChangeEvent extends EventObject 
{
    /**
     * Holds one of the constants below. Layers fires MAPDEF_ADDED and LAYERS_REMOVED with a null
     * layer.
     */
    String eventName;
    AbstractLayer layer;

    /**
     * If a MapDefinition is added.
     */
    public static final String MAPDEF_ADDED = "MapDefAdded";

    /**
     * If a MapDefinition is loaded.
     */
    public static final String MAPDEF_LOADED = "MapDefLoaded";
     
    /**
     * If a layer is added to MapJ.
     */
    public static final String LAYER_ADDED = "LayerAdded";
     
    /**
     * If a layer is moved.
     */
    public static final String LAYER_MOVED = "LayerMoved";
     
    /**
     * If a layer is removed from MapJ.
     */
    public static final String LAYER_REMOVED = "LayerRemoved";
    
    /**
     * If all layers are removed from MapJ.
     */
    public static final String LAYERS_REMOVED = "LayersRemoved";
     
    /** If a Layer's TableInfo is created. */
    public static final String TABLEINFO_CREATED = "TableInfoCreated";

    /**
     * If no value was set.
     */
    public static final String UNSPECIFIED = "Unspecified";

    /**
     * Constructs a LayersChangeEvent. 
     *
     * @param source      the Object to which the event originally occurred
     * @param eventName name of the event
     * @param layer layer associated with this event.
     */
    LayersChangeEvent(Object source, String eventName, AbstractLayer layer) {
	super(source);
	this.eventName = eventName;
	this.layer = layer;
    }
 
    public String getEventName() {
	return eventName;
    }

    public AbstractLayer getLayer() {
	return layer;
    }
}
