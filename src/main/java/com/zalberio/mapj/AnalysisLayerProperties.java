/*
 * Declares the settings of an analysis layer's symbols and the steps used to produce them: resolve
 * columns against a table, build one info per feature, size all infos together, then draw each
 * one. It also covers copying, legend creation and naming.
 */
package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Renderer2;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.legend.Legend;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.Position;

import java.util.Hashtable;
import java.util.List;

/**
 * Interface that specifies the contract of analysis layer properties representations.
 */
public interface AnalysisLayerProperties {
  /**
   * The bounds written in this text must follow MINIMUM_SIZE and MAXIMUM_SIZE if those change.
   */
  static final String INVALID_SIZE_MSG = "size must be a value between 5.0 and 500.0";

  static final float DEFAULT_SIZE = 50f;
  static final float MINIMUM_SIZE = 5f;
  static final float MAXIMUM_SIZE = 500f;

  List getColumnNames();

  void setColumnNames(List colNames);

  Position getPosition();

  void setPosition(Position pos);

  DoublePoint getOffset();

  void setOffset(DoublePoint offset);

  float getMaxSize();

  void setMaxSize(float size);

  boolean isGraduated();

  void setGraduated(boolean bGraduated);

  GraduationProperties getGraduationProperties();

  void setGraduationProperties(GraduationProperties props);

  AnalysisLayerProperties getCopy();

  AnalysisLayerType getType();

  Legend createDefaultLegend(Hashtable uomMap);

  void setupForComputing(TableInfo tableInfo);

  int[] getColumnIndexes();

  AnalysisInfo computeInfo(Feature feature) throws Exception;

  void updateAllInfos(List infos);

  void draw(AnalysisInfo info, Renderer2 r) throws Exception;

  /**
   * AnalysisLayer passes its computed layer name as the prefix and uses the result as the final
   * name.
   */
  String computeName(String prefix);

  String getName();

  void setName(String name);
} // AnalysisLayerProperties
