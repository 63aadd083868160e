/*
 * Builds the XML of a feature search on one layer. The constructor only stores the parts. build
 * then puts them together, taking the query element from the layer handler and deep copies of the
 * given elements, so the caller's elements stay untouched and can be reused. The static helpers
 * make rectangle, radius and region conditions that a caller can pass in as spatialCondition.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;

import java.util.Iterator;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes a feature search request for one layer, for a remote data server:
 * RequestEnvelope &gt; MapVectorRequest &gt; MapVectorRequestLayer &gt; (query, Connection,
 * FeatureStyle), then the attribute condition and spatial condition when given,
 * RequiredColumns &gt; AttName*, ResultCoordSys &gt; CoordinateReferenceSystem and
 * QueryParams[@Geometry, @Raster, @Rendition, @LabelPoint, @PrimaryKey, @LabelRendition].
 */
public class VectorRequestComposer extends JDOMComposer
{
  /**
   * The handler for this layer's kind; build asks it for the query element of tableDescHelper.
   */
  private LayerXMLHandler handler;
  private Element connection;
  private Element attributeCondition;
  private Element spatialCondition;
  private Element featureStyle;
  private TableDescHelper tableDescHelper;
  private List columnNames;
  private CoordSys resultCoordSys;
  private QueryParams queryParams;

  protected VectorRequestComposer() {}

  /** @param unused reserved; false */
  public VectorRequestComposer(LayerXMLHandler handler, Element connection, Element attributeCondition,
      Element spatialCondition, Element featureStyle, TableDescHelper tableDescHelper, List columnNames,
      CoordSys resultCoordSys, QueryParams queryParams, boolean unused)
  {
    this.handler = handler;
    this.connection = connection;
    this.attributeCondition = attributeCondition;
    this.spatialCondition = spatialCondition;
    this.featureStyle = featureStyle;
    this.tableDescHelper = tableDescHelper;
    this.columnNames = columnNames;
    this.resultCoordSys = resultCoordSys;
    this.queryParams = queryParams;
  }

  public Element build() throws Exception
  {
    Element layer = new Element("MapVectorRequestLayer");
    layer.addContent(handler.createQueryElement(tableDescHelper));
    // A JDOM element can have only one parent, so the connection is cloned rather than moved, and
    // so are the style and the conditions below. The connection is required, unlike those optional
    // elements.
    layer.addContent((Element) connection.clone());
    if (featureStyle != null)
      layer.addContent((Element) featureStyle.clone());
    Element request = new Element("MapVectorRequest").addContent(layer);
    if (attributeCondition != null)
      request.addContent((Element) attributeCondition.clone());
    if (spatialCondition != null)
      request.addContent((Element) spatialCondition.clone());
    Element cols = new Element("RequiredColumns");
    // A null column list still yields an empty RequiredColumns element; each name is written
    // through String.valueOf.
    for (Iterator it = columnNames == null ? null : columnNames.iterator(); it != null && it.hasNext();)
      cols.addContent(new Element("AttName").setText(String.valueOf(it.next())));
    request.addContent(cols);
    if (resultCoordSys != null)
      request.addContent(new Element("ResultCoordSys").addContent(CoordSysXMLCreator.writeCoordSys(resultCoordSys)));
    // Without query params the shared defaults are sent, so all six attributes are always present.
    QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
    Element q = new Element("QueryParams");
    q.setAttribute("Geometry", String.valueOf(qp.getGeometry()));
    q.setAttribute("Raster", String.valueOf(qp.getRaster()));
    q.setAttribute("Rendition", String.valueOf(qp.getRendition()));
    q.setAttribute("LabelPoint", String.valueOf(qp.getLabelPoint()));
    q.setAttribute("PrimaryKey", String.valueOf(qp.getPrimaryKey()));
    q.setAttribute("LabelRendition", String.valueOf(qp.getLabelRendition()));
    request.addContent(q);
    return new Element("RequestEnvelope").addContent(request);
  }

  public DocType getDocType()
  {
    return ProtocolRequestType.mapImage.getRequestDocType();
  }

  /** RectangleCondition &gt; MapBounds (the rectangle in its coordsys). */
  public static Element createRectangleConditionElt(DoubleRect rect, CoordSys cs)
  {
    return new Element("RectangleCondition").addContent(MapCommonElements.createMapBounds(rect, cs));
  }

  /** RadiusCondition[@Radius, @Unit] &gt; Point, CoordinateReferenceSystem?. */
  public static Element createRadiusConditionElt(DoublePoint center, double radius, Unit unit, CoordSys cs)
  {
    Element e = new Element("RadiusCondition");
    // Written with Double.toString, so a radius of 5 becomes "5.0".
    e.setAttribute("Radius", Double.toString(radius));
    e.setAttribute("Unit", unit.getName());
    // The center point carries no extra data; the coordsys element follows only when cs is given.
    e.addContent(PointXMLUtils.createPoint(center, null, null));
    if (cs != null)
      e.addContent(CoordSysXMLCreator.writeCoordSys(cs));
    return e;
  }

  /** RegionCondition &gt; Geometry[@Type] &gt; PointList* ("x y x y ..."), CoordinateReferenceSystem?. */
  public static Element createRegionConditionElt(VectorGeometry region)
  {
    Element g = new Element("Geometry");
    g.setAttribute("Type", Integer.toString(region.getType()));
    // Rewinding first makes the loop start at the first point list, whatever an earlier reader
    // left behind.
    region.rewind();
    for (int i = 0; i < region.getPointListCount(); i++) {
      PointList pl = region.getNextPointList();
      pl.rewind();
      // Two slots per point, x then y; a list of (0,0) and (2,0) becomes the text "0.0 0.0 2.0
      // 0.0".
      double[] xy = new double[pl.getPointCount() * 2];
      pl.getNextPoints(xy, 0, pl.getPointCount());
      // Rewound after reading so the list can be read again from its first point.
      pl.rewind();
      StringBuffer sb = new StringBuffer();
      for (int j = 0; j < xy.length; j++)
        sb.append(j == 0 ? "" : " ").append(xy[j]);
      g.addContent(new Element("PointList").setText(sb.toString()));
    }
    // Leaves the region at its first point list for its next reader.
    region.rewind();
    Element e = new Element("RegionCondition").addContent(g);
    // The coordsys is taken from the region itself, not passed in.
    if (region.getCoordSys() != null)
      e.addContent(CoordSysXMLCreator.writeCoordSys(region.getCoordSys()));
    return e;
  }
}
