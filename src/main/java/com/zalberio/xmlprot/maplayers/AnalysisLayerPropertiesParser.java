/*
 * Converts chart-layer properties to one XML element and back. Publish writes the common
 * attributes, the column list and the graduation, then extra attributes and children according to
 * which properties subtypes the object is an instance of. Parse picks the layer type from Type,
 * builds that type's defaults from the columns, and overwrites only what the element carries, so
 * absent optional attributes leave the defaults in place. Numbers are written with Float.toString
 * or Double.toString, so parseFloat and parseDouble read the same values back.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.AnalysisLayerProperties;
import com.zalberio.mapj.AnalysisLayerType;
import com.zalberio.mapj.BarChartProperties;
import com.zalberio.mapj.ChartProperties;
import com.zalberio.mapj.GraduationMethod;
import com.zalberio.mapj.GraduationProperties;
import com.zalberio.mapj.PieChartProperties;
import com.zalberio.mapj.PieChartType;
import com.zalberio.mapj.SideBySideBarChartProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.Position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Writes and reads chart-layer properties:
 * AnalysisLayerProperties[@Type, @Position, @OffsetX, @OffsetY, @MaxSize, @Graduated, type
 * attributes] &gt; Columns &gt; AttName*, Graduation[@Method, @Size] &gt; Attribute?,
 * FillStyles &gt; style*, LineStyle &gt; style.
 */
public final class AnalysisLayerPropertiesParser
{
  /**
   * Indexed by Position.intValue, which runs 0 to 8 in this same order, so a written Position of 5
   * reads back as CENTER_RIGHT; a number outside 0 to 8 fails the lookup.
   */
  private static final Position[] POSITIONS = {
    Position.UPPER_LEFT, Position.UPPER_CENTER, Position.UPPER_RIGHT, Position.CENTER_LEFT, Position.CENTER,
    Position.CENTER_RIGHT, Position.LOWER_LEFT, Position.LOWER_CENTER, Position.LOWER_RIGHT };

  private AnalysisLayerPropertiesParser() {}

  public static Element publishAnalysisLayerProperties(AnalysisLayerProperties p) throws Exception
  {
    Element e = new Element("AnalysisLayerProperties");
    // Type is written as the layer type's toString text, the same text that parse compares
    // against.
    e.setAttribute("Type", p.getType().toString());
    if (p.getPosition() != null)
      e.setAttribute("Position", Integer.toString(p.getPosition().intValue()));
    // OffsetX and OffsetY are written together, because parse reads OffsetY only when it finds
    // OffsetX.
    if (p.getOffset() != null) {
      e.setAttribute("OffsetX", Double.toString(p.getOffset().x));
      e.setAttribute("OffsetY", Double.toString(p.getOffset().y));
    }
    e.setAttribute("MaxSize", Float.toString(p.getMaxSize()));
    e.setAttribute("Graduated", String.valueOf(p.isGraduated()));
    // Columns is always written, even with no names, since parse needs the element to be present.
    Element cols = new Element("Columns");
    for (Iterator it = p.getColumnNames().iterator(); it.hasNext();)
      cols.addContent(new Element("AttName").setText((String) it.next()));
    e.addContent(cols);
    GraduationProperties g = p.getGraduationProperties();
    if (g != null) {
      Element ge = new Element("Graduation");
      if (g.getMethod() != null)
        ge.setAttribute("Method", g.getMethod().toString());
      ge.setAttribute("Size", Float.toString(g.getSize()));
      if (g.getValue() != null)
        ge.addContent(MapCommonElements.createAttribute("Attribute", g.getValue()));
      e.addContent(ge);
    }
    if (p instanceof ChartProperties) {
      ChartProperties c = (ChartProperties) p;
      // Fill styles are written even when the list is empty; parse treats an empty FillStyles like
      // a missing one and keeps the default fills.
      Element fills = new Element("FillStyles");
      for (Iterator it = c.getSectionFillStyles().iterator(); it.hasNext();)
        fills.addContent(StyleConverter.createXmlElement((Rendition) it.next()));
      e.addContent(fills);
      // The style is wrapped in a LineStyle element, which parse hands as a whole to
      // createRenditionFromParent.
      if (c.getLineStyle() != null)
        e.addContent(new Element("LineStyle").addContent(StyleConverter.createXmlElement(c.getLineStyle())));
    }
    if (p instanceof PieChartProperties) {
      PieChartProperties pie = (PieChartProperties) p;
      e.setAttribute("PieType", pie.getPieChartType().toString());
      e.setAttribute("StartAngle", Float.toString(pie.getStartAngle()));
      e.setAttribute("Clockwise", String.valueOf(pie.isDrawnClockwise()));
    }
    if (p instanceof BarChartProperties)
      e.setAttribute("BarWidth", Float.toString(((BarChartProperties) p).getWidth()));
    if (p instanceof SideBySideBarChartProperties)
      e.setAttribute("IndependentScale", String.valueOf(((SideBySideBarChartProperties) p).isEachBarIndependentlyScaled()));
    return e;
  }

  public static AnalysisLayerProperties parseAnalysisLayerProperties(Element e)
  {
    List cols = new ArrayList();
    // Column names are read first because they are needed to build the default properties; a
    // missing Columns element ends in a NullPointerException.
    for (Iterator it = e.getChild("Columns").getChildren("AttName").iterator(); it.hasNext();)
      cols.add(((Element) it.next()).getTextTrim());
    String type = e.getAttributeValue("Type");
    // Only the pie and side-by-side texts are matched; any other Type text, unknown ones included,
    // gives a stacked bar chart.
    AnalysisLayerType t = type.equals(AnalysisLayerType.PIE_CHART.toString()) ? AnalysisLayerType.PIE_CHART
      : type.equals(AnalysisLayerType.SIDE_BY_SIDE_BAR_CHART.toString()) ? AnalysisLayerType.SIDE_BY_SIDE_BAR_CHART
      : AnalysisLayerType.STACKED_BAR_CHART;
    AnalysisLayerProperties p = t.createDefaultAnalysisProperties(cols);
    if (e.getAttributeValue("Position") != null)
      p.setPosition(POSITIONS[Integer.parseInt(e.getAttributeValue("Position"))]);
    if (e.getAttributeValue("OffsetX") != null)
      p.setOffset(new DoublePoint(Double.parseDouble(e.getAttributeValue("OffsetX")), Double.parseDouble(e.getAttributeValue("OffsetY"))));
    // MaxSize is required: without it parseFloat receives null and throws.
    p.setMaxSize(Float.parseFloat(e.getAttributeValue("MaxSize")));
    Element ge = e.getChild("Graduation");
    if (ge != null) {
      GraduationProperties g = new GraduationProperties();
      if (ge.getAttributeValue("Method") != null)
        g.setMethod(GraduationMethod.getGraduationMethod(ge.getAttributeValue("Method")));
      // Size is required whenever a Graduation element is present, as MaxSize is.
      g.setSize(Float.parseFloat(ge.getAttributeValue("Size")));
      if (ge.getChild("Attribute") != null)
        g.setValue(LayerXmlUtils.getAttribute(ge.getChild("Attribute")));
      p.setGraduationProperties(g);
    }
    // A missing Graduated attribute, or any text but exactly true, reads as false.
    p.setGraduated("true".equals(e.getAttributeValue("Graduated")));
    if (p instanceof ChartProperties) {
      ChartProperties c = (ChartProperties) p;
      Element fills = e.getChild("FillStyles");
      if (fills != null && !fills.getChildren().isEmpty()) {
        List styles = new ArrayList();
        for (Iterator it = fills.getChildren().iterator(); it.hasNext();)
          styles.add(StyleConverter.createRendition((Element) it.next()));
        c.setSectionFillStyles(styles);
      }
      if (e.getChild("LineStyle") != null)
        c.setLineStyle(StyleConverter.createRenditionFromParent(e.getChild("LineStyle")));
    }
    if (p instanceof PieChartProperties) {
      PieChartProperties pie = (PieChartProperties) p;
      // Only HALF_PIES is recognised; any other PieType leaves the default pie type.
      if (PieChartType.HALF_PIES.toString().equals(e.getAttributeValue("PieType")))
        pie.setPieChartType(PieChartType.HALF_PIES);
      if (e.getAttributeValue("StartAngle") != null)
        pie.setStartAngle(Float.parseFloat(e.getAttributeValue("StartAngle")));
      // Clockwise defaults to true: only the exact text false turns it off, the reverse of
      // Graduated and IndependentScale.
      pie.setDrawnClockwise(!"false".equals(e.getAttributeValue("Clockwise")));
    }
    // BarWidth is optional; without it the default width stays.
    if (p instanceof BarChartProperties && e.getAttributeValue("BarWidth") != null)
      ((BarChartProperties) p).setWidth(Float.parseFloat(e.getAttributeValue("BarWidth")));
    if (p instanceof SideBySideBarChartProperties)
      ((SideBySideBarChartProperties) p).setEachBarIndependentlyScaled("true".equals(e.getAttributeValue("IndependentScale")));
    return p;
  }
}
