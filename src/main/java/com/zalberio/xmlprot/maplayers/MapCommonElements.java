/*
 * Writes the JDOM elements shared by map definitions, image requests and the layer XML handlers.
 * The label writers build on createLabelProperties, and key conditions, range bounds and
 * annotation features all pass through createAttribute. Annotation layers can be written either as
 * an element tree or as a Base64 binary stream. Both annotation writers search the layer with
 * searchAll and dispose the feature set in a finally block. The coordsys written with them comes
 * from that feature set, falling back to the table's. Readers of these shapes sit in
 * LayerXmlUtils, LabelPropertiesXml and AnnotationFeatureXml, which rely on the attribute names
 * and formats used here.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.LogProvider;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Theme;
import com.zalberio.unit.Distance;
import com.zalberio.util.Base64;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.VisibilityConstraints;
import com.zalberio.xmlprot.TypicalAction;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.csys.UnitXmlCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataProviderMapper;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerEx;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;

import org.jdom.Element;

/**
 * Writers of the elements shared by map definitions, image requests and the layer XML handlers.
 * LayerXmlUtils, LabelPropertiesXml, AnnotationFeatureXml and AttributeTupleXml read them back.
 */
public final class MapCommonElements
{
  private MapCommonElements() {}

  // ------------------------------------------------------------------ map view

  /** The display-space bounds of the map, labelled with the display coordsys. */
  public static Element createMapBounds(MapJ map) throws Exception
  {
    // The bounds are in the map's numeric coordsys. forward writes the display-coordsys result
    // back into r, and the display coordsys is then written beside it.
    DoubleRect r = map.getBounds();
    new CoordTransform(map.getNumericCoordSys(), map.getDisplayCoordSys()).forward(r, r);
    return createMapBounds(r, map.getDisplayCoordSys());
  }

  /** MapBounds &gt; CoordinateReferenceSystem?, Rect[@XMin,@YMin,@XMax,@YMax]. */
  public static Element createMapBounds(DoubleRect bounds, CoordSys cs)
  {
    Element e = new Element("MapBounds");
    // Without a coordsys only the Rect is written, and LayerXmlUtils.getMapBounds then applies no
    // transform.
    if (cs != null)
      e.addContent(CoordSysXMLCreator.writeCoordSys(cs));
    Element r = new Element("Rect");
    // Double.toString keeps full precision, so the reader's parseDouble recovers the same values.
    r.setAttribute("XMin", Double.toString(bounds.xmin));
    r.setAttribute("YMin", Double.toString(bounds.ymin));
    r.setAttribute("XMax", Double.toString(bounds.xmax));
    r.setAttribute("YMax", Double.toString(bounds.ymax));
    return e.addContent(r);
  }

  /** MapBounds &gt; Point, ZoomLevel &gt; (LinearUnit, ZoomHeight). */
  public static Element createMapBounds(DoublePoint center, Distance zoom)
  {
    Element e = new Element("MapBounds");
    // The center point is written with no coordsys; the zoom is written as a unit plus a height.
    e.addContent(PointXMLUtils.createPoint(center, null, null));
    Element z = new Element("ZoomLevel");
    z.addContent(UnitXmlCreator.createLinearUnitElement(zoom.getLinearUnit()));
    z.addContent(new Element("ZoomHeight").setText(Double.toString(zoom.getScalarValue())));
    return e.addContent(z);
  }

  public static Element createImageConditions(int width, int height, String mime, int maxColors,
      double transparency, Color bg, SvgConditions svg, Rendering rendering)
  {
    Element e = new Element("ImageConditions");
    Element size = new Element("ImageSize");
    size.addContent(new Element("ImageWidth").setText(Integer.toString(width)));
    size.addContent(new Element("ImageHeight").setText(Integer.toString(height)));
    e.addContent(size);
    e.addContent(new Element("ImageFormat").setText(mime));
    e.addContent(new Element("NumberOfColors").setText(Integer.toString(maxColors)));
    e.addContent(new Element("BackgroundColor").setText(XMLUtils.createCssColor(bg, true)));
    e.addContent(new Element("Transparency").setText(Double.toString(transparency)));
    // SVG conditions and the rendering hint are appended only when given, after the fixed
    // children.
    if (svg != null)
      e.addContent(svg.toElement());
    if (rendering != null)
      e.addContent(new Element("Rendering").setText(rendering.toString()));
    return e;
  }

  public static Element createMapCoordSys(CoordSys cs)
  {
    return new Element("MapCoordSys").addContent(CoordSysXMLCreator.writeCoordSys(cs));
  }

  /** NamedMap &gt; ResourceID, the map definition stored under mapName at the provider's root. */
  public static Element createNamedMap(String providerUrl, String mapName)
  {
    // An empty path still produces an empty ResourcePath element, since only null suppresses it.
    // LayerXmlUtils then skips the path lookup and searches the provider's root context.
    return new Element("NamedMap").addContent(createNamedResource(providerUrl, "", mapName));
  }

  /** EncodedImage[@Encoding="base64", @MimeType] holding the Base64 image bytes. */
  public static Element createEncodedImage(byte[] image, String mime)
  {
    Element e = new Element("EncodedImage");
    e.setAttribute("Encoding", "base64");
    e.setAttribute("MimeType", mime);
    return e.setText(Base64.encode(image));
  }

  /** A fault element named by the header, with FaultMessage and, when given, FaultCode = faultName. */
  public static Element createFaultResponse(String header, String faultName, String message)
  {
    Element e = new Element(header);
    e.addContent(new Element("FaultMessage").setText(message));
    if (faultName != null)
      e.addContent(new Element("FaultCode").setText(faultName));
    return e;
  }

  // ------------------------------------------------------------------ named resources

  /** ResourceID &gt; ProviderURL?, ResourcePath?, ResourceName. */
  public static Element createNamedResource(String providerUrl, String path, String name)
  {
    Element e = new Element("ResourceID");
    // A null or empty URL leaves out ProviderURL. A null path leaves out ResourcePath, but ""
    // still writes an empty element.
    if (providerUrl != null && providerUrl.length() > 0)
      e.addContent(new Element("ProviderURL").setText(providerUrl));
    if (path != null)
      e.addContent(new Element("ResourcePath").setText(path));
    return e.addContent(new Element("ResourceName").setText(name));
  }

  public static Element createNamedResource(Context context, String name) throws Exception
  {
    // The provider URL comes from the context's environment and the path from the context's full
    // name in its namespace, so the resource is addressed from where that context sits.
    return createNamedResource((String) context.getEnvironment().get(Context.PROVIDER_URL),
                               context.getNameInNamespace(), name);
  }

  // ------------------------------------------------------------------ layer parts

  /** VisibilityConstraints &gt; IsEnabled, IsZoomAware, MinZoom?, MaxZoom?; null for null. */
  public static Element createVisibilityConstraints(VisibilityConstraints vc)
  {
    // A null constraint yields null so callers can leave the element out.
    if (vc == null)
      return null;
    return createVisibilityConstraints(vc.isEnabled(), vc.isZoomAware(), vc.getMinZoom(), vc.getMaxZoom());
  }

  public static Element createVisibilityConstraints(boolean enabled, boolean zoomAware, Distance min, Distance max)
  {
    Element e = new Element("VisibilityConstraints");
    // Both flags are always written as "true" or "false". The reader treats IsEnabled as true
    // unless it is exactly "false".
    e.addContent(new Element("IsEnabled").setText(String.valueOf(enabled)));
    e.addContent(new Element("IsZoomAware").setText(String.valueOf(zoomAware)));
    if (min != null)
      e.addContent(createDistance("MinZoom", min));
    if (max != null)
      e.addContent(createDistance("MaxZoom", max));
    return e;
  }

  /** name &gt; LinearUnit, text value. */
  static Element createDistance(String name, Distance d)
  {
    Element e = new Element(name);
    e.addContent(new Element("Value").setText(Double.toString(d.getScalarValue())));
    return e.addContent(UnitXmlCreator.createLinearUnitElement(d.getLinearUnit()));
  }

  public static LayerXMLHandler getLayerXMLHandler(DataLayer layer) throws Exception
  {
    // The handler is chosen by the layer's data provider helper, so the query and connection
    // writers below produce whatever format that provider's handler defines.
    return DataProviderMapper.getLayerXMLHandler(layer.getDataProviderRef().getDataProviderHelper());
  }

  public static Element createQuery(DataLayer layer) throws Exception
  {
    return createQuery(layer, null);
  }

  /** The layer's query element; with a base, paths are written relative to it where the handler can. */
  public static Element createQuery(DataLayer layer, String base) throws Exception
  {
    LayerXMLHandler h = getLayerXMLHandler(layer);
    // The base-relative form is used only when a base is given and the handler implements
    // LayerXMLHandlerEx. Otherwise the plain form is written and the base is ignored.
    if (base != null && h instanceof LayerXMLHandlerEx)
      return ((LayerXMLHandlerEx) h).createQueryElement(layer, base);
    return h.createQueryElement(layer);
  }

  public static Element createConnection(DataLayer layer) throws Exception
  {
    return createConnection(layer, null);
  }

  public static Element createConnection(DataLayer layer, String base) throws Exception
  {
    LayerXMLHandler h = getLayerXMLHandler(layer);
    // The same rule as createQuery applies: the base is used only by a LayerXMLHandlerEx handler.
    if (base != null && h instanceof LayerXMLHandlerEx)
      return ((LayerXMLHandlerEx) h).createConnectionElement(layer, base);
    return h.createConnectionElement(layer);
  }

  /** Connection &gt; Url, Username?, Password?, PropertySet?. */
  public static Element createConnection(String url, String user, String password, Properties props)
  {
    Element e = new Element("Connection");
    e.addContent(new Element("Url").setText(url));
    // Username, Password and PropertySet are each left out when null.
    if (user != null)
      e.addContent(new Element("Username").setText(user));
    if (password != null)
      e.addContent(new Element("Password").setText(password));
    if (props != null)
      e.addContent(createPropertySet(props));
    return e;
  }

  /** Table[@Owner?, @UseQuotes] with the table name as text. */
  public static Element createTable(String table, String owner, boolean useQuotes)
  {
    Element e = new Element("Table").setText(table);
    if (owner != null)
      e.setAttribute("Owner", owner);
    // UseQuotes is always present, as "true" or "false".
    e.setAttribute("UseQuotes", useQuotes ? "true" : "false");
    return e;
  }

  public static Element createPropertySet(Properties props)
  {
    Element e = new Element("PropertySet");
    // Properties.propertyNames also lists keys from any defaults table, so inherited values are
    // written as well.
    for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
      String name = (String) en.nextElement();
      e.addContent(createProperty(name, props.getProperty(name)));
    }
    return e;
  }

  public static Element createProperty(String name, String value)
  {
    Element e = new Element("Property");
    e.setAttribute("Name", name);
    e.setAttribute("Value", value);
    return e;
  }

  /** KeyColumns &gt; AttName*, the primary key columns of the table. */
  public static Element createPrimaryKey(TableInfo ti) throws Exception
  {
    Element e = new Element("KeyColumns");
    // A null table, or one without key info, gives an empty KeyColumns.
    // LayerXmlUtils.getPrimaryKeyIndices turns that into a null index array.
    int[] pk = (ti == null) ? null : ti.getPrimaryKeyInfo();
    for (int i = 0; pk != null && i < pk.length; i++)
      e.addContent(new Element("AttName").setText(ti.getColumnName(pk[i])));
    return e;
  }

  /** ApplicationData &gt; PropertySet. */
  public static Element createApplicationData(Properties props)
  {
    return new Element("ApplicationData").addContent(createPropertySet(props));
  }

  // ------------------------------------------------------------------ styles and themes

  /** BaseStyle[@Action], holding the table-wide style when one is given. */
  public static Element createFeatureBaseStyle(TypicalAction action, Rendition rendition)
  {
    Element e = new Element("BaseStyle");
    e.setAttribute("Action", action.getXmlName());
    if (rendition != null)
      e.addContent(StyleConverter.createXmlElement(rendition));
    return e;
  }

  public static Element createFeatureStyleColumn(FeatureLayer layer)
  {
    TableDescHelper th = layer.getTableDescHelper();
    // A layer without a table description helper gets no style column element.
    return th == null ? null : createStyleColumn("FeatureStyleColumn", th.getRenditionColumn(), th.getRenditionType());
  }

  public static Element createLabelStyleColumn(FeatureLayer layer)
  {
    TableDescHelper th = layer.getTableDescHelper();
    return th == null ? null : createStyleColumn("LabelStyleColumn", th.getLabelRenditionColumn(), th.getLabelRenditionColumnType());
  }

  /** name[@Action = use | discover | none] &gt; StyleColumn[@Format]; null when the helper names no type. */
  private static Element createStyleColumn(String name, String column, RenditionType type)
  {
    // A null rendition type means the helper states nothing, so no element is written.
    if (type == null)
      return null;
    Element e = new Element(name);
    // A named column in mapbasic or mapxtreme format gives Action use, with the format recorded on
    // StyleColumn. Otherwise RenditionType.none gives Action none, and any other case, including a
    // format type with no column, gives discover.
    if (column != null && (type == RenditionType.mapbasic || type == RenditionType.mapxtreme)) {
      e.setAttribute("Action", TypicalAction.USE.getXmlName());
      Element sc = new Element("StyleColumn").setText(column);
      sc.setAttribute("Format", type.toString());
      e.addContent(sc);
    }
    else
      e.setAttribute("Action", type == RenditionType.none ? TypicalAction.NONE.getXmlName() : TypicalAction.DISCOVER.getXmlName());
    return e;
  }

  /** FeatureThemeList holding each theme's own XML form (read by ThemeList(Element)). */
  public static Element createFeatureThemeList(Iterator themes, FeatureLayer layer, boolean mapDefinition) throws Exception
  {
    Element e = new Element("FeatureThemeList");
    TableInfo ti = layer.getTableInfo();
    // Each theme writes its own element against the layer's table info, in iterator order.
    while (themes.hasNext())
      e.addContent(((Theme) themes.next()).toElement(ti));
    return e;
  }

  /**
   * LabelThemeList &gt; OverrideLabelTheme | RangedLabelTheme | SelectionLabelTheme; null when
   * no theme is written. Other label themes have no XML form and are left out.
   */
  public static Element createLabelThemeList(Iterator themes, TableInfo ti, boolean mapDefinition) throws Exception
  {
    Element e = new Element("LabelThemeList");
    while (themes.hasNext()) {
      Object t = themes.next();
      Element te = null;
      if (t instanceof OverrideLabelTheme) {
        OverrideLabelTheme o = (OverrideLabelTheme) t;
        te = new Element("OverrideLabelTheme");
        te.addContent(createLabelProperties("LabelProperties", o.getLabelProperties()));
      }
      else if (t instanceof RangedLabelTheme) {
        RangedLabelTheme r = (RangedLabelTheme) t;
        te = new Element("RangedLabelTheme");
        te.setAttribute("Column", r.getThemeColumn());
        // One LabelBin is written per upper bound, pairing the bound with the properties the theme
        // holds for it. LabelPropertiesXml rebuilds its bound and property lists in the same
        // order.
        for (Iterator it = r.getUpperBounds().iterator(); it.hasNext();) {
          Attribute bound = (Attribute) it.next();
          Element bin = new Element("LabelBin");
          bin.addContent(createAttribute("UpperBound", bound));
          bin.addContent(createLabelProperties("LabelProperties", r.getLabelProperties(bound)));
          te.addContent(bin);
        }
      }
      else if (t instanceof SelectionLabelTheme) {
        SelectionLabelTheme s = (SelectionLabelTheme) t;
        te = new Element("SelectionLabelTheme");
        te.addContent(createLabelProperties("LabelProperties", s.getLabelProperties()));
        // A theme without a selection still writes a condition, with the key column names and no
        // value tuples.
        te.addContent(createKeyCondition(ti, s.getSelection() == null ? new PrimaryKey[0] : s.getSelection().getPrimaryKeys()));
      }
      else {
        LogProvider.getLog().warn("Label theme without XML form left out: " + t);
        // Only these three element names are recognised by LabelPropertiesXml, so any other theme
        // is logged and not written.
        continue;
      }
      // The name is set after the type-specific content; a null name leaves the attribute off, and
      // the reader then gets null.
      String name = ((com.zalberio.labeltheme.LabelTheme) t).getName();
      if (name != null)
        te.setAttribute("Name", name);
      e.addContent(te);
    }
    // Returning null when nothing was written lets callers leave the element out instead of
    // writing an empty list.
    return e.getChildren().isEmpty() ? null : e;
  }

  /** AttTupleCondition &gt; AttNameTuple &gt; AttName* (the key columns), AttValueTuple &gt; Attribute* per key. */
  private static Element createKeyCondition(TableInfo ti, PrimaryKey[] keys) throws Exception
  {
    Element cond = new Element("AttTupleCondition");
    Element names = new Element("AttNameTuple");
    // Column names come from the table's key indexes. With no table or key info the name tuple is
    // empty, but the value tuples are still written.
    int[] pk = ti == null ? null : ti.getPrimaryKeyInfo();
    for (int i = 0; pk != null && i < pk.length; i++)
      names.addContent(new Element("AttName").setText(ti.getColumnName(pk[i])));
    cond.addContent(names);
    for (int k = 0; k < keys.length; k++) {
      Element values = new Element("AttValueTuple");
      for (int i = 0; i < keys[k].getAttributeCount(); i++)
        values.addContent(createAttribute("Attribute", keys[k].getAttribute(i)));
      cond.addContent(values);
    }
    return cond;
  }

  /**
   * BaseLabelProperties: the layer's label properties plus RenderDependency (the layer's place
   * in the label order) and Action; null when the layer has none.
   */
  public static Element createBaseLabelProperties(FeatureLayer layer, boolean mapDefinition, int renderDependency, TypicalAction action)
      throws Exception
  {
    BaseLabelProperties lp = layer.getLabelProperties();
    if (lp == null)
      return null;
    // The shared settings are written first; only then is the index form rewritten for output that
    // is not a map definition.
    Element e = createLabelProperties("BaseLabelProperties", lp);
    // a column set by index (as a geoset sets it) goes to the renderer by name: the label themes read names
    // (a raster table has no columns)
    String column = !mapDefinition && e.removeAttribute("LabelColumnIndex")
      ? layer.getTableInfo().getColumnName(((Integer) lp.getLabelColumn()).intValue()) : null;
    // In a map definition the index attribute stays. Otherwise removeAttribute reports whether an
    // index was present, and only then is the name looked up, so index 2 on a table whose column 2
    // is NAME becomes LabelColumn="NAME".
    if (column != null)
      e.setAttribute("LabelColumn", column);
    // RenderDependency and Action appear only on base properties; readLabelProperties does not
    // read them.
    e.setAttribute("RenderDependency", Integer.toString(renderDependency));
    e.setAttribute("Action", action.getXmlName());
    // Zoom constraints go out as an IsZoomAware attribute with optional distance children, which
    // is the shape createBaseLabelProperties reads back.
    if (lp.getZoomConstraints() != null) {
      Element z = new Element("ZoomConstraints");
      z.setAttribute("IsZoomAware", String.valueOf(lp.getZoomConstraints().isZoomAware()));
      if (lp.getZoomConstraints().getMinZoom() != null)
        z.addContent(createDistance("MinZoom", lp.getZoomConstraints().getMinZoom()));
      if (lp.getZoomConstraints().getMaxZoom() != null)
        z.addContent(createDistance("MaxZoom", lp.getZoomConstraints().getMaxZoom()));
      e.addContent(z);
    }
    return e;
  }

  /** The settings of a LabelProperties as attributes, with its rendition as a style child. */
  static Element createLabelProperties(String name, LabelProperties lp)
  {
    Element e = new Element(name);
    // A null properties object gives an empty element, which the reader leaves at the defaults of
    // a new object.
    if (lp == null)
      return e;
    Object col = lp.getLabelColumn();
    // An Integer column is written as an index, any other non-null column by its string form, and
    // an expression only when there is no column. The reader checks the three in the same order.
    if (col instanceof Integer)
      e.setAttribute("LabelColumnIndex", col.toString());
    else if (col != null)
      e.setAttribute("LabelColumn", col.toString());
    else if (lp.getLabelExpression() != null)
      e.setAttribute("LabelExpression", lp.getLabelExpression());
    // The booleans and priorities are always written; the reader falls back to defaults only for
    // attributes that are missing.
    e.setAttribute("FollowingPath", String.valueOf(lp.isLabelFollowingPath()));
    if (lp.getLabelGeometryColumn() != null)
      e.setAttribute("GeometryColumn", lp.getLabelGeometryColumn());
    e.setAttribute("DuplicationAllowed", String.valueOf(lp.isDuplicationAllowed()));
    e.setAttribute("OverlapAllowed", String.valueOf(lp.isOverlapAllowed()));
    e.setAttribute("PartialAllowed", String.valueOf(lp.isPartialAllowed()));
    e.setAttribute("OverridePriority", String.valueOf(lp.isOverridePriority()));
    e.setAttribute("Priority", Integer.toString(lp.getPriority()));
    e.setAttribute("IntraGroupPriority", Integer.toString(lp.getIntraGroupPriority()));
    e.setAttribute("PriorityCumulative", String.valueOf(lp.isPriorityCumulative()));
    e.setAttribute("IntraGroupPriorityCumulative", String.valueOf(lp.isIntraGroupPriorityCumulative()));
    e.setAttribute("LineLabelHorizontal", String.valueOf(lp.isLineLabelHorizontal()));
    // The four Integer settings are written only when non-null, as their int values. The reader's
    // constant() maps each back to the matching constant instance.
    setIntAttribute(e, "HorizontalAlignment", lp.getHorizontalAlignment());
    setIntAttribute(e, "VerticalAlignment", lp.getVerticalAlignment());
    setIntAttribute(e, "MultiLineTextMode", lp.getMultiLineTextMode());
    setIntAttribute(e, "GeometryCalculationMode", lp.getGeometryCalculationMode());
    DoublePoint off = lp.getOffset();
    // OffsetX and OffsetY are always written together, because the reader reads OffsetY only when
    // OffsetX is there.
    if (off != null) {
      e.setAttribute("OffsetX", Double.toString(off.x));
      e.setAttribute("OffsetY", Double.toString(off.y));
    }
    // The rendition becomes a style child, which the reader detects by its element name.
    if (lp.getRendition() != null)
      e.addContent(StyleConverter.createXmlElement(lp.getRendition()));
    return e;
  }

  private static void setIntAttribute(Element e, String name, Integer value)
  {
    if (value != null)
      e.setAttribute(name, value.toString());
  }

  /** name[@Type, @IsNull?] with the value as text (dates as milliseconds). */
  static Element createAttribute(String name, Attribute a) throws Exception
  {
    Element e = new Element(name);
    e.setAttribute("Type", Integer.toString(a.getType()));
    // A null value gets IsNull="true" and no text. A date is written as whole milliseconds from
    // getDouble, so a date at 1500 ms writes "1500"; every other type uses its string form.
    if (a.isNull())
      e.setAttribute("IsNull", "true");
    else if (a.getType() == Attribute.TYPE_DATE)
      e.setText(Long.toString((long) a.getDouble()));
    else
      e.setText(a.getString());
    return e;
  }

  // ------------------------------------------------------------------ annotation layers

  /** AnnFeatureSet with the table layout and an AnnFeature per feature of the layer. */
  public static Element createAnnotationFeatureSet(FeatureLayer layer) throws Exception
  {
    Element set = new Element("AnnFeatureSet");
    TableInfo ti = layer.getTableInfo();
    // The feature set is disposed in the finally block, even when writing the table info or a
    // feature throws.
    FeatureSet fs = layer.searchAll(null, null);
    try {
      // the features come back in the map's numeric coordsys: that is the one written with them
      createAnnotationTableInfo(ti, searchCoordSys(fs, ti), set);
      // Attributes beyond the table's column count are not written, which keeps each AnnFeature in
      // step with AttNameTypedTuple.
      for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
        set.addContent(createAnnotationFeature(f, ti.getColumnCount()));
    }
    finally {
      fs.dispose();
    }
    return set;
  }

  /** Fills annFeatureSet with @Name, AttNameTypedTuple, KeyColumns and CoordinateReferenceSystem. */
  public static void createAnnotationTableInfo(TableInfo ti, Element annFeatureSet) throws Exception
  {
    // The public form writes the table's own coordsys; the feature-set writer passes the search
    // coordsys instead.
    createAnnotationTableInfo(ti, ti.getCoordSys(), annFeatureSet);
  }

  private static CoordSys searchCoordSys(FeatureSet fs, TableInfo ti) throws Exception
  {
    // The feature set's coordsys takes precedence, and the table's is used only when the set
    // reports none.
    CoordSys cs = fs.getTableInfo().getCoordSys();
    return cs != null ? cs : ti.getCoordSys();
  }

  private static void createAnnotationTableInfo(TableInfo ti, CoordSys cs, Element annFeatureSet) throws Exception
  {
    if (ti.getName() != null)
      annFeatureSet.setAttribute("Name", ti.getName());
    Element tuple = new Element("AttNameTypedTuple");
    // One AttName is written per column, in column order, with its int type code as Type;
    // AttributeTupleXml reads them back into aligned arrays.
    for (int i = 0; i < ti.getColumnCount(); i++) {
      Element att = new Element("AttName").setText(ti.getColumnName(i));
      att.setAttribute("Type", Integer.toString(ti.getColumnType(i)));
      tuple.addContent(att);
    }
    annFeatureSet.addContent(tuple);
    // KeyColumns is always added, even when empty, and the coordsys follows only when one is
    // known.
    annFeatureSet.addContent(createPrimaryKey(ti));
    if (cs != null)
      annFeatureSet.addContent(CoordSysXMLCreator.writeCoordSys(cs));
  }

  /** AnnFeature &gt; Attribute*, Geometry?, Style?, LabelStyle? (read by AnnotationFeatureXml.createFeature). */
  private static Element createAnnotationFeature(Feature f, int columnCount) throws Exception
  {
    Element e = new Element("AnnFeature");
    // Attributes are written up to the smaller of the column count and the feature's own attribute
    // count.
    for (int i = 0; i < columnCount && i < f.getAttributeCount(); i++)
      e.addContent(createAttribute("Attribute", f.getAttribute(i)));
    Geometry g = f.getGeometry();
    if (g != null) {
      Element ge = new Element("Geometry");
      ge.setAttribute("Type", Integer.toString(g.getType()));
      // Each point list is written as space-separated numbers in x y order, so points (1,2) and
      // (3,4) become "1.0 2.0 3.0 4.0".
      double[][] lists = getPointLists(g);
      for (int i = 0; i < lists.length; i++) {
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < lists[i].length; j++)
          sb.append(j == 0 ? "" : " ").append(lists[i][j]);
        ge.addContent(new Element("PointList").setText(sb.toString()));
      }
      e.addContent(ge);
    }
    // The feature style is a direct child, while the label style is wrapped in LabelStyle so the
    // reader can tell the two apart.
    if (f.getRendition() != null)
      e.addContent(StyleConverter.createXmlElement(f.getRendition()));
    if (f.getLabelRendition() != null)
      e.addContent(new Element("LabelStyle").addContent(StyleConverter.createXmlElement(f.getLabelRendition())));
    return e;
  }

  /** The x,y pairs of each point list of a point, line or region geometry. */
  private static double[][] getPointLists(Geometry g)
  {
    // A point geometry becomes a single list of two numbers.
    if (g instanceof PointGeometry) {
      DoublePoint p = ((PointGeometry) g).getPoint(null);
      return new double[][] { { p.x, p.y } };
    }
    // Other geometry kinds give no lists, so the Geometry element carries only its Type.
    if (!(g instanceof VectorGeometry))
      return new double[0][];
    VectorGeometry vg = (VectorGeometry) g;
    // The geometry is read through a cursor, so it is rewound before reading and again in finally,
    // leaving the cursor at the start.
    vg.rewind();
    try {
      double[][] out = new double[vg.getPointListCount()][];
      for (int i = 0; i < out.length; i++) {
        PointList pl = vg.getNextPointList();
        pl.rewind();
        // Each point takes two slots, so a 3-point list fills a 6-element array in one
        // getNextPoints call; the list is rewound again afterwards.
        out[i] = new double[pl.getPointCount() * 2];
        pl.getNextPoints(out[i], 0, pl.getPointCount());
        pl.rewind();
      }
      return out;
    }
    finally {
      vg.rewind();
    }
  }

  /**
   * AnnFeatureStream: the layer's features as a Base64 feature stream that
   * com.zalberio.dp.util.msf.FeatureStreamReader reads; null when the layer has no table yet.
   * Stream: "MSF1"; table name; column count, then per column name and type; key count and
   * key indexes; coordsys XML; then per feature 1, attributes, geometry, rendition and label
   * rendition (style XML, "" for none); 0 ends the stream. Strings are UTF, with a boolean
   * before each nullable one.
   */
  public static Element createAnnotationBinaryRepresentation(FeatureLayer layer) throws Exception
  {
    TableInfo ti = layer.getTableInfo();
    // Without table info nothing is written and null is returned.
    if (ti == null)
      return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The four ASCII header bytes come first; writeBytes keeps only the low byte of each char.
    out.writeBytes("MSF1");
    writeString(out, ti.getName());
    // The column count comes next, followed by each column's name and type code in column order.
    int n = ti.getColumnCount();
    out.writeInt(n);
    for (int i = 0; i < n; i++) {
      writeString(out, ti.getColumnName(i));
      out.writeInt(ti.getColumnType(i));
    }
    int[] pk = ti.getPrimaryKeyInfo();
    // A null key array is written as count 0, with no indexes after it.
    out.writeInt(pk == null ? 0 : pk.length);
    for (int i = 0; pk != null && i < pk.length; i++)
      out.writeInt(pk[i]);
    FeatureSet fs = layer.searchAll(null, null);
    try {
      // The coordsys is chosen as in createAnnotationFeatureSet and written as its XML text, or as
      // a false flag when there is none.
      CoordSys cs = searchCoordSys(fs, ti);
      writeString(out, cs == null ? null : XMLUtils.outputString(CoordSysXMLCreator.writeCoordSys(cs)));
      for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
        // A true flag before each feature, and a single false after the last one, tell the reader
        // when to stop.
        out.writeBoolean(true);
        for (int i = 0; i < n; i++)
          writeAttribute(out, i < f.getAttributeCount() ? f.getAttribute(i) : null, ti.getColumnType(i));
        Geometry g = f.getGeometry();
        // A missing geometry is written as type 0 with zero point lists.
        out.writeInt(g == null ? 0 : g.getType());
        double[][] lists = g == null ? new double[0][] : getPointLists(g);
        out.writeInt(lists.length);
        for (int i = 0; i < lists.length; i++) {
          // Each list is prefixed by its count of numbers, which is twice its point count,
          // followed by the doubles themselves.
          out.writeInt(lists[i].length);
          for (int j = 0; j < lists[i].length; j++)
            out.writeDouble(lists[i][j]);
        }
        // Both renditions are written as XML strings behind a presence flag, so a feature without
        // one costs a single false byte.
        writeString(out, f.getRendition() == null ? null : StyleConverter.createXmlString(f.getRendition()));
        writeString(out, f.getLabelRendition() == null ? null : StyleConverter.createXmlString(f.getLabelRendition()));
      }
    }
    finally {
      fs.dispose();
    }
    // The closing false is written after the finally block, so if the feature loop throws, the
    // stream is neither finished nor returned.
    out.writeBoolean(false);
    out.flush();
    // The whole byte array is Base64-encoded into one text node.
    return new Element("AnnFeatureStream").setText(Base64.encode(bytes.toByteArray()));
  }

  private static void writeString(DataOutputStream out, String s) throws IOException
  {
    // A presence flag is written, then the string in modified UTF-8. writeUTF's two-byte length
    // prefix limits each string to 65535 encoded bytes and throws UTFDataFormatException beyond
    // that.
    out.writeBoolean(s != null);
    if (s != null)
      out.writeUTF(s);
  }

  /** Type code, null flag, then the value as its type needs. */
  private static void writeAttribute(DataOutputStream out, Attribute a, int type) throws IOException
  {
    // A missing attribute takes the column's declared type and is flagged null, so no value bytes
    // follow it.
    out.writeInt(a == null ? type : a.getType());
    out.writeBoolean(a == null || a.isNull());
    if (a == null || a.isNull())
      return;
    // Non-null values are switched on the attribute's own type. A boolean is written as getDouble
    // being nonzero; ints and dates are truncated from getDouble, doubles are written as they are,
    // and anything else as a UTF string. An int attribute of 7 writes its type code, false, then 7
    // as four bytes.
    switch (a.getType()) {
      case Attribute.TYPE_BOOLEAN: out.writeBoolean(a.getDouble() != 0); break;
      case Attribute.TYPE_INT: out.writeInt((int) a.getDouble()); break;
      case Attribute.TYPE_DOUBLE: out.writeDouble(a.getDouble()); break;
      case Attribute.TYPE_DATE: out.writeLong((long) a.getDouble()); break;
      default: out.writeUTF(a.getString());
    }
  }

  // ------------------------------------------------------------------ search conditions

  /** AttCondition[@Operator] &gt; Attribute. */
  public static Element createAttributeConditionElt(Attribute value, String operator) throws Exception
  {
    Element e = new Element("AttCondition");
    // The operator text is written exactly as given.
    e.setAttribute("Operator", operator);
    return e.addContent(createAttribute("Attribute", value));
  }

  /**
   * AttTupleConditionList &gt; AttTupleCondition[@LogicalOperator?, @Operator?] &gt; Attribute*,
   * one per tuple; the i-th operators go with the i-th tuple.
   */
  public static Element createAttributeTupleConditionElt(List logicalOps, List tuples, List conditionOps) throws Exception
  {
    Element e = new Element("AttTupleConditionList");
    // One AttTupleCondition is written per tuple. A missing or shorter operator list only leaves
    // those attributes off the later conditions, so 3 tuples with 1 logical operator give
    // LogicalOperator on the first condition only.
    for (int i = 0; i < tuples.size(); i++) {
      Element c = new Element("AttTupleCondition");
      if (logicalOps != null && i < logicalOps.size())
        c.setAttribute("LogicalOperator", String.valueOf(logicalOps.get(i)));
      if (conditionOps != null && i < conditionOps.size())
        c.setAttribute("Operator", String.valueOf(conditionOps.get(i)));
      AttTuple t = (AttTuple) tuples.get(i);
      for (int j = 0; j < t.size(); j++)
        c.addContent(createAttribute("Attribute", (Attribute) t.get(j)));
      e.addContent(c);
    }
    return e;
  }
}
