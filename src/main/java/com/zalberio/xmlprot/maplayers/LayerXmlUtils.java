package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.RenditionType;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.mapj.AbstractLayer;
import com.zalberio.unit.Distance;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.VisibilityConstraints;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.csys.UnitXmlCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;

import org.jdom.Element;

/**
 * Readers of the elements that MapCommonElements writes.
 */
public final class LayerXmlUtils
{
  private LayerXmlUtils() {}

  /**
   * Fetches the resource named by a ResourceID (ProviderURL, ResourcePath, ResourceName) from
   * its repository and returns a copy of its stored element.
   */
  public static Element resolveNamedResource(Element resourceID) throws Exception
  {
    String url = resourceID.getChildText("ProviderURL");
    String path = resourceID.getChildText("ResourcePath");
    String name = resourceID.getChildText("ResourceName");
    Context context = NamedResourceContextFactory.createInitialContext(url);
    if (path != null && path.length() > 0)
      context = (Context) context.lookup(path);
    NamedResource resource = (NamedResource) context.lookup(name);
    return (Element) resource.getElement().clone();
  }

  /**
   * Replaces in place every NamedMapLayer (by the stored layer's content) and every NamedStyle
   * (by the stored style) found in the layer list.
   */
  public static void resolveNamedResources(Element layerList) throws Exception
  {
    List layers = layerList.getChildren();
    for (int i = 0; i < layers.size(); i++) {
      Element layer = (Element) layers.get(i);
      Element named = layer.getChild("NamedMapLayer");
      if (named != null) {
        Element stored = resolveNamedResource(named.getChild("ResourceID"));
        layer.removeContent(named);
        for (Iterator it = new ArrayList(stored.getChildren()).iterator(); it.hasNext();) {
          Element kid = (Element) it.next();
          kid.detach();
          layer.addContent(kid);
        }
      }
      resolveNamedStyles(layer);
    }
  }

  private static void resolveNamedStyles(Element e) throws Exception
  {
    List kids = e.getChildren();
    for (int i = 0; i < kids.size(); i++) {
      Element kid = (Element) kids.get(i);
      if (kid.getName().equals("NamedStyle")) {
        Element style = resolveNamedResource(kid.getChild("ResourceID"));
        List content = e.getContent();
        content.set(content.indexOf(kid), style);
      }
      else
        resolveNamedStyles(kid);
    }
  }

  /**
   * Applies the raster transform of a coordsys parent element. The writers put none next to the
   * CoordinateReferenceSystem (CoordSysXMLCreator keeps the whole coordsys, affine included), so
   * the coordsys is returned as read.
   */
  public static CoordSys applyRasterTransform(Element coordSysParent, CoordSys cs)
  {
    return cs;
  }

  /**
   * The MapBounds rectangle in the target coordsys. The rectangle form is transformed from its
   * own CoordinateReferenceSystem when it has one; the point form gives an empty rectangle at
   * the point.
   */
  public static DoubleRect getMapBounds(Element mapBounds, CoordSys target) throws Exception
  {
    Element point = mapBounds.getChild("Point");
    if (point != null) {
      DoublePoint p = PointXMLUtils.parsePoint(point);
      return new DoubleRect(p.x, p.y, p.x, p.y);
    }
    Element r = mapBounds.getChild("Rect");
    DoubleRect rect = new DoubleRect(Double.parseDouble(r.getAttributeValue("XMin")),
                                     Double.parseDouble(r.getAttributeValue("YMin")),
                                     Double.parseDouble(r.getAttributeValue("XMax")),
                                     Double.parseDouble(r.getAttributeValue("YMax")));
    Element crs = mapBounds.getChild("CoordinateReferenceSystem");
    if (crs != null && target != null) {
      CoordSys cs = CoordSysXMLCreator.createCoordSys(crs);
      if (!cs.equals(target))
        new CoordTransform(cs, target).forward(rect, rect);
    }
    return rect;
  }

  public static Properties getApplicationDataProperties(Element applicationData)
  {
    Element set = applicationData.getChild("PropertySet");
    return set == null ? new Properties() : getProperties(set);
  }

  public static Properties getProperties(Element propertySet)
  {
    Properties props = new Properties();
    for (Iterator it = propertySet.getChildren("Property").iterator(); it.hasNext();) {
      Element p = (Element) it.next();
      props.setProperty(p.getAttributeValue("Name"), p.getAttributeValue("Value"));
    }
    return props;
  }

  /** The index in columnNames of each AttName of KeyColumns; null when there are none. */
  public static int[] getPrimaryKeyIndices(Element keyColumns, String[] columnNames)
  {
    if (keyColumns == null)
      return null;
    List names = keyColumns.getChildren("AttName");
    if (names.isEmpty())
      return null;
    int[] idx = new int[names.size()];
    for (int i = 0; i < idx.length; i++) {
      String name = ((Element) names.get(i)).getTextTrim();
      idx[i] = -1;
      for (int j = 0; j < columnNames.length; j++)
        if (columnNames[j].equalsIgnoreCase(name))
          idx[i] = j;
      if (idx[i] < 0)
        throw new IllegalArgumentException("Key column not in table: " + name);
    }
    return idx;
  }

  public static void applyVisibilityConstraints(AbstractLayer layer, Element visibilityConstraints)
  {
    layer.setVisibilityConstraints(getVisibilityConstraints(visibilityConstraints));
  }

  /** Reads VisibilityConstraints &gt; IsEnabled, IsZoomAware?, MinZoom?, MaxZoom?. */
  public static VisibilityConstraints getVisibilityConstraints(Element e)
  {
    VisibilityConstraints vc = new VisibilityConstraints();
    vc.setEnabled(!"false".equals(e.getChildTextTrim("IsEnabled")));
    vc.setZoomAware("true".equals(e.getChildTextTrim("IsZoomAware")));
    vc.setMinZoom(getDistance(e.getChild("MinZoom")));
    vc.setMaxZoom(getDistance(e.getChild("MaxZoom")));
    return vc;
  }

  /** Reads what MapCommonElements.createDistance writes; null for null. */
  static Distance getDistance(Element e)
  {
    if (e == null)
      return null;
    return new Distance(Double.parseDouble(e.getChildTextTrim("Value")),
                        UnitXmlCreator.createLinearUnit(e.getChild("LinearUnit")));
  }

  /** Reads an attribute written by MapCommonElements.createAttribute. */
  static Attribute getAttribute(Element e)
  {
    int type = Integer.parseInt(e.getAttributeValue("Type"));
    boolean isNull = "true".equals(e.getAttributeValue("IsNull"));
    String s = e.getText();
    switch (type) {
      case Attribute.TYPE_BOOLEAN: return isNull ? new Attribute((String) null) : new Attribute(Boolean.valueOf(s).booleanValue());
      case Attribute.TYPE_INT: return isNull ? new Attribute((String) null) : new Attribute(Integer.parseInt(s));
      case Attribute.TYPE_DOUBLE: return isNull ? new Attribute((String) null) : new Attribute(Double.parseDouble(s));
      case Attribute.TYPE_DATE: return new Attribute(isNull ? null : new Date(Long.parseLong(s)));
      default: return new Attribute(isNull ? null : s);
    }
  }

  /** The columns the labels of a TextLabels element read (named columns only). */
  public static Set getRequiredColumns(Element textLabels)
  {
    Set columns = new TreeSet();
    Element base = textLabels.getChild("BaseLabelProperties");
    if (base != null)
      addStrings(columns, LabelPropertiesXml.createBaseLabelProperties(base).getLabelColumns().iterator());
    LabelThemeList themes = LabelPropertiesXml.createLabelThemeList(textLabels, null, false);
    for (Iterator it = themes.iterator(); it.hasNext();)
      addStrings(columns, ((LabelTheme) it.next()).getColumnNames());
    return columns;
  }

  private static void addStrings(Set set, Iterator it)
  {
    while (it.hasNext()) {
      Object o = it.next();
      if (o instanceof String)
        set.add(o);
    }
  }

  /**
   * The per-feature label style of a LabelStyleColumn: use gives the column and its format;
   * discover or no Action gives (null, determine); none or no element gives (null, none).
   */
  public static RenditionInfo createPerFeatureRenditionInfo(Element labelStyleColumn)
  {
    if (labelStyleColumn == null)
      return new RenditionInfo(null, RenditionType.none);
    String action = labelStyleColumn.getAttributeValue("Action");
    if ("use".equals(action)) {
      Element sc = labelStyleColumn.getChild("StyleColumn");
      String format = sc.getAttributeValue("Format");
      return new RenditionInfo(sc.getTextTrim(), "mapbasic".equals(format) ? RenditionType.mapbasic : RenditionType.mapxtreme);
    }
    if ("none".equals(action))
      return new RenditionInfo(null, RenditionType.none);
    return new RenditionInfo(null, RenditionType.determine);
  }
}
