/*
 * Loads a persisted map definition element into a MapJ. It first checks the element's protocol
 * version against a shared handler that accepts mapPersistence version 400. It then sets distance
 * units, the numeric and display coordinate systems, bounds and layers, and sets application
 * properties if they are present. The numeric coordinate system is read before the bounds because
 * the bounds are parsed in it.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.RequestVersionHandler;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.csys.UnitXmlCreator;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public final class MapPersistenceResolver{

	private MapJ m_map = null;
	/**
	 * Static and shared by all calls. The static block registers the only request type and version
	 * this class accepts.
	 */
	private static RequestVersionHandler m_rvh = new RequestVersionHandler(1);

	static{
		m_rvh.addSupportedRequest(ProtocolRequestType.mapPersistence, 400);
	}
	
	public static final void loadMapDef(MapJ map, Element root) throws Exception {
		// Passes a null overrideBaseURL down to every layer.
		loadMapDef(map, root, null);
	}
	
	public static final void loadMapDef(MapJ map, Element root, String overrideBaseURL) throws Exception{
		String protVersionAttr = root.getAttributeValue("MI_XMLProtocolVersion");
		
		// Runs before anything is set on the map, so an unsupported version throws and leaves the
		// map unchanged.
		if(!m_rvh.isRequestSupported(ProtocolRequestType.mapPersistence.getTypeHeader(), protVersionAttr))
			throw new IllegalArgumentException("Unsupported version: " + protVersionAttr);
		
		int protVersion = RequestVersionHandler.extractVersion(protVersionAttr);
		if(protVersion == 400){
		}
		//load map units
		Element imapUnitElt = root.getChild("MapUnits");
		map.setDistanceUnits(UnitXmlCreator.createLinearUnit(imapUnitElt.getChild("LinearUnit")));
		
		Element numCoordSysElt = root.getChild("NumericCoordSys");
		CoordSys numCoordSys = CoordSysXMLCreator.createCoordSys(numCoordSysElt.getChild("CoordinateReferenceSystem"));
		map.setNumericCoordSys(numCoordSys);
		
		Element displayCoordSysElt = root.getChild("DisplayCoordSys");
		CoordSys displayCoordSys = CoordSysXMLCreator.createCoordSys(displayCoordSysElt.getChild("CoordinateReferenceSystem"));
		// The raster transform from the DisplayCoordSys element is applied on top of the parsed
		// coordinate system before the map receives it.
		displayCoordSys = LayerXmlUtils.applyRasterTransform(displayCoordSysElt, displayCoordSys);
		map.setDisplayCoordSys(displayCoordSys);
		
		Element mapBoundsElt = root.getChild("MapBounds");
		map.setBounds(LayerXmlUtils.getMapBounds(mapBoundsElt, numCoordSys));
		
		Element layerListElt = root.getChild("MapDefinitionLayerList");
		loadLayers(map.getLayers(), layerListElt, overrideBaseURL);

		Element appDataElt = root.getChild("ApplicationData");
		// ApplicationData is optional, and the map's application properties are only set when it
		// is present.
		if(appDataElt != null)
			map.setApplicationProperties(LayerXmlUtils.getApplicationDataProperties(appDataElt));
	}
	
	public static final void loadLayers(Layers layers, Element layerListElt, String overrideBaseURL) throws Exception {
		// Layers are handed to MapLayerXml.addLayer in document order, each with the same
		// overrideBaseURL.
		List layerList = layerListElt.getChildren("MapDefinitionLayer");
		for (Iterator iter = layerList.iterator(); iter.hasNext(); ) {
			Element layerElt = (Element) iter.next();
			MapLayerXml.addLayer(layers, layerElt, overrideBaseURL);
		}
	}

}
