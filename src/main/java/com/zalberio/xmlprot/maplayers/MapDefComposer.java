package com.zalberio.xmlprot.maplayers;

import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.csys.UnitXmlCreator;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes the map definition of a MapJ, as MapPersistenceResolver reads it:
 * MapDefinition[@MI_XMLProtocolVersion] &gt; MapUnits, NumericCoordSys, DisplayCoordSys,
 * MapBounds (numeric), MapDefinitionLayerList, ApplicationData?.
 */
public class MapDefComposer extends JDOMComposer
{
  private static final String ROOT = "MapDefinition";

  private final MapJ map;
  private final String baseLocation;

  public MapDefComposer(MapJ map)
  {
    this(map, null);
  }

  /** @param baseLocation file paths of the layers are written relative to it (null: as they are) */
  public MapDefComposer(MapJ map, String baseLocation)
  {
    this.map = map;
    this.baseLocation = baseLocation;
  }

  public Element build() throws Exception
  {
    Element root = new Element(ROOT);
    root.setAttribute("MI_XMLProtocolVersion", ProtocolRequestType.mapPersistence.getCurrentVersionHeader());
    root.addContent(new Element("MapUnits").addContent(UnitXmlCreator.createLinearUnitElement(map.getDistanceUnits())));
    root.addContent(new Element("NumericCoordSys").addContent(CoordSysXMLCreator.writeCoordSys(map.getNumericCoordSys())));
    root.addContent(new Element("DisplayCoordSys").addContent(CoordSysXMLCreator.writeCoordSys(map.getDisplayCoordSys())));
    root.addContent(MapCommonElements.createMapBounds(map.getBounds(), map.getNumericCoordSys()));
    Element list = new Element("MapDefinitionLayerList");
    Layers layers = map.getLayers();
    int count = layers.size();
    for (int i = 0; i < count; i++) {
      // Level is 1-based, as the render-dependency formula of MapLayerXml expects
      Element layer = MapLayerXml.createMapPersistenceLayer(layers.get(i), i + 1, count, baseLocation);
      if (layer != null)
        list.addContent(layer);
    }
    root.addContent(list);
    if (map.getApplicationProperties() != null)
      root.addContent(MapCommonElements.createApplicationData(map.getApplicationProperties()));
    return root;
  }

  public DocType getDocType()
  {
    return new DocType(ROOT, ProtocolRequestType.mapPersistence.getCurrentDTD());
  }
}
