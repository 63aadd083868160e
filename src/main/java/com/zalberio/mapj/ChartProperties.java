/*
 * Adds chart styling to the analysis properties: one fill rendition per column, each drawn as one
 * chart section, plus a line rendition. A chart needs more than one column, and
 * setSectionFillStyles only accepts fill lists whose length matches the column count. It supplies
 * a chart legend, a chart-specific info per feature, and a name suffix listing the columns.
 */
package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.ChartAnalysisInfo;
import com.zalberio.legend.AnalysisLayerChartLegend;
import com.zalberio.legend.Legend;
import com.zalberio.util.RenditionUtils;
import com.zalberio.util.Verify;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Base properties class for all analysis layer types that use charts.
 */
public abstract class ChartProperties extends AbstractAnalysisLayerProperties {
  /**
   * A shared template that is handed out only through getCopy in getDefaultLineStyle.
   */
  private static final Rendition DEFAULT_LINESTYLE;
  static {
    DEFAULT_LINESTYLE = new RenditionImpl();
    DEFAULT_LINESTYLE.setValue(Rendition.STROKE, Color.BLACK);
    DEFAULT_LINESTYLE.setValue(Rendition.STROKE_WIDTH, 1);
  }
  public static final Rendition getDefaultLineStyle() {
    return DEFAULT_LINESTYLE.getCopy();
  }

  private static final String INVALID_FILL_STYLES_MSG
    = "The number of fillStyles must match the number of column names.";

  List m_sectionFillStyles;
  /**
   * Each instance starts with its own copy of the default line style.
   */
  Rendition m_lineStyle = getDefaultLineStyle();

  protected ChartProperties() {}

  protected ChartProperties(List colNames) {
    super(colNames);
    // Verify is checked against 1, so the column count must be at least two.
    Verify.greaterThan(colNames.size(), 1, "colNames.size()");
    // Creates one fill per column, in the same order as the columns.
    m_sectionFillStyles = RenditionUtils.createDistinctRenditions(colNames.size());
  }

  protected ChartProperties(ChartProperties p) {
    super(p);
    if (p.m_sectionFillStyles != null) {
      // Each fill is copied, so the new properties do not share Rendition objects with the source.
      m_sectionFillStyles = new ArrayList(p.m_sectionFillStyles.size());
      for (Iterator iter = p.m_sectionFillStyles.iterator(); iter.hasNext();) {
        m_sectionFillStyles.add(((Rendition)iter.next()).getCopy());
      }
    }
    m_lineStyle = (p.m_lineStyle != null) ? p.m_lineStyle.getCopy() : null;
  }

  public List getSectionFillStyles() {
    return m_sectionFillStyles;
  }

  public void setSectionFillStyles(List fillStyles) {
    Verify.notNull(fillStyles, "fillStyles");
    // For example, three columns need exactly three fills. The accepted list is stored by
    // reference.
    if (fillStyles.size() != m_colNames.size()) {
      throw new IllegalArgumentException(INVALID_FILL_STYLES_MSG);
    }
    m_sectionFillStyles = fillStyles;

  }

  public Rendition getLineStyle() {
    return m_lineStyle;
  }

  public void setLineStyle(Rendition lineStyle) {
    Verify.notNull(lineStyle, "lineStyle");
    m_lineStyle = lineStyle;
  }

  public Legend createDefaultLegend(Hashtable uomMap) {
    return new AnalysisLayerChartLegend(this, uomMap);
  }

  private static final String LEFT_PAREND = "(";
  private static final String RIGHT_PAREND = ")";
  private static final String COMMA = ",";

  /**
   * Appends a space and the column names in parentheses, joined by commas with no spaces; columns
   * Sales and Cost give " (Sales,Cost)".
   */
  protected void appendChartSuffix(StringBuffer prefix) {
    prefix.append(' ').append(LEFT_PAREND);
    for (Iterator itr = m_colNames.iterator(); itr.hasNext();) {
      prefix.append(itr.next());
      if (itr.hasNext()) {
        prefix.append(COMMA);
      }
    }
    prefix.append(RIGHT_PAREND);
  }

  public AnalysisInfo computeInfo(Feature feature) throws Exception {
    // Uses the chart-specific info in place of the plain AnalysisInfo that the base class builds.
    AnalysisInfo info = new ChartAnalysisInfo(feature, this);
    return info;
  }
}
