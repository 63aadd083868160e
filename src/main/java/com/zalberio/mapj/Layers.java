package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.Verify;
import com.zalberio.xmlprot.maplayers.DocumentReader;
import com.zalberio.xmlprot.maplayers.MapLayerXml;
import com.zalberio.xmlprot.maplayers.MapPersistenceResolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The <code>Layers</code> class is used for managing and modifying the
 * <code>Layer</code>s in a <code>Map</code>.
 */
public class Layers implements Serializable
{
  /**
   * Holds AbstractLayer instances in drawing order. Index 0 is the first entry, and move and
   * insert work on these indexes.
   */
  protected List layers;

  protected MapJ mapJ;
  
  /**
   * Counts layers whose table helper is the WMS raster helper class. The map's coordinate system
   * is invalidated when the count goes from 0 to 1 and when it returns to 0.
   */
  private int wmsLayerCount = 0;

  Layers(MapJ mapJ)
  {
    this.mapJ = mapJ;
    this.layers = new ArrayList();
  }

    protected void addFromStream(InputStream in, String dpFactory, String providerURL, int coordSys, String coordSysStyle, boolean prependPrefix) throws Exception {
        
        final BufferedInputStream input = new BufferedInputStream(in);
        // The mark lets reset return to the first byte before the stream is handed to a loader.
        input.mark(20);

        // a geoset starts with "!GEOSET", anything else is read as a map definition
        final byte[] bytes = new byte[20];
        // read may return fewer than 20 bytes. The bytes not filled stay zero and only affect the
        // prefix test.
        input.read(bytes);

        // The comparison is case-insensitive and decodes the bytes with the platform default
        // charset.
        if (new String(bytes).toUpperCase().startsWith("!GEOSET")) {
            input.reset();
            addGeoset(input, dpFactory, coordSysStyle);

        }
        else {
            input.reset();
            addMapDefinition(input);
        }
    }
  /**
   * Adds an MDF <code>Layer</code> to the <code>Layers</code> collection.
   *
   * @param mdfFilename The filename that contains the map definition
   * @exception Exception File not found
   */
  public void addMapDefinition(String mdfFilename)
      throws Exception {
    // The stream is closed even when loading fails.
    FileInputStream fis = new FileInputStream(mdfFilename);
    try {
      loadMapDefinition(fis, true, new File(mdfFilename).getParent());
    } finally {
      fis.close();
    }
  }

  /**
   * Adds an MDF <code>Layer</code> to the <code>Layers</code> collection.
   *
   * @param is InputStream for MDF data
   * @exception Exception Bad MDF file or error reading
   */
  public void addMapDefinition(InputStream is) throws Exception {
      loadMapDefinition(is, true, null);
  }

  /**
   * Loads the layers of a map definition into this collection.
   * @param is InputStream for MDF data
   * @param firePeripheralEvent whether to fire a MapDefAdded event
   * @param mapDefLocationDir the folder that relative paths in the definition resolve against (null: none)
   * @throws Exception
   */
  protected void loadMapDefinition(InputStream is, boolean firePeripheralEvent, String mapDefLocationDir) throws Exception {
      final DocumentReader mapDefinitionDocumentReader = new DocumentReader();
      
      try {
        final Document document = mapDefinitionDocumentReader.getDocument(is, false);
        final Element root = document.getRootElement();
        final Element layerList = root.getChild("MapDefinitionLayerList");
        MapPersistenceResolver.loadLayers(this, layerList, mapDefLocationDir);

      } catch(Exception e) {
        throw new RuntimeException(e);
      }
      
      if (firePeripheralEvent) {
        mapJ.layersChangeSupport.fireLayersChange(
            LayersChangeEvent.MAPDEF_ADDED,null);
      }
  }
  
  /**
   * Adds a geoset <code>Layer</code> to the <code>Layers</code> collection.
   *
   * @param geosetFilename The geoset file
   * @param url The URL passed to the geoset loader
   * @param geosetPath The geoset path passed to the geoset loader
   * @exception Exception File not found or error reading
   */
  public void addGeoset(String geosetFilename, String url,
                        String geosetPath) throws Exception {
      FileInputStream fis = new FileInputStream(geosetFilename);
      try {
          this.addGeoset(fis, url, geosetPath);
      } finally {
          fis.close();
      }
  }

  /**
   * Adds a geoset <code>Layer</code> to the <code>Layers</code> collection.
   *
   * @param is InputStream for geoset data
   * @param url The URL passed to the geoset loader
   * @param geosetPath The geoset path passed to the geoset loader
   * @exception Exception Error reading
   */
  public void addGeoset(InputStream is, String url, String geosetPath) throws Exception {
      loadGeoset(is, url, geosetPath, true);
  }

  /**
   * Loads the layers of a geoset into this collection.
   * @param is InputStream for geoset data
   * @param url The URL passed to the geoset loader
   * @param geosetPath The geoset path passed to the geoset loader
   * @param firePeripheralEvent whether to fire a MapDefAdded event
   * @throws Exception
   */
  protected void loadGeoset(InputStream is, String url, String geosetPath, boolean firePeripheralEvent) throws Exception {
      // The bytes are decoded with the platform default charset. The event is fired only if
      // GeosetLoader.load returns normally.
      final BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
      GeosetLoader.load(mapJ, br, geosetPath, null, 0, url, false);
      if (firePeripheralEvent) {
          mapJ.layersChangeSupport.fireLayersChange(
              LayersChangeEvent.MAPDEF_ADDED,null);
      }
  }
    
  /**
   * Creates a <code>Layer</code> and adds it at the end of the <code>Layers</code> collection.
   *
   * @param dp dp to search against
   * @param tdHelper    description of the table to add, for its data provider
   */
  public AbstractLayer addLayer(DataProviderRef dp,
                          TableDescHelper tdHelper,
                          String title)
                          throws Exception {
      // A position of -1 means append at the end.
      return createAndAddLayer(dp, tdHelper, title, -1, true);
  }

  /**
   * Creates a <code>Layer</code> and inserts it at the index given.
   *
   * @param dp dp to search against
   * @param tdHelper    description of the table to add, for its data provider
   */
  public AbstractLayer insertLayer(DataProviderRef dp,
                             TableDescHelper tdHelper,
                    		     int pos,
                             String title)
                          throws Exception {
    return createAndAddLayer(dp, tdHelper, title, pos, true);
  }

  /**
   * Implementation for addLayer/insertLayer.
   */
  protected AbstractLayer createAndAddLayer(DataProviderRef dpRef,
                                      TableDescHelper tdHelper,
                                      String title,
                                      int pos,
                                      boolean isUserInitiated) throws Exception {
    // Both arguments are checked before the layer is created, so a null argument adds nothing and
    // fires no event.
    Verify.notNull(dpRef, "dpRef");
    Verify.notNull(tdHelper, "tdHelper");

    AbstractLayer layer = LayerFactory.createLayer(mapJ, dpRef, tdHelper, title);
    addLayerAt(layer, pos, isUserInitiated);
    return layer;
  }
  
  /**
   * Adds a <code>Layer</code> from a named map to the <code>Layers</code> collection.
   *
   * @param context The naming context
   * @param mapName The name of the map to add as a layer to this map
   * @exception Exception Exception opening
   */
  public AbstractLayer addNamedLayer(Context context, String mapName)
      throws Exception {
	    Verify.notNull(context, "context");
	    Verify.notNull(mapName, "resourceName");
	    
	    // The element is built and added by MapLayerXml. The returned layer may be of any type,
	    // unlike the legacy add methods below.
	    final Element mapLayerElement = MapLayerXml.createNamedLayer(context, mapName);
	    return addLayerElement(mapLayerElement, -1, true);
  }

  /**
   * Adds a <code>Layer</code> from a named map to the <code>Layers</code> collection.
   *
   * @param serviceURL The URL for the service
   * @param mapName The name of the map to add as a layer to this map
   * @exception Exception Exception opening
   */
  public AbstractLayer addNamedLayer(String serviceURL, String coordSysStyle, String mapName)
        throws Exception {
	    Verify.notNull(serviceURL, "providerURL");
	    Verify.notNull(mapName, "resourceName");
	    
	    final Element mapLayerElement = MapLayerXml.createNamedLayer(serviceURL, null, mapName);
	    return addLayerElement(mapLayerElement, -1, true);
	}

    public AbstractLayer insertNamedLayer(Context context, String mapName, int pos)
        throws Exception {
	    Verify.notNull(context, "context");
	    Verify.notNull(mapName, "resourceName");
	    
	    final Element mapLayerElement = MapLayerXml.createNamedLayer(context, mapName);
	    return addLayerElement(mapLayerElement, pos, true);
	}

  public AbstractLayer insertNamedLayer(String serviceURL, String coordSysStyle, String mapName, int pos)
        throws Exception {
	    Verify.notNull(serviceURL, "providerURL");
	    Verify.notNull(mapName, "resourceName");
	    
	    final Element mapLayerElement = MapLayerXml.createNamedLayer(serviceURL, null, mapName);
	    return addLayerElement(mapLayerElement, pos, true);
	}

	/**
	 * The layer element is wrapped in a MapDefinitionLayer element before it is passed to
	 * MapLayerXml.addLayer, the same way addLegacyLayerElement does.
	 */
	protected AbstractLayer addLayerElement(final Element mapLayerElement, int pos, boolean isUserInitiated) throws Exception {  
		final Element mapDefinitionLayer = new Element("MapDefinitionLayer");
	    mapDefinitionLayer.addContent(mapLayerElement);
	    return MapLayerXml.addLayer(this, mapDefinitionLayer, pos, isUserInitiated);
	}

/**
 * The Layer wrapper itself is the object stored in the collection, so the returned instance is the
 * one get and remove find.
 */
public Layer add(DataProviderRef dpRef,
        TableDescHelper tdHelper,
        String title) throws Exception {
	final Layer layer = LayerFactory.createLegacyLayer(mapJ, dpRef, tdHelper, title);
	this.addLayerAt(layer, -1, true);
	return layer;
}

public Layer insert(DataProviderRef dpRef,
        TableDescHelper tdHelper,
		     int pos,
        String title)
     throws Exception {
	final Layer layer = LayerFactory.createLegacyLayer(mapJ, dpRef, tdHelper, title);
	this.addLayerAt(layer, pos, true);
	return layer;
}
  
public Layer add(Context context, String mapName) throws Exception {
	final Element mapDefinition = MapLayerXml.createNamedLayer(context, mapName);
	return addLegacyLayerElement(mapDefinition, -1, true);
}

public Layer add(String serviceURL, String coordSysStyle, String mapName) throws Exception {
	final Element mapDefinition = MapLayerXml.createNamedLayer(serviceURL, null, mapName);
	return addLegacyLayerElement(mapDefinition, -1, true);
}

public Layer insert(Context context, String mapName, int pos) throws Exception {
	final Element mapDefinition = MapLayerXml.createNamedLayer(context, mapName);
	return addLegacyLayerElement(mapDefinition, pos, true);
}

public Layer insert(String serviceURL, String coordSysStyle, String mapName, int pos) throws Exception {
	final Element mapDefinition = MapLayerXml.createNamedLayer(serviceURL, null, mapName);
	return addLegacyLayerElement(mapDefinition, pos, true);
}

/**
 * Here the list holds the layer MapLayerXml created, and the caller receives a new wrapper around
 * it, not the stored object.
 */
protected Layer addLegacyLayerElement(final Element mapDefinition, int pos,
		boolean fireEvent) throws Exception {
    final Element mapDefinitionLayer = new Element("MapDefinitionLayer");
    mapDefinitionLayer.addContent(mapDefinition);
    final AbstractLayer abstrLayer = MapLayerXml.addLayer(this, mapDefinitionLayer, pos, fireEvent);
    if (abstrLayer instanceof FeatureLayer) {
        return new Layer((FeatureLayer)abstrLayer);
    }
    // The layer has already been added to the collection when this exception is thrown.
    throw new IllegalArgumentException("Can't add a named analysis layer via deprecated add/insert methods.");
}

  /**
   * Removes a <code>Layer</code> at index from the <code>Layers</code> collection.
   *
   * @param i The index of the <code>Layer</code> to remove
   * @see #remove(String)
   */
  public void remove(int i) {
      // An invalid index throws IndexOutOfBoundsException from List.get before anything changes.
      removeLayerAt(i, true);
  }

  /**
   * Removes the <code>Layer</code> with the given <code>title</code>.
   *
   * @param title The name of the <code>Layer</code> to be removed
   * @see #remove(int)
   */
  public void remove(String title) {
    // An unknown title changes nothing and fires no event. A null title throws a
    // NullPointerException.
    removeLayerNamed(title, true);
  }

  /**
   * Removes all the <code>Layer</code>s.
   *
   * @see #remove(int)
   * @see #remove(String)
   */
  public void removeAll() {
      this.clearLayers(true);
  }

  /**
   * Moves a <code>Layer</code> from one index to another in the drawing order.
   *
   * @param origin The index of the <code>Layer</code> to move
   * @param destination The destination of the moved <code>Layer</code>
   * @see #indexOf(String)
   */
  public void move(int origin, int destination) {
    this.moveLayer(origin, destination, true);
  }

  /**
   * Returns the number of the <code>Layer</code>s in the <code>Layers</code>
   * collection.
   *
   * @return The number of the <code>Layer</code>s
   * @see #elementAt(int)
   * @see #getLayer(String)
   */
  public int size() {
    return layers.size();
  }

  /**
   * Returns the index of the <code>Layer</code> given the <code>title</code>.
   *
   * @param title The name of the <code>Layer</code>
   * @return The index of the <code>Layer</code>
   * @see #elementAt(int)
   * @see #getLayer(String)
   * @see #remove(int)
   */
  public int indexOf(String title) {
	// Names are matched ignoring case, and the first match wins. A layer with a null name never
	// matches. Returns -1 when none matches.
	int index = 0;
    for (final Iterator it = this.iterator(LayerType.ALL); it.hasNext(); index++) {
        final AbstractLayer layer = (AbstractLayer)it.next();
        if (title.equalsIgnoreCase(layer.getName()))
          return index;
    }

    return -1;
  }
  
  public AbstractLayer get(int pos) {
      return (AbstractLayer) layers.get(pos);
  }

  /**
   * pos counts only layers of the given type. For example, with FEATURE, pos 1 returns the second
   * feature layer, whatever other layers lie between.
   */
  public AbstractLayer get(int pos, LayerType layerType) {
	  if (pos < 0) {
		  throw new IndexOutOfBoundsException("pos must be greater than or equal to 0.");
	  }
	  
	  final Iterator it = iterator(layerType);
	  
	  // Layers before pos are skipped, and the one at pos is returned. When the iterator runs out
	  // first, the loop ends and the exception below is thrown.
	  for (int i = 0; it.hasNext() && i <= pos; i++) {
		  if (i >= pos) {
			  return (AbstractLayer)it.next();
		  }
		  it.next();
	  }
	  throw new IndexOutOfBoundsException("pos must be less than the number of layers of the requested type.");
  }

  /**
   * Gets the parameter <code>Layer</code> if it exists
   *
   * @param title The title of the <code>Layer</code> to be returned
   * @return The <code>Layer</code>
   * @see #remove(String)
   * @see #getLayer(String)
   * @see #indexOf(String)
   */
  public AbstractLayer get(String title) {
	  return get(title, LayerType.ALL);
  }
  
  /**
   * Returns the first layer of the type whose name matches ignoring case, or null. A null title
   * throws a NullPointerException.
   */
  public AbstractLayer get(String title, LayerType layerType) {
    AbstractLayer currentLayer = null;

    for (final Iterator it = iterator(layerType); it.hasNext(); ) {
      currentLayer = (AbstractLayer)it.next();
      if (title.equalsIgnoreCase(currentLayer.getName()))
        return currentLayer;
    }
    
    return null;
  }
  
  public Iterator iterator(LayerType layerType) {
	  return new LayerTypeIterator(layers.iterator(), layerType);
  }
  
  /** 
   * Wraps get(pos, LayerType.FEATURE) in a <code>Layer</code>.
   */
  public Layer elementAt(int pos) {
	  return new Layer((FeatureLayer) get(pos, LayerType.FEATURE));
  }

  /** 
   * Wraps get(title, LayerType.FEATURE) in a <code>Layer</code>, or returns null if there is none.
   */
  public Layer getLayer(String title) {
	  final FeatureLayer fl = (FeatureLayer) get(title, LayerType.FEATURE); 
	  return (fl != null)? new Layer(fl) : null;
  }
  
  /** 
   * Returns the first feature layer with the given name at or after the given
   * position among the feature layers, wrapped in a <code>Layer</code>.
   */
  public Layer getLayer(String name, int occurrence) {
	  final Iterator it = iterator(LayerType.FEATURE);
	  	  
	  for (int i = 0; it.hasNext(); i++) {
		  if (i < occurrence) {
			  it.next();
		  }
		  else {
			  final FeatureLayer fl = (FeatureLayer)it.next();
			  if (name.equalsIgnoreCase(fl.getName())) {
				  return new Layer(fl);
			  }
		  }
	  }
	  return null;
  }
  
  
  /**
   * Clones the current <code>Layers</code> collection
   * into a new object and returns it.
   */
  public Object clone() {
    // The clone shares the same MapJ. Copies are appended without events, and the WMS count is
    // rebuilt through addLayerAt. A layer whose copy throws is printed and left out, so the clone
    // can be smaller.
    final Layers tempLayers = new Layers(mapJ);
    for (int i = 0; i < layers.size(); i++) {
      try {
    	tempLayers.addLayerAt(((AbstractLayer)layers.get(i)).getCopy(), -1, false);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return tempLayers;
  }

  // Internal implementations; the boolean decides whether a layers change event is fired.
  
  protected void addLayerAt(AbstractLayer layerToAdd, int pos, boolean firePeripheralEvent) {
	  
	  // The helper class is compared by exact name, so subclasses of it are not counted.
	  if (layerToAdd instanceof FeatureLayer && ((FeatureLayer)layerToAdd).getTableDescHelper().getClass().getName().equals("com.zalberio.dp.wms.WMSRasterTableDescHelper")) {
		  wmsLayerCount++;
		  // Only the first WMS layer invalidates the coordinate system. Later ones just raise the
		  // count.
		  if (wmsLayerCount == 1) {
			  mapJ.invalidateCoordSys();
		  }
	  }
	  
	  // Any other position is passed to List.add, which accepts 0 through size().
	  if (pos == -1) {
		  layers.add(layerToAdd);
	  }
	  else {
		  layers.add(pos, layerToAdd);
	  }
	  
	  if (firePeripheralEvent) {
		  mapJ.layersChangeSupport.fireLayersChange(LayersChangeEvent.LAYER_ADDED, layerToAdd);
      }
  }

  protected void moveLayer(int origin, int destination, boolean firePeripheralEvent) {
    // sz is the last valid index, and both indexes must lie in 0..sz.
    int sz = layers.size() - 1;

    if (origin < 0 || destination < 0 || origin > sz || destination > sz)
      throw new IllegalArgumentException();

    AbstractLayer lo = get(origin);
    // After the removal, destination indexes the shortened list. For example, [A,B,C] with
    // move(0,2) gives [B,C,A].
    layers.remove(origin);
    layers.add(destination, lo);

    if (firePeripheralEvent) {
    	mapJ.layersChangeSupport.fireLayersChange(LayersChangeEvent.LAYER_MOVED,lo);
    }
  }

  protected void removeLayerAt(int pos, boolean firePeripheralEvent) {
	 this.removeLayerInstance((AbstractLayer)layers.get(pos), firePeripheralEvent);
  }
  
  protected void removeLayerNamed(String title, boolean firePeripheralEvent) {
    this.removeLayerInstance(get(title), firePeripheralEvent);
  }
  
  
  
  private void removeLayerInstance(AbstractLayer l, boolean firePeripheralEvent) {
	  // Removal uses List.remove, which matches by equals. A layer not in the list changes nothing
	  // and fires no event.
	  if (layers.remove(l)) {
	      // Checking that WMS layers are present keeps the count from going below zero.
	      if (this.wmsLayersPresent() && l instanceof FeatureLayer && ((FeatureLayer)l).getTableDescHelper().getClass().getName().equals("com.zalberio.dp.wms.WMSRasterTableDescHelper")) {
	    	  wmsLayerCount--;
	    	  if (!this.wmsLayersPresent()) { mapJ.invalidateCoordSys(); }
	      }
		  if (firePeripheralEvent) {
			  mapJ.layersChangeSupport.fireLayersChange(LayersChangeEvent.LAYER_REMOVED, l);
		  }
	  }
  }
  
  protected void clearLayers(boolean firePeripheralEvent) {
	  // Clearing an empty collection fires no event.
	  if (!layers.isEmpty()) {
		  // The coordinate system is invalidated only when WMS layers were present.
		  if (this.wmsLayersPresent()) {
			  wmsLayerCount = 0;
			  mapJ.invalidateCoordSys();
		  }
		  
		  layers.clear();
		  
		  if (firePeripheralEvent) {
			  mapJ.layersChangeSupport.fireLayersChange(LayersChangeEvent.LAYERS_REMOVED, null);
		  }
	  }
  }
  
  public boolean wmsLayersPresent() {
	  return (wmsLayerCount != 0);
  }

}
