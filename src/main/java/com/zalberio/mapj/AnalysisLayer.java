/*
 * A data layer that draws analysis symbols for numeric columns of a table. The constructor rejects
 * raster tables and non-numeric columns, then takes the analysis type from the helper and builds
 * that type's default properties. The layer name is pushed into the properties whenever the name
 * or the properties change, and registered listeners hear when the legend is replaced.
 */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.util.TableGeometryUtils;
import com.zalberio.legend.Legend;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A data layer whose features are drawn according to its analysis properties.
 */
public class AnalysisLayer extends DataLayer {

  /**
   * Property name carried by the change events that setLegend fires.
   */
  public static final String LEGEND_PROPERTY = "Legend";
  private AnalysisLayerType analysisType;
  private AnalysisLayerProperties analysisProperties;
  private Legend legend;
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * Every failure here reaches the caller wrapped in a RuntimeException, including the
   * IllegalArgumentExceptions thrown inside the try block.
   */
  AnalysisLayer(MapJ mapJ, DataProviderRef dataProviderRef, AnalysisTableDescHelper analysisTableDescHelper) {
    super(mapJ, dataProviderRef, analysisTableDescHelper.getTableDescHelper());
    try {
      TableInfo tableInfo = getTableInfo();
      if (tableInfo != null && tableInfo.hasRaster()) {
        throw new IllegalArgumentException("Can't create an AnalysisLayer on a raster layer.");
      }
      List columnNames = analysisTableDescHelper.getColumnNames();
      // With no column names, the analysis type and properties stay null.
      if (columnNames != null) {
        for (Iterator itr = columnNames.iterator(); itr.hasNext();) {
          String className = (String)itr.next();
          if (!TableGeometryUtils.isColumnNumeric(tableInfo, tableInfo.getColumnIndex(className))) {
            throw new IllegalArgumentException("Can't create an AnalysisLayer on a non-numeric column: " + className);
          } 
        }
        analysisType = analysisTableDescHelper.getAnalysisLayerType();
        analysisProperties = analysisType.createDefaultAnalysisProperties(columnNames);
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AnalysisLayer(AnalysisLayer toCopy) {
    super(toCopy);
    analysisType = toCopy.analysisType;
    // Properties are copied through getCopy. The legend and the listeners are not copied, so the
    // copy starts without them.
    analysisProperties = toCopy.analysisProperties != null ? toCopy.analysisProperties.getCopy() : null;
  }

  protected AbstractLayer getCopy() {
    return new AnalysisLayer(this);
  }

  public LayerType getType() {
    return LayerType.ANALYSIS;
  }

  public AnalysisLayerType getAnalysisType() {
    return analysisType;
  }

  public AnalysisLayerProperties getAnalysisProperties() {
    return analysisProperties;
  }

  public void setAnalysisProperties(AnalysisLayerProperties props) {
    analysisProperties = props;
    // The type is derived from the new properties, and then the layer's current name is pushed
    // into them.
    analysisType = AnalysisLayerType.getAnalysisLayerType(props);
    pushNameToProperties();
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  public Legend createDefaultLegend(Hashtable measureToUnitsMap) {
    return analysisProperties.createDefaultLegend(measureToUnitsMap);
  }

  public Legend getLegend() {
    return legend;
  }

  public void setLegend(Legend legend) {
    Legend oldLegend = this.legend;
    this.legend = legend;
    // PropertyChangeSupport fires nothing when the old and new legends are equal and non-null.
    propertyChangeSupport.firePropertyChange(LEGEND_PROPERTY, oldLegend, this.legend);
  }

  public void removeLegend() {
    setLegend(null);
  }

  public void setName(String name) {
    super.setName(name);
    pushNameToProperties();
  }

  private void pushNameToProperties() {
    if (analysisProperties != null) {
      analysisProperties.setName(m_name);
    }
  }

  /**
   * Layers built on data binding cannot be named automatically. Otherwise the superclass name
   * becomes the prefix for the properties' computeName, and the result is assigned straight to
   * m_name, so it is not pushed into the properties here.
   */
  protected void computeName()  throws Exception {
    if (getTableDescHelper() instanceof DataBindingTableDescHelper) {
      throw new IllegalArgumentException("A layer name must be provided when adding an analysis layer based on a data binding layer.");
    }
    super.computeName();
    if (analysisProperties != null) {
      m_name = analysisProperties.computeName(m_name);
    }
  }

}
