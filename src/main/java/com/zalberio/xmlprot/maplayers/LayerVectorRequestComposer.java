/*
 * Turns a feature search against a FeatureLayer into a VectorRequestComposer. Each public factory
 * builds at most one condition element, either an attribute condition or a spatial one, or neither
 * for search-all. It then hands off to the private create, which adds the layer's connection
 * element, its feature geometry and its table description helper.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;

import java.util.List;

import org.jdom.Element;

/**
 * Composes feature search requests against a FeatureLayer.
 */
public class LayerVectorRequestComposer extends VectorRequestComposer{
  
	LayerVectorRequestComposer(){
	  super();
	}
  
	/**
	 * Gets the LayerXMLHandler for the layer from MapCommonElements and uses it to build the
	 * layer's connection element. It then passes everything to the VectorRequestComposer
	 * constructor with a final argument of false. In every caller, atConElt or spatialConElt is
	 * null, and both are null for search-all.
	 */
	private static final VectorRequestComposer create(FeatureLayer srcLayer, 
			                                   Element atConElt, 
	                                           Element spatialConElt,
	                                           List attrList,
	                                           CoordSys resultCoordSys,
	                                           QueryParams qParams)throws Exception{
	    LayerXMLHandler handler = MapCommonElements.getLayerXMLHandler(srcLayer);
	    Element layerDefElt = handler.createConnectionElement(srcLayer);
	    return new VectorRequestComposer(handler,
				                         layerDefElt,
				                         atConElt,
				                         spatialConElt,
				                         MapLayerXml.createFeatureGeometry(srcLayer),
				                         srcLayer.getTableDescHelper(),
				                         attrList,
				                         resultCoordSys,
				                         qParams,
				                         false);
	}
  
	public static final VectorRequestComposer createSearchAll(FeatureLayer srcLayer,
                                                          List attrList,
                                                          CoordSys resultCoordSys,
                                                          QueryParams qParams)throws Exception{
		// With no attribute condition and no spatial condition, the request carries only the
		// layer, the attribute list and the query parameters.
		return create(srcLayer, null, null, attrList, resultCoordSys, qParams);
	}	  
	
	public static final VectorRequestComposer createSearchInRectangle(FeatureLayer srcLayer,
															 List attrList,
															 DoubleRect dRect,
															 CoordSys dRectCsys,
															 QueryParams qParams)throws Exception{
		// dRectCsys is used twice: once to interpret the rectangle inside the condition element,
		// and again as the result coordinate system. Matching features therefore come back in the
		// same system as the rectangle.
		return create(srcLayer, null, VectorRequestComposer.createRectangleConditionElt(dRect,dRectCsys), attrList, dRectCsys, qParams);
	}

	public static final VectorRequestComposer createSearchInRadius(FeatureLayer srcLayer,
																   List attrList,
																   DoublePoint centerPoint,
																   double distance,
																   Unit distUnit,
																   CoordSys centerPointCsys,
	                                                               QueryParams qParams)throws Exception{
		// As with the rectangle search, centerPointCsys both locates the centre point in the
		// radius condition and sets the coordinate system of the results.
		return create(srcLayer, null, VectorRequestComposer.createRadiusConditionElt(centerPoint,distance,distUnit,centerPointCsys), attrList, centerPointCsys, qParams);
	}

	/**
	 * Searches for features within a region geometry.
	 */
	public static final VectorRequestComposer createSearchInRegion(FeatureLayer srcLayer,
                                                                   List attrList,
                                                                   VectorGeometry dVectorGeom,
                                                                   CoordSys regionGeomCoordSys,
                                                                   QueryParams qParams)throws Exception{
        // The region condition is built from the geometry alone. regionGeomCoordSys reaches the
        // request only as the result coordinate system.
        return create(srcLayer, null, VectorRequestComposer.createRegionConditionElt(dVectorGeom), attrList, regionGeomCoordSys, qParams);
	}

	public static final VectorRequestComposer createSearchByAttribute(FeatureLayer srcLayer,
																   List attrList,
																   String atCondOPString,
	                                                               Attribute cAttr,
																   CoordSys resultCoordSys, 
																   QueryParams qParams)throws Exception{
		// A single attribute compared with atCondOPString becomes the attribute condition, and no
		// spatial condition is added.
		return create(srcLayer, MapCommonElements.createAttributeConditionElt(cAttr,atCondOPString), null, attrList, resultCoordSys, qParams);
	}

	public static final VectorRequestComposer createSearchByAttributes(FeatureLayer srcLayer,
			 													  List attrList,
			 													  List logicalOPList,
			                                                      List attrTupleList,
			 													  List conditionOPList,	
			 													  CoordSys resultCoordSys, 
			 													  QueryParams qParams)throws Exception{
		// The three lists are combined into one tuple condition element by MapCommonElements. The
		// search-by-attributes case then follows the same path as a single attribute search.
		Element tupleConElt = MapCommonElements.createAttributeTupleConditionElt(logicalOPList, attrTupleList, conditionOPList);
		return create(srcLayer, tupleConElt, null, attrList, resultCoordSys, qParams);
	}
  
}
