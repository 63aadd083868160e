/*
 * Turns label XML back into label objects. createBaseLabelProperties and createLabelThemeList pass
 * each label-properties element through readLabelProperties. That method sets only the values
 * whose attributes are present and otherwise keeps the object's current value. Theme lists
 * dispatch on the element name to build override, ranged or selection themes.
 * getPerFeatureLabelColumn relies on LayerXmlUtils to decide whether a per-feature style column is
 * in use.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Selection;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ZoomConstraints;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads the label elements that MapCommonElements writes: BaseLabelProperties, LabelThemeList
 * and LabelStyleColumn.
 */
public final class LabelPropertiesXml
{
  private LabelPropertiesXml() {}

  public static BaseLabelProperties createBaseLabelProperties(Element e)
  {
    BaseLabelProperties lp = new BaseLabelProperties();
    // The plain label settings are read first, then the ZoomConstraints child that only base
    // properties carry.
    readLabelProperties(e, lp);
    Element z = e.getChild("ZoomConstraints");
    if (z != null) {
      ZoomConstraints zc = new ZoomConstraints();
      // Only the exact text "true" turns zoom awareness on. A missing MinZoom or MaxZoom child
      // gives a null distance.
      zc.setZoomAware("true".equals(z.getAttributeValue("IsZoomAware")));
      zc.setMinZoom(LayerXmlUtils.getDistance(z.getChild("MinZoom")));
      zc.setMaxZoom(LayerXmlUtils.getDistance(z.getChild("MaxZoom")));
      lp.setZoomConstraints(zc);
    }
    return lp;
  }

  /** The label themes of a TextLabels element (which may be null: an empty list). */
  public static LabelThemeList createLabelThemeList(Element textLabels, TableInfo tableInfo, boolean notify)
  {
    LabelThemeList list = new LabelThemeList();
    // A null element, or one without LabelThemeList, gives an empty list rather than null, so
    // callers can iterate the result directly.
    Element themes = textLabels == null ? null : textLabels.getChild("LabelThemeList");
    if (themes == null)
      return list;
    // Every child is visited, but only the three known theme names produce a theme; other elements
    // are skipped without error.
    for (Iterator it = themes.getChildren().iterator(); it.hasNext();) {
      Element t = (Element) it.next();
      String name = t.getAttributeValue("Name");
      LabelProperties lp = readLabelProperties(t.getChild("LabelProperties"), new LabelProperties());
      if (t.getName().equals("OverrideLabelTheme"))
        list.add(new OverrideLabelTheme(lp, name), notify);
      else if (t.getName().equals("RangedLabelTheme")) {
        // The two lists grow in step, so bound i pairs with properties i when RangedLabelTheme
        // receives them.
        List bounds = new ArrayList(), props = new ArrayList();
        for (Iterator b = t.getChildren("LabelBin").iterator(); b.hasNext();) {
          Element bin = (Element) b.next();
          bounds.add(LayerXmlUtils.getAttribute(bin.getChild("UpperBound")));
          props.add(readLabelProperties(bin.getChild("LabelProperties"), new LabelProperties()));
        }
        list.add(new RangedLabelTheme(t.getAttributeValue("Column"), bounds, props, name), notify);
      }
      else if (t.getName().equals("SelectionLabelTheme")) {
        SelectionLabelTheme s = new SelectionLabelTheme(name);
        s.setLabelProperties(lp);
        Selection sel = new Selection();
        Element cond = t.getChild("AttTupleCondition");
        // Each AttValueTuple becomes one primary key whose parts follow the Attribute order. The
        // AttNameTuple of column names is not read, so the key order is the one the writer took
        // from the table's key columns.
        for (Iterator v = cond.getChildren("AttValueTuple").iterator(); v.hasNext();) {
          List atts = ((Element) v.next()).getChildren("Attribute");
          Attribute[] key = new Attribute[atts.size()];
          for (int i = 0; i < key.length; i++)
            key[i] = LayerXmlUtils.getAttribute((Element) atts.get(i));
          sel.add(new PrimaryKey(key));
        }
        s.setSelection(sel);
        list.add(s, notify);
      }
    }
    return list;
  }

  /** The StyleColumn of a LabelStyleColumn with Action use, else null. */
  public static String getPerFeatureLabelColumn(Element textLabels)
  {
    // A missing LabelStyleColumn, or an Action other than use, gives a null column.
    return LayerXmlUtils.createPerFeatureRenditionInfo(textLabels.getChild("LabelStyleColumn")).getRenditionColumn();
  }

  /** Sets on lp what MapCommonElements.createLabelProperties wrote. */
  static LabelProperties readLabelProperties(Element e, LabelProperties lp)
  {
    // A null element leaves lp untouched, so an absent LabelProperties child yields properties as
    // freshly constructed.
    if (e == null)
      return lp;
    // The three label sources are exclusive and checked in this order: an index beats a column
    // name, which beats an expression. LabelColumnIndex="2" together with LabelColumn sets column
    // 2 only.
    if (e.getAttributeValue("LabelColumnIndex") != null)
      lp.setLabelColumn(Integer.parseInt(e.getAttributeValue("LabelColumnIndex")));
    else if (e.getAttributeValue("LabelColumn") != null)
      lp.setLabelColumn(e.getAttributeValue("LabelColumn"));
    else if (e.getAttributeValue("LabelExpression") != null)
      lp.setLabelExpression(e.getAttributeValue("LabelExpression"));
    // Each boolean and int setting falls back to lp's current value, so an attribute missing from
    // the XML keeps the object's existing setting.
    lp.setLabelFollowingPath(bool(e, "FollowingPath", lp.isLabelFollowingPath()));
    if (e.getAttributeValue("GeometryColumn") != null)
      lp.setLabelGeometryColumn(e.getAttributeValue("GeometryColumn"));
    lp.setDuplicationAllowed(bool(e, "DuplicationAllowed", lp.isDuplicationAllowed()));
    lp.setOverlapAllowed(bool(e, "OverlapAllowed", lp.isOverlapAllowed()));
    lp.setPartialAllowed(bool(e, "PartialAllowed", lp.isPartialAllowed()));
    lp.setOverridePriority(bool(e, "OverridePriority", lp.isOverridePriority()));
    lp.setPriority(integer(e, "Priority", lp.getPriority()));
    lp.setIntraGroupPriority(integer(e, "IntraGroupPriority", lp.getIntraGroupPriority()));
    lp.setPriorityCumulative(bool(e, "PriorityCumulative", lp.isPriorityCumulative()));
    lp.setIntraGroupPriorityCumulative(bool(e, "IntraGroupPriorityCumulative", lp.isIntraGroupPriorityCumulative()));
    lp.setLineLabelHorizontal(bool(e, "LineLabelHorizontal", lp.isLineLabelHorizontal()));
    // Alignment and mode attributes are each read only when present, and are mapped back to the
    // LabelProperties constant instances through constant.
    if (e.getAttributeValue("HorizontalAlignment") != null)
      lp.setHorizontalAlignment(constant(e, "HorizontalAlignment", LabelProperties.HORIZ_ALIGN_LEFT, LabelProperties.HORIZ_ALIGN_CENTER,
                                         LabelProperties.HORIZ_ALIGN_RIGHT, LabelProperties.HORIZ_ALIGN_DEFAULT));
    if (e.getAttributeValue("VerticalAlignment") != null)
      lp.setVerticalAlignment(constant(e, "VerticalAlignment", LabelProperties.VERT_ALIGN_BASELINE, LabelProperties.VERT_ALIGN_TOP,
                                       LabelProperties.VERT_ALIGN_CENTER, LabelProperties.VERT_ALIGN_BOTTOM, LabelProperties.VERT_ALIGN_DEFAULT));
    if (e.getAttributeValue("MultiLineTextMode") != null)
      lp.setMultiLineTextMode(constant(e, "MultiLineTextMode", LabelProperties.MULTILINE_TEXT_OFF, LabelProperties.MULTILINE_TEXT_ON,
                                       LabelProperties.MULTILINE_TEXT_COMPUTE));
    if (e.getAttributeValue("GeometryCalculationMode") != null)
      lp.setGeometryCalculationMode(constant(e, "GeometryCalculationMode", LabelProperties.GEOMETRY_DEFAULT, LabelProperties.GEOMETRY_COMPUTED,
                                             LabelProperties.GEOMETRY_STATIC));
    // OffsetY is read only when OffsetX is present; the writer emits both together.
    if (e.getAttributeValue("OffsetX") != null)
      lp.setOffset(new DoublePoint(Double.parseDouble(e.getAttributeValue("OffsetX")),
                                   Double.parseDouble(e.getAttributeValue("OffsetY"))));
    // A rendition is read only when one of the three style children exists. An element with other
    // children only keeps lp's rendition.
    if (!e.getChildren().isEmpty() && (e.getChild("Style") != null || e.getChild("NamedStyle") != null || e.getChild("TABStyle") != null))
      lp.setRendition(StyleConverter.createRenditionFromParent(e));
    return lp;
  }

  private static boolean bool(Element e, String name, boolean def)
  {
    String s = e.getAttributeValue(name);
    // Only the exact text "true" counts as true; "TRUE" or "yes" read as false.
    return s == null ? def : "true".equals(s);
  }

  /**
   * The LabelProperties constant that the attribute names (the setters accept only those
   * instances); any other value is handed on for the setter to reject.
   */
  private static Integer constant(Element e, String name, Integer... constants)
  {
    // A missing attribute would read as 0, but every caller checks that the attribute is present
    // first.
    int v = integer(e, name, 0);
    // When the parsed int equals a constant's int value, that constant object itself is returned,
    // not an equal new Integer.
    for (Integer c : constants)
      if (c.intValue() == v)
        return c;
    return new Integer(v);
  }

  private static int integer(Element e, String name, int def)
  {
    String s = e.getAttributeValue(name);
    // A non-numeric value throws NumberFormatException; def is used only when the attribute is
    // absent.
    return s == null ? def : Integer.parseInt(s);
  }
}
