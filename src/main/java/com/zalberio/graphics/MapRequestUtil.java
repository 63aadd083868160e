package com.zalberio.graphics;

import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.unit.Distance;
import com.zalberio.util.VisibilityConstraints;
import com.zalberio.xmlprot.maplayers.LabelPropertiesXml;
import com.zalberio.xmlprot.maplayers.LayerXmlUtils;
import com.zalberio.xmlprot.maplayers.MapImageRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Prepares the layers of a map image request: named maps and named layers are fetched from the
 * named-resource repository, and layers stored in map-definition form are cut down to what is
 * visible at the zoom of the request.
 */
public final class MapRequestUtil
{
  private MapRequestUtil()
  {
  }

  /**
   * Replaces a NamedMap child of the request by a MapImageRequestLayerList holding the layers of
   * the stored map definition. A request without a NamedMap is left as it is.
   */
  public static void resolveNamedMap(Element mapImageRequest) throws Exception
  {
    Element namedMap = mapImageRequest.getChild("NamedMap");
    if (namedMap == null) return;
    Element mapDef = LayerXmlUtils.resolveNamedResource(namedMap.getChild("ResourceID"));
    Element layerList = new Element("MapImageRequestLayerList");
    Element defLayers = mapDef.getChild("MapDefinitionLayerList");
    if (defLayers != null) {
      for (Iterator it = defLayers.getChildren("MapDefinitionLayer").iterator(); it.hasNext();) {
        Element layer = (Element) ((Element) it.next()).clone();
        layerList.addContent(layer.setName("MapImageRequestLayer"));
      }
    }
    List content = mapImageRequest.getContent();
    int index = content.indexOf(namedMap);
    namedMap.detach();
    content.add(index, layerList);
  }

  /**
   * Replaces the NamedMapLayer reference of each layer by the stored layer's content; each layer
   * keeps its Level and Name.
   * @return true when at least one layer of the list is a WMS layer
   */
  public static boolean resolveNamedLayers(List mapImageRequestLayers) throws Exception
  {
    boolean wms = false;
    for (Iterator it = mapImageRequestLayers.iterator(); it.hasNext();) {
      Element layer = (Element) it.next();
      Element named = layer.getChild("NamedMapLayer");
      if (named != null) {
        Element stored = LayerXmlUtils.resolveNamedResource(named.getChild("ResourceID"));
        layer.removeContent(named);
        for (Iterator kids = new ArrayList(stored.getChildren()).iterator(); kids.hasNext();) {
          layer.addContent((Element) ((Element) kids.next()).clone());
        }
        if (layer.getAttributeValue("Name") == null && stored.getAttributeValue("Name") != null) {
          layer.setAttribute("Name", stored.getAttributeValue("Name"));
        }
      }
      wms |= MapImageRequest.isWMSLayer(layer);
    }
    return wms;
  }

  /**
   * Applies the zoom (the width of the view) to layers in map-definition form: a layer whose
   * visibility constraints hide it is removed from the request, and labels that are turned off or
   * out of their zoom range are dropped. Layers in request form were built for the zoom already
   * and stay as they are.
   */
  public static void cookLayers(List mapImageRequestLayers, Distance zoom) throws Exception
  {
    Object[] layers = mapImageRequestLayers.toArray();
    for (int i = 0; i < layers.length; i++) {
      Element layer = (Element) layers[i];
      boolean visible = true;
      // only layers in map-definition form carry visibility constraints
      boolean stored = layer.getChild("VisibilityConstraints") != null;
      for (Iterator it = layer.getChildren("VisibilityConstraints").iterator(); it.hasNext();) {
        VisibilityConstraints vc = LayerXmlUtils.getVisibilityConstraints((Element) it.next());
        visible &= vc == null || vc.isVisible(zoom.getScalarValue(), zoom.getLinearUnit());
      }
      if (!visible) {
        layer.detach();
        continue;
      }
      layer.removeChildren("VisibilityConstraints");
      Element labels = layer.getChild("TextLabels");
      if (labels == null) continue;
      Element vc = labels.getChild("VisibilityConstraints");
      if (vc != null && "false".equalsIgnoreCase(vc.getChildTextTrim("IsEnabled"))) {
        layer.removeContent(labels);
        continue;
      }
      labels.removeChildren("VisibilityConstraints");
      Element base = labels.getChild("BaseLabelProperties");
      if (stored && base != null) {
        BaseLabelProperties props = LabelPropertiesXml.createBaseLabelProperties(base);
        if (!props.getZoomConstraints().isVisible(zoom.getScalarValue(), zoom.getLinearUnit())) {
          labels.removeContent(base);
        }
      }
      if (labels.getChildren().isEmpty()) layer.removeContent(labels);
    }
  }
}
