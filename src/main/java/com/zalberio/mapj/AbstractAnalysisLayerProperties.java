/*
 * Holds the settings shared by analysis layer symbols (column names, position, offset, maximum
 * size, graduation flag and graduation properties) and turns each feature's sum into a symbol
 * size. In the flow shown here, setupForComputing resolves the column names to table indexes,
 * computeInfo builds one info per feature, and updateAllInfos then sizes all the infos together.
 * getSize and getBounds read that size, or the fixed maximum when not graduated, to place a square
 * symbol at the info's anchor point.
 */
package com.zalberio.mapj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.AnalysisSumComparator;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Position;
import com.zalberio.util.RoundOff;
import com.zalberio.util.Verify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class implementation to share common behavior among analysis layer properties classes.
 */
public abstract class AbstractAnalysisLayerProperties implements AnalysisLayerProperties, Serializable {

  String m_name;
  List m_colNames;
  Position m_pos;
  DoublePoint m_offset;
  float m_maxSize = DEFAULT_SIZE;
  boolean m_bGraduated = true;
  GraduationProperties m_gradProps;

  /**
   * Holds the index of each entry of m_colNames, in the same order; it stays null until
   * setupForComputing runs.
   */
  int[] m_colIndexes;

  /**
   * Leaves column names, position and graduation properties null; getBounds needs a position and
   * updateAllInfos needs graduation properties before they can run.
   */
  protected AbstractAnalysisLayerProperties() {}

  protected AbstractAnalysisLayerProperties(List colNames) {
    Verify.notNull(colNames, "colNames");
    setColumnNames(colNames);
    // Passing null installs the square-root default, so graduation properties are set once this
    // constructor returns.
    setGraduationProperties(null);
  }

  /**
   * Position is shared by reference while the other settings are copied; name and column indexes
   * are not carried over, so the copy needs setupForComputing again.
   */
  protected AbstractAnalysisLayerProperties(AbstractAnalysisLayerProperties p) {
    m_maxSize = p.m_maxSize;
    m_bGraduated = p.m_bGraduated;
    m_pos = p.m_pos;
    m_colNames = new ArrayList(p.m_colNames);
    m_offset = (p.m_offset != null) ? new DoublePoint(p.m_offset) : null;
    m_gradProps = (p.m_gradProps != null) ? new GraduationProperties(p.m_gradProps) : null;
  }

  public List getColumnNames() {
    return m_colNames;
  }

  public void setColumnNames(List colNames) {
    // Stores a read-only view, so changes the caller makes to its own list still show through it.
    m_colNames = Collections.unmodifiableList(colNames);
  }

  public Position getPosition() {
    return m_pos;
  }

  public void setPosition(Position pos) {
    Verify.notNull(pos, "pos");
    m_pos = pos;
  }

  public DoublePoint getOffset() {
    return m_offset;
  }

  public void setOffset(DoublePoint offset) {
    m_offset = offset;
  }

  public float getMaxSize() {
    return m_maxSize;
  }

  public void setMaxSize(float size)  {
    // The range is inclusive: 5 and 500 are accepted, while 4.9 throws with INVALID_SIZE_MSG.
    if (size < MINIMUM_SIZE || size > MAXIMUM_SIZE) {
      throw new IllegalArgumentException(INVALID_SIZE_MSG);
    }
    m_maxSize = size;
  }

  public boolean isGraduated() {
    return m_bGraduated;
  }

  public void setGraduated(boolean bGraduated) {
    m_bGraduated = bGraduated;
  }

  public GraduationProperties getGraduationProperties() {
    return m_gradProps;
  }

  public void setGraduationProperties(GraduationProperties props) {
    m_gradProps = (props != null) ? props : getDefaultGraduationProperties();
  }

  protected GraduationProperties getDefaultGraduationProperties() {
    GraduationProperties gp = new GraduationProperties();
    gp.setMethod(GraduationMethod.SQUARE_ROOT);
    return gp;
  }

  protected float getSize(AnalysisInfo info) {
    // A graduated symbol takes the size that updateAllInfos stored on the info; otherwise every
    // symbol uses m_maxSize.
    return m_bGraduated ? info.getSize() : m_maxSize;
  }

  protected DoubleRect getBounds(AnalysisInfo info) {
    float size = getSize(info);
    // Builds a size-by-size rectangle at the anchor point and lets the position move it relative
    // to that point.
    DoubleRect rect = new DoubleRect(info.getAnchorPoint(), size, size);
    m_pos.relocateBounds(rect);
    return rect;
  }

  public void setupForComputing(TableInfo tableInfo) {
    try {
      int listSize = m_colNames.size();
      m_colIndexes = new int[listSize];
      for (int i = 0; i < listSize; i++) {
        // Any exception from a lookup is rethrown wrapped in a RuntimeException.
        m_colIndexes[i] = tableInfo.getColumnIndex((String)m_colNames.get(i));
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int[] getColumnIndexes() {
    return m_colIndexes;
  }

  public AnalysisInfo computeInfo(Feature feature) throws Exception {
    return new AnalysisInfo(feature, this);
  }

  private static final Comparator DESCENDING_INFOS_COMPARATOR = new AnalysisSumComparator(false);

  /**
   * Sorts the caller's list in place. The list must not be empty, because the first and last infos
   * are read directly.
   */
  public void updateAllInfos(List infos) {
    Collections.sort(infos, DESCENDING_INFOS_COMPARATOR);
    double maxSum;
    // With no fixed graduation value, the reference sum is the first (largest) sum rounded down,
    // using a RoundOff derived from the gap between the first and last sums.
    if (m_gradProps.getValue() == null) {
      maxSum = ((AnalysisInfo)infos.get(0)).getSum();
      double minSum = ((AnalysisInfo)infos.get(infos.size() - 1)).getSum();
      RoundOff ro = RoundOff.compute(maxSum - minSum);
      Attribute maxAttr = new Attribute(maxSum);
      maxAttr = ro.roundDown(maxAttr);
      maxSum = maxAttr.getDouble();
    }
    else {
      maxSum = m_gradProps.getValue().getDouble();
    }
    double maxSize = m_gradProps.getMethod().graduateValue(maxSum);
    for (Iterator iter = infos.iterator(); iter.hasNext();) {
      AnalysisInfo info = (AnalysisInfo)iter.next();
      double size = m_gradProps.getMethod().graduateValue(info.getSum());
      // For example, if the method maps the reference sum to 20 and a feature's sum to 10, and the
      // graduation size is 50, the size is 10 * 50 / 20 = 25. Sums above the reference get sizes
      // above the graduation size, because there is no upper clamp.
      size = size * m_gradProps.getSize() / maxSize;
      // Small sums are raised to MINIMUM_SIZE so that every symbol stays visible.
      size = Math.max(size, MINIMUM_SIZE);
      info.setSize((float)size);
    }
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }
  
}
