package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.AbstractLayer;
import com.zalberio.mapj.AnalysisLayer;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.LayerList;
import com.zalberio.mapj.LogProvider;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ZoomConstraints;
import com.zalberio.xmlprot.TypicalAction;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataProviderMapper;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerEx;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;
import com.zalberio.xmlprot.mxtj.qbxmlhandlers.QueryBuilderXMLHandler;
import com.zalberio.xmlprot.mxtj.qbxmlhandlers.QueryBuilderHandlerRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;

import org.jdom.Element;

/**
 * Converts map layers to and from the XML elements of map definition and image request documents.
 * Writing produces MapDefinitionLayer or MapImageRequestLayer elements; reading adds a layer to a
 * Layers list.
 */
public final class MapLayerXml {



  /**
   * Only the initial size of the theme list buffer; more themes simply grow the list.
   */
  private static final int DEFAULT_CAPACITY = 23;

  /**
   * Create a element that represents layer information in a map persistence document.
   * <p/>
   * @param layer the layer to store
   * @param level the level this layer can be found in in the layers list, results in 'Level' attributes value.
   * @param layerCount the total number of layers in the layer list.
   * @param createNamedLayer true if a named layer reference may be written instead of the full layer definition.
   * @return an element for publishing to a client, if the layer is not supported a null may be return.
   * @throws Exception if a problem occurs e.g connection information is not derivable.
   */
  public final static Element createMapPersistenceLayer(final AbstractLayer layer, final int level, final int layerCount, final boolean createNamedLayer) throws Exception {
    // Defaults to no connection name.
    return createMapPersistenceLayer(layer,level,layerCount,createNamedLayer, null);
  }

  /**
   * Create a element that represents layer information in a map persistence document.
   * <p/>
   * @param layer the layer to store
   * @param level the level this layer can be found in in the layers list, results in 'Level' attributes value.
   * @param layerCount the total number of layers in the layer list.
   * @param createNamedLayer true if a named layer reference may be written instead of the full layer definition.
   * @param connectionName the name of the connection element to be used
   * @return an element for publishing to a client, if the layer is not supported a null may be return.
   * @throws Exception if a problem occurs e.g connection information is not derivable.
   */
  public final static Element createMapPersistenceLayer(final AbstractLayer layer, final int level, final int layerCount, final boolean createNamedLayer, final String connectionName) throws Exception{
    final Element mdlElmt = new Element("MapDefinitionLayer");
    mdlElmt.setAttribute("Level", String.valueOf(level));
    mdlElmt.setAttribute("Name", layer.getName());

    final Element visibilityConstraintsElmt = MapCommonElements.createVisibilityConstraints(layer.getVisibilityConstraints());
    if(visibilityConstraintsElmt != null){
      mdlElmt.addContent(visibilityConstraintsElmt);
    }
    //feature layers may carry layer conditions, e.g. selectability.
    final FeatureLayer featureLayer  = (layer instanceof FeatureLayer) ? (FeatureLayer)layer : null;
    if(featureLayer != null){
      final Element layerConditionsElmt = createLayerConditions((FeatureLayer)layer);
      if(layerConditionsElmt != null){
        mdlElmt.addContent(layerConditionsElmt);
      }
    }

    // A reference is written only when the caller allows it, the layer has a resource name, and
    // namedLayerChanged() reports no change. Otherwise the full definition is written.
    if(createNamedLayer && layer.getResourceName() != null && !layer.namedLayerChanged()){
      mdlElmt.addContent(createNamedLayer(layer));
    }
    else{
	    // Every layer that reaches this branch must be a DataLayer; any other type fails the cast
	    // with a ClassCastException.
	    final DataLayer dataLayer = (DataLayer) layer;
	    final TableInfo ti = dataLayer.getTableInfo();

	    if(featureLayer != null && featureLayer.isAnnotationLayer()){
	      //if there is no table info the layer cannot be persisted,
	      //so it is unsupported in MDF storage
	      if(ti == null) return null;
	      final Element annLayerWrapperElmt = new Element("AnnLayer");
	      annLayerWrapperElmt.addContent(MapCommonElements.createAnnotationFeatureSet(featureLayer));
	      mdlElmt.addContent(annLayerWrapperElmt);
	    }
	    else{
	      mdlElmt.addContent(MapCommonElements.createQuery(dataLayer,connectionName));
	      final Element queryBuilderElmt = createQueryBuilder(dataLayer);
	      if(queryBuilderElmt != null){
	        mdlElmt.addContent(queryBuilderElmt);
	      }
	      mdlElmt.addContent(MapCommonElements.createConnection(dataLayer,connectionName));
	      mdlElmt.addContent(MapCommonElements.createPrimaryKey(ti));
	    }
	    if (featureLayer != null) {
	      final Element featureGeometryElmt = createFeatureGeometry((FeatureLayer)layer);
        if (featureGeometryElmt != null) {
          mdlElmt.addContent(featureGeometryElmt);
        }
	      // Render dependency falls as the level rises. With layerCount 5, level 1 gives (5 + 1 -
	      // 1) * 10 = 50 and level 5 gives 10.
	      final int dependencyRender = ((layerCount + 1 - level) * 10);
	      final Element textLabels = createTextLabels((FeatureLayer)layer, dependencyRender, ((FeatureLayer)layer).getLabelProperties());
	      if (textLabels != null) {
	        mdlElmt.addContent(textLabels);
	      }
	    }
      //Analysis layer support
      else if(layer instanceof AnalysisLayer && ((AnalysisLayer)layer).getAnalysisProperties() != null) {
        mdlElmt.addContent(AnalysisLayerPropertiesParser.publishAnalysisLayerProperties(((AnalysisLayer)layer).getAnalysisProperties()));
      }
    }
    //add application data information
    final Element applicationDataElmt = createApplicationData(layer);
    if(applicationDataElmt != null){
      mdlElmt.addContent(applicationDataElmt);
    }

    return mdlElmt;
  }

  public final static Element createMapPersistenceLayer(final AbstractLayer layer, final int level, final int layerCount) throws Exception{
    // Allows a named reference and uses no connection name.
    return createMapPersistenceLayer(layer, level, layerCount, true);
  }
    /**
   * Create a element that represents layer information in a map persistence document.
   * <p/>
   * @param layer the layer to store
   * @param level the level this layer can be found in in the layers list, results in 'Level' attributes value.
   * @param layerCount the total number of layers in the layer list.
   * @param connectionName the name of the connection element to be used
   * @return an element for publishing to a client, if the layer is not supported a null may be return.
   * @throws Exception if a problem occurs e.g connection information is not derivable.
   */
  public final static Element createMapPersistenceLayer(final AbstractLayer layer, final int level, final int layerCount, final String connectionName) throws Exception{
    // Allows a named reference when the layer qualifies.
    return createMapPersistenceLayer(layer, level, layerCount, true, connectionName);
  }

  /**
   * Create an image request map layer.
   * @param layer the layer to be created
   * @param level the level position which the layer appears in.
   * @param map the MapJ instance which contains layer level and zoom information.
   * @return a <MapImageRequestLayer/> element, or null if an annotation layer has no binary representation.
   * @throws Exception if anything goes wrong
   */
  public final static Element createImageRequestLayer(final AbstractLayer layer, final int level, final MapJ map) throws Exception {
    final Element mapImageRequestDataLayerElmt = new Element("MapImageRequestLayer");
    mapImageRequestDataLayerElmt.setAttribute("Level", Integer.toString(level));
    mapImageRequestDataLayerElmt.setAttribute("Name", layer.getName());
    // The cast runs before the named-layer check, so even a layer sent as a named reference must
    // be a DataLayer.
    final DataLayer dataLayer = (DataLayer) layer;
    final FeatureLayer featureLayer  = (layer instanceof FeatureLayer) ? (FeatureLayer)layer : null;
    //if the map definition file is name able by descriptor, use just that name.
    if(layer.getResourceName() != null && !layer.namedLayerChanged()){
      mapImageRequestDataLayerElmt.addContent(createNamedLayer(layer));
      return mapImageRequestDataLayerElmt;
    }

    if(featureLayer != null && featureLayer.isAnnotationLayer()){
     final Element annotationBinaryRep = MapCommonElements.createAnnotationBinaryRepresentation(featureLayer);
     if(annotationBinaryRep == null){
       // An annotation layer with no binary representation yields no element at all, not an empty
       // layer.
       return null;
     }
     final Element annLayerElmt = new Element("AnnLayer");
     annLayerElmt.addContent(annotationBinaryRep);
     mapImageRequestDataLayerElmt.addContent(annLayerElmt);
    }
    else {
	     if (dataLayer.isQueryLayer()) {
	        //override the query.
	        final QueryBuilder qb = dataLayer.getQueryBuilder();

	        if(qb == null){
	          final String warningStr = new StringBuffer("Layer: ")
	          .append(layer.getName())
	          .append(", has no QueryBuilder object.")
	          .append("This may cause significant inefficiency when rendering.").toString();
	         if(LogProvider.getLog().isWarnEnabled()){
	           LogProvider.getLog().warn(warningStr);
	         }
	          mapImageRequestDataLayerElmt.addContent(MapCommonElements.createQuery(dataLayer));
	        }
          else {
            String[] columns = null;
            boolean retrieveLabelColumns = false;
            if (featureLayer != null) {
              // The label columns below are added into this same set. An empty set leaves columns
              // null for the rectangle query.
              final Set labelColumns = featureLayer.getThemeList().getEnabledThemeColumns(map.getZoom(), map.getDistanceUnits());
              retrieveLabelColumns = featureLayer.isAutoLabel();
              if (retrieveLabelColumns) {
                final BaseLabelProperties labelProps = featureLayer.getLabelProperties();
                final ZoomConstraints labelZoom = labelProps.getZoomConstraints();
                if (labelZoom.isVisible(map.getZoom(), map.getDistanceUnits())) {
                  labelColumns.addAll(labelProps.getLabelColumns());
                }
                labelColumns.addAll(featureLayer.getLabelThemeList().getEnabledThemeColumns(map.getZoom(), map.getDistanceUnits()));
              }
              // Columns stay null when there are no theme or label columns to add.
              if (labelColumns.size() > 0) {
                columns = (String[]) labelColumns.toArray(new String[0]);
              }

            }
            //repeat the query and store the original sql statement
            //create QueryParams
            final QueryParams qp =
                new QueryParams(true, true, true, retrieveLabelColumns, false, retrieveLabelColumns, SearchType.mbr);
            final DoubleRect bounds = map.getBounds();
            //transform the bounds to the datalayer
            final DBTableDescHelper tableDescHelper = (DBTableDescHelper) dataLayer.getTableDescHelper();

            if(!map.getNumericCoordSys().equals(tableDescHelper.getCoordSys())){
              // The transform writes the result back into the same rectangle, so from here on the
              // bounds are in the table's coordinate system. The transform is skipped when the two
              // systems are already equal.
              new CoordTransform(map.getNumericCoordSys(),tableDescHelper.getCoordSys()).forward(bounds,bounds);
            }
            final SpatialQueryDef sqd = dataLayer.getSpatialQueryDef(tableDescHelper);
            final String originalSql = sqd.getQuery();
            // The helper's query string is replaced only for as long as it takes to build the
            // query element. Built from the rectangle query, the element sends just the rows
            // inside the map bounds with the chosen columns.
            tableDescHelper.setQueryString(qb.queryInRectangle(map,
                                                               new Layer(dataLayer),
                                                               sqd,
                                                               columns,
                                                               qp,
                                                               bounds).getQuery());
            final Element queryElmt = MapCommonElements.getLayerXMLHandler(dataLayer).createQueryElement(tableDescHelper);

            //restore the query
            tableDescHelper.setQueryString(originalSql);

            mapImageRequestDataLayerElmt.addContent(queryElmt);
          }
          mapImageRequestDataLayerElmt.addContent(MapCommonElements.createConnection(dataLayer));
      }
      else {
        mapImageRequestDataLayerElmt.addContent(MapCommonElements.createQuery(dataLayer));
        mapImageRequestDataLayerElmt.addContent(MapCommonElements.createConnection(dataLayer));
      }
    }

    //add only those fields used for rendering.
    if (mapImageRequestDataLayerElmt != null) {
      if (featureLayer != null) {
       //calculate dependency layer information
        final int dependencyRender = ((map.getLayers().size() + 1 - level) * 10);
        // Unlike the persistence path, the style element is added here without a null check. The
        // zoom variant shown always returns an element.
        final Element featureGeometryElmt = createFeatureGeometry(featureLayer, map.getZoom(), map.getDistanceUnits());
        mapImageRequestDataLayerElmt.addContent(featureGeometryElmt);
        if(featureLayer.isAutoLabel()){
          final Element textLabels = createTextLabelsAtZoom(featureLayer,
                                                            dependencyRender,
                                                            featureLayer.getLabelProperties(),
                                                            map.getZoom(), map.getDistanceUnits());
          if (textLabels != null) mapImageRequestDataLayerElmt.addContent(textLabels);
        }
      }
      //Analysis layer support
      else if(layer instanceof AnalysisLayer && ((AnalysisLayer)layer).getAnalysisProperties() != null) {
        mapImageRequestDataLayerElmt.addContent(AnalysisLayerPropertiesParser.publishAnalysisLayerProperties(((AnalysisLayer)layer).getAnalysisProperties()));
      }
    }
    return mapImageRequestDataLayerElmt;
  }
  /**
   * Create a <NamedMapLayer/> element for a layer that can be stored in the resource repository.
   * <p/>
   * @param providerURL the URL of the resource provider.
   * @param resourcePath the resource path e.g datatables,customerdata/tables/accounts
   * @param resourceName the resource name in that path e.g locator.
   * @return the <NamedMapLayer> element.
   * @throws Exception if something goes wrong.
   */
  public final static Element createNamedLayer(final String providerURL, final String resourcePath, final String resourceName) throws Exception{
    final Element namedLayerElmt = new Element("NamedMapLayer");
    namedLayerElmt.addContent(MapCommonElements.createNamedResource(providerURL, resourcePath, resourceName));
    return namedLayerElmt;
  }

  /**
   * Create a <NamedMapLayer/> element for a layer that can be stored in the resource repository.
   * <p/>
   * @param context the naming context of the resource.
   * @param resourceName the name of the repository resource for the data table.
   * @return the <NamedMapLayer> element.
   * @throws Exception if something goes wrong.
   */
  public final static Element createNamedLayer(final Context context, final String resourceName) throws Exception{
    final Element namedLayerElmt = new Element("NamedMapLayer");
    namedLayerElmt.addContent(MapCommonElements.createNamedResource(context, resourceName));
    return namedLayerElmt;
  }

  /**
   * Create a named layer from a layer.
   * @param layer the abstract layer to namedlayer from.
   * @throws Exception
   */
  public final static Element createNamedLayer(final AbstractLayer layer) throws Exception{
    return createNamedLayer(layer.getProviderURL(), layer.getResourcePath(), layer.getResourceName());
  }

  /**
   * Create the styles of this feature layer
   * @throws Exception
   */
  public final static Element createFeatureGeometry(final FeatureLayer featureLayer) throws Exception {
    final Element featureStyleElement = new Element("FeatureStyle");
    final Element baseStyle = MapCommonElements.createFeatureBaseStyle(TypicalAction.DISCOVER, null);
    featureStyleElement.addContent(baseStyle);
    final Element column = MapCommonElements.createFeatureStyleColumn(featureLayer);
    if (column != null) {
      featureStyleElement.addContent(column);
    }
    final Element themeList = createFeatureThemeList(featureLayer);
    featureStyleElement.addContent(themeList);
    return featureStyleElement;
  }

  /**
   * Create the theme list for the style portion of this layer, this will can be empty if there are no themes or ranged themes.
   * @throws Exception
   */
  public final static Element createFeatureThemeList(final FeatureLayer featureLayer) throws Exception{
    final Iterator iter = featureLayer.getThemeList().iterator();
    return MapCommonElements.createFeatureThemeList(iter, featureLayer, true);
  }

  private final static Element createTextLabels(final FeatureLayer featureLayer, final int dependencyLevel, final LabelProperties labelProperties)
      throws Exception {
    boolean textLabelsIsNull = true;
    final Element textLabelsElement = new Element("TextLabels");
    //zoom constraints information
    if (!featureLayer.isAutoLabel()) {
      final Element visibilityElement = MapCommonElements.createVisibilityConstraints(false, false, null, null);
      textLabelsElement.addContent(visibilityElement);
      textLabelsIsNull = false;
    }
    //text labels information
    //the label properties can be null in certain situations.
    if (labelProperties != null) {
      final Element labelProperty = MapCommonElements.createBaseLabelProperties(featureLayer,
                                                                                true, dependencyLevel, TypicalAction.USE);
      if(labelProperty != null){
        textLabelsElement.addContent(labelProperty);
        textLabelsIsNull = false;
      }
    }
    final Element columnsElement = MapCommonElements.createLabelStyleColumn(featureLayer);
    if(columnsElement != null){
      textLabelsElement.addContent(columnsElement);
      textLabelsIsNull = false;
    }
    final Element labelThemeList = createLabelThemeListElement(featureLayer);
    if (labelThemeList != null) {
      textLabelsElement.addContent(labelThemeList);
      textLabelsIsNull = false;
    }

    // Returning null rather than an empty TextLabels element lets the caller leave the element
    // out.
    return textLabelsIsNull ? null : textLabelsElement;
  }

  public final static Element createLabelThemeListElement(final FeatureLayer featureLayer) throws Exception {
    return MapCommonElements.createLabelThemeList(featureLayer.getLabelThemeList().iterator(), featureLayer.getTableInfo(),
                                                  true);
  }
  /**
   * Create the layer conditions if applicable.
   * @param featureLayer
   * @return the layer conditions element, or null if the layer is not selectable.
   */
  private final static Element createLayerConditions(final FeatureLayer featureLayer) {
    Element layerConditions = null;
    if(featureLayer.isSelectable()){
       layerConditions = new Element("LayerConditions");
      final Element selectableElement = new Element("IsSelectable");
      // Only "true" is ever written. A layer that is not selectable gets no LayerConditions
      // element at all.
      selectableElement.addContent("true");
      layerConditions.addContent(selectableElement);
    }
    return layerConditions;
  }

    public final static Element createFeatureGeometry(final FeatureLayer featureLayer, final double worldCoordZoom, final LinearUnit worldZoomUnits)
        throws Exception {
    final Element featureStyleElement = new Element("FeatureStyle");
    final Element baseStyle = MapCommonElements.createFeatureBaseStyle(TypicalAction.DISCOVER, null);
    featureStyleElement.addContent(baseStyle);
    final Element column = MapCommonElements.createFeatureStyleColumn(featureLayer);
    if (column != null) {
      featureStyleElement.addContent(column);
    }
    final Element themeList = createFeatureThemeList(featureLayer, worldCoordZoom, worldZoomUnits);
    featureStyleElement.addContent(themeList);
    return featureStyleElement;
  }

  private final static Element createTextLabelsAtZoom(final FeatureLayer featureLayer, final int dependencyLevel, final BaseLabelProperties labelProperties,
                                      final double worldCoordZoom,
                                      final LinearUnit worldUnits) throws Exception {
    boolean textLabelsIsNull = true;
    final Element textLabelsElement = new Element("TextLabels");
    //text labels information
    if (labelProperties != null) {
      // At a given zoom, label properties are written only if the label zoom constraints are
      // visible there.
      if (labelProperties.getZoomConstraints().isVisible(worldCoordZoom, worldUnits)) {
        final Element labelProperty = MapCommonElements.createBaseLabelProperties(featureLayer,
                                                                                  false, dependencyLevel, TypicalAction.USE);
        textLabelsElement.addContent(labelProperty);
        textLabelsIsNull = false;
      }
    }
    final Element columnsElement = MapCommonElements.createLabelStyleColumn(featureLayer);
    if(columnsElement != null){
      textLabelsElement.addContent(columnsElement);
      textLabelsIsNull = false;
    }
    final Element labelThemeList = createLabelThemeListElement(featureLayer,worldCoordZoom, worldUnits);
    if (labelThemeList != null) {
      textLabelsElement.addContent(labelThemeList);
      textLabelsIsNull = false;
    }
    // Null if no part of the label description applies at this zoom.
    return textLabelsIsNull ? null : textLabelsElement;
  }

  public final static Element createLabelThemeListElement(final FeatureLayer featureLayer, final double worldCoordZoom, final LinearUnit worldUnits) throws Exception {
    //create a themeIterator
    final Iterator iter = featureLayer.getLabelThemeList().iterator();
    return MapCommonElements.createLabelThemeList(new VisibleThemeIterator(iter,worldCoordZoom, worldUnits), featureLayer.getTableInfo(), false);
  }

  /**
   * Create the theme list for the style portion of this layer, this will can be empty if there are no themes or ranged themes.
   * Only themes visible at the given zoom are included.
   * @throws Exception
   */
  public final static Element createFeatureThemeList(final FeatureLayer featureLayer, final double worldCoordZoom, final LinearUnit worldUnits) throws Exception{
    //create a themeIterator
    final Iterator iter = featureLayer.getThemeList().iterator();

    final VisibleThemeIterator visibleThemeIter = new VisibleThemeIterator(iter,worldCoordZoom, worldUnits);
    // Themes are filtered for visibility at the zoom first, then by the layer's selectability. The
    // survivors are gathered into a list before being written.
    final SelectableThemeIterator selectThemeIter = new SelectableThemeIterator(visibleThemeIter, featureLayer.isSelectable(),true);
    final List us = new ArrayList(DEFAULT_CAPACITY);
    while(selectThemeIter.hasNext()){
      us.add(selectThemeIter.next());
    }
    return MapCommonElements.createFeatureThemeList(us.iterator(), featureLayer, false);
  }

  /**
   * Create a query builder to be added to this layer.
   * @param layer the layer which is a part of the document fragment.
   * @return the element perister of the query builder structure; can be null if
   * the there is no defined query builder or no handler for it.
   * @throws Exception if anything goes wrong extracting information from a query builder.
   */
  public final static Element createQueryBuilder(final DataLayer layer) throws Exception{
    Element retVal = null;
    final QueryBuilder qb = layer.getQueryBuilder();
    //if there is not query builder used then return null.
    if(qb != null){
      // With no handler registered for this QueryBuilder, no element is written, so the
      // QueryBuilder is not restored when the document is read back.
      final QueryBuilderXMLHandler qbHandler = QueryBuilderHandlerRegistry.getQueryBuilderXMLHandler(qb);
      if(qbHandler != null){
        final String key = qbHandler.getKey();
        Properties props = qbHandler.getProperties(qb);
        retVal = new Element("QueryBuilder");
        final Element keyHandlerElmt = new Element("QueryBuilderXMLHandlerKey");
        keyHandlerElmt.addContent(key);
        retVal.addContent(keyHandlerElmt);
        if(props != null){
          retVal.addContent(MapCommonElements.createPropertySet(props));
        }
      }
    }
    return retVal;
  }

  public final static Element createApplicationData(final AbstractLayer layer) throws Exception{
    Element retVal = null;
    final Properties props = layer.getApplicationProperties();
    if(props != null){
      retVal = MapCommonElements.createApplicationData(props);
    }
    return retVal;
  }

  /**
   * Add a layer to the layer list
   * @param layers the layer list where the layer is to be added.
   * @param layer the element representing the layer.
   * @param index the position to insert the layer at, or -1 to add it at the end.
   * @param notifyListener true if listeners are to be notified of the addition, false if not.
   * @return a layer for use if further configuration, e.g an application is required.
   * @throws Exception.
   */
  public static final AbstractLayer addLayer(final Layers layers, final Element layer, final int index, final boolean notifyListener) throws Exception{
    return addLayer(layers,layer,index,notifyListener, null);
  }

  /**
   * Add a layer to the layer list
   * @param layers the layer list where the layer is to be added.
   * @param layerElement the element representing the layer.
   * @param index the position to insert the layer at, or -1 to add it at the end.
   * @param notifyListeners true if listeners are to be notified of the addition, false if not.
   * @param userprops passed on to extended layer XML handlers.
   * @return the added layer.
   * @throws Exception
   */
  public static final AbstractLayer addLayer(final Layers layers, Element layerElement, final int index, final boolean notifyListeners, final String userprops) throws Exception{
    AbstractLayer layer = null;
    String providerURL = null, resourcePath = null, resourceName = null;
    //is there a reference to a database table or layer in a repository.
    final Element namedLayerElmt = layerElement.getChild("NamedMapLayer");
    if(namedLayerElmt != null){
      final Element rr = namedLayerElmt.getChild("ResourceID");
      providerURL = rr.getChildText("ProviderURL");
      resourcePath = rr.getChildText("ResourcePath");
      resourceName = rr.getChildText("ResourceName");
      // The named reference is swapped for the resolved resource element, so every later read,
      // including the Name attribute, comes from the resolved definition and not from the element
      // passed in. The NamedMapLayer must hold a ResourceID child, or the reads above it throw a
      // NullPointerException.
      layerElement = LayerXmlUtils.resolveNamedResource(rr);
    }
    final String layerName = layerElement.getAttributeValue("Name");

    //layer is not an annotation layer
    if(layerElement.getChild("AnnLayer") == null){
      final Element connectionElmt = layerElement.getChild("Connection");
      // The Connection element's protocol selects which layer XML handler builds the data provider
      // and table description.
      final String protocol = LayerXMLHandlerImpl.getProtocol(connectionElmt);
      final LayerXMLHandler layerXMLHandler = DataProviderMapper.getLayerXMLHandler(protocol);

      DataProviderHelper dsHelper = null;
      TableDescHelper remoteTableHandler = null;
      // Only extended handlers receive userprops; plain handlers build from the elements alone.
      if(layerXMLHandler instanceof LayerXMLHandlerEx){
        LayerXMLHandlerEx layerXMLHandlerEx = (LayerXMLHandlerEx)layerXMLHandler;
        dsHelper = layerXMLHandlerEx.createDataProviderHelper(connectionElmt, userprops);
        remoteTableHandler= layerXMLHandlerEx.createTableDescHelper(layerElement, userprops);
      }
      else{
        dsHelper = layerXMLHandler.createDataProviderHelper(connectionElmt);
        remoteTableHandler = layerXMLHandler.createTableDescHelper(layerElement);

      }

      final DataProviderRef ref = LayerXMLHandlerImpl.createDpRef(dsHelper, connectionElmt);
      final Element analysisProperties = layerElement.getChild("AnalysisLayerProperties");
      // The helper is wrapped before the layer is added. The AnalysisLayer cast further down
      // relies on the layer built from this wrapped helper.
      if(analysisProperties != null) {
        remoteTableHandler = new AnalysisTableDescHelper(remoteTableHandler);
      }
      //add the layer to the layer list using the table desc helper.
      if(index==-1) {
        // Add at end of layers list
        layer = com.zalberio.mapj.LayerList.add(layers,
                                               ref, remoteTableHandler,
                                               layerName, notifyListeners);
      }
      else {
        // Add at specified index
        layer = new LayerList(layers).insert(ref, remoteTableHandler, index,
                                             layerName, notifyListeners);
      }

      final Element queryBuilder = layerElement.getChild("QueryBuilder");
      if(queryBuilder != null){
        final String qbKey = queryBuilder.getChildText("QueryBuilderXMLHandlerKey");
        Properties props = null;
        final Element propertySetElmt = queryBuilder.getChild("PropertySet");
        if(propertySetElmt != null){
          props =  LayerXmlUtils.getProperties(propertySetElmt);
        }
        final QueryBuilderXMLHandler qbXMLHandler = QueryBuilderHandlerRegistry.getQueryBuilderXMLHandler(qbKey);
        if(qbXMLHandler == null){
          final String errorMsg = new StringBuffer(
          "Cannot restore QueryBuilder saved in map definition file for layer name: ").append(layerName).append("\n")
          .append("The mapping of key ").append(qbKey).append(" to a QueryBuilderXMLhandler must be provided in file ")
          .append("querybuilderxmlhandlers.xml").toString();
          // This throws after the layer has already been added to the list.
          throw new RuntimeException(errorMsg);
        }
          ((DataLayer)layer).setQueryBuilder(qbXMLHandler.createQueryBuilder(props));
      }
      if(analysisProperties != null) {
        ((AnalysisLayer)layer).setAnalysisProperties(AnalysisLayerPropertiesParser.parseAnalysisLayerProperties(analysisProperties));
      }
    }
    else{
     // An annotation layer is rebuilt from its stored features into a local data provider, not
     // from a connection.
     final Element annFeatSetElmt = layerElement.getChild("AnnLayer").getChild("AnnFeatureSet");

     //create the table info
     final TableInfoImpl utable = AnnotationFeatureXml.createTableInfo(annFeatSetElmt);
     final AnnotationDataProviderHelper adsh = new AnnotationDataProviderHelper(utable);
     //create the LocalDataProviderRef
     final LocalDataProviderRef ref = new LocalDataProviderRef(adsh);
     //create the AnnotationTableDescHelper
     final AnnotationTableDescHelper remoteTableHandler  = new AnnotationTableDescHelper(layerName);
     if(index==-1) {
       // Add at end of layers list
       layer = com.zalberio.mapj.LayerList.add(layers,
                                              ref, remoteTableHandler,
                                              layerName, notifyListeners);
     }
     else {
       // Add at specified index
       layer = new LayerList(layers).insert(ref, remoteTableHandler, index,
                                            layerName, notifyListeners);
     }
     //add the annotation features, which requires a coordinate system
     final Iterator annFeatureIter = annFeatSetElmt.getChildren("AnnFeature").iterator();
     final Element coordSysElmt = annFeatSetElmt.getChild("CoordinateReferenceSystem");
     // Without a CoordinateReferenceSystem, no AnnFeature children are read, and the annotation
     // layer keeps no features.
     if(coordSysElmt != null){
       final CoordSys coordSys = CoordSysXMLCreator.createCoordSys(coordSysElmt);
       final Element tupleElmt = annFeatSetElmt.getChild("AttNameTypedTuple");
       final AttributeTupleXml attributeTuple = new AttributeTupleXml(tupleElmt);
       final String[] columnNames = attributeTuple.getColumnNames();
       final int[] columnTypes = attributeTuple.getColumnTypes();
       // Key column names are matched against the tuple's column names to give the primary key
       // positions used for each feature.
       final int[] primaryKeyIndices = LayerXmlUtils.getPrimaryKeyIndices(annFeatSetElmt.getChild("KeyColumns"), columnNames);
       while(annFeatureIter.hasNext()){
         final Feature feature = AnnotationFeatureXml.createFeature((Element) annFeatureIter.next(), coordSys, columnTypes, primaryKeyIndices);
         ((FeatureLayer)layer).addFeature(feature);
       }
     }
   }

   //apply any visibility constraints
   final Element visibilityConstraints = layerElement.getChild("VisibilityConstraints");
   // Visibility constraints are applied only after the layer is in the list, because they need the
   // created layer.
   if(visibilityConstraints != null) LayerXmlUtils.applyVisibilityConstraints(layer, visibilityConstraints);

   if(layer instanceof FeatureLayer){
     //feature layer conditions e.g selectable etc.
     final FeatureLayer featureLayer = (FeatureLayer)layer;
     final Element layerConditions = layerElement.getChild("LayerConditions");
     applySelectableCondition(featureLayer, layerConditions);
     //theme list
      Element featureThemeListElement = null;
     final Element featureStyleElement = layerElement.getChild("FeatureStyle");
     if(featureStyleElement != null){
       featureThemeListElement = featureStyleElement.getChild("FeatureThemeList");
      }
      // This is called even when there is no FeatureThemeList, in which case a null element is
      // passed.
      LayerList.setThemeListElement(featureLayer, featureThemeListElement);

      final Element textLabelsElement = layerElement.getChild("TextLabels");
      if(textLabelsElement != null){
        LayerList.setLabelThemeListElement(featureLayer, textLabelsElement);
        final Element visibilityConstraintsElmt = textLabelsElement.getChild("VisibilityConstraints");
        if(visibilityConstraintsElmt != null){
            // The IsEnabled child must be present and is matched case-sensitively, so anything but
            // "true" turns auto labelling off. An absent VisibilityConstraints element means auto
            // labelling is on, which matches the writer: it emits that element only for layers
            // without auto labelling.
            featureLayer.setAutoLabel(visibilityConstraintsElmt.getChildText("IsEnabled").equals("true"));
        }
        else{
          featureLayer.setAutoLabel(true);
        }
       final Element labelPropertiesElmt = textLabelsElement.getChild("BaseLabelProperties");
        if(labelPropertiesElmt != null){
          featureLayer.setLabelProperties(LabelPropertiesXml.createBaseLabelProperties(labelPropertiesElmt));
        }

     }
    }

    //add application properties if it exists
    final Element applicationDataElmt = layerElement.getChild("ApplicationData");
    if(applicationDataElmt != null){
      layer.setApplicationProperties(LayerXmlUtils.getApplicationDataProperties(applicationDataElmt));
    }
    //set the persisted layer elements data
    if(providerURL != null){
      layer.setProviderURL(providerURL);
      layer.setResourceName(resourceName);
      layer.setResourcePath(resourcePath);
      // Passing false forces the full layer definition rather than another named reference. A
      // level of -1 with a count of 1 writes Level "-1" and a render dependency of (1 + 1 + 1) *
      // 10 = 30. This runs after the application properties are applied, so the recorded string
      // includes them.
      layer.setOriginalElementString(XMLUtils.outputString(createMapPersistenceLayer(layer, -1, 1, false)));
    }
    return layer;
  }

    /**
     * Appends the layer without notifying listeners.
     */
    public static final AbstractLayer addLayer(final Layers layers, final Element layer) throws Exception {
      return addLayer(layers, layer, -1, false);
    }


  public static final AbstractLayer addLayer(final Layers layers, final Element layer, final String userprops)
      throws Exception {
    // Appends the layer without notifying listeners, passing userprops on to extended handlers.
    return addLayer(layers, layer, -1, false, userprops);
  }

  /**
   * Set the selectable conditions on the layer if core map definition if applicable
   * @param featureLayer
   * @param layerConditionsElement
   */
  private final static void applySelectableCondition(final FeatureLayer featureLayer, final Element layerConditionsElement) {
    if(layerConditionsElement != null){
        final String isSelectableStr = layerConditionsElement.getChildText("IsSelectable");
        if(isSelectableStr != null){
          // A missing IsSelectable child leaves the layer's selectability unchanged. Any value but
          // the exact text "true" makes it not selectable.
          featureLayer.setSelectable(isSelectableStr.equals("true"));
        }
    }
  }

  /**
   * Helper method extracts a value from a PropertySet Element.
   * @param propertySetElmt the PropertySet element that the property is being retrieved from
   * @param propertyName the name of the property whose value is being sought.
   * @return the value of the first property with that name, or null if there is none.
   * @throws Exception if there is a problem retrieving properties
   */
  public final static String getPropertyValue(final Element propertySetElmt, final String propertyName) throws Exception{
    String returnVal = null;
    //return null if the propertySetElmt is null.
    if(propertySetElmt == null) return null;

    // The loop stops at the first match, so later properties with the same name are ignored. Every
    // child must carry a Name attribute, and only that name is trimmed; the Value is returned as
    // stored.
    for(final ListIterator iter=propertySetElmt.getChildren().listIterator();iter.hasNext() && returnVal == null; ){
      final Element property = (Element) iter.next();
      if(propertyName.equals(property.getAttributeValue("Name").trim())){
        returnVal = property.getAttributeValue("Value");
      }
    }
    return returnVal;

  }
}
