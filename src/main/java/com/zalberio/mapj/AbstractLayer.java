package com.zalberio.mapj;

import com.zalberio.unit.Distance;
import com.zalberio.util.VisibilityConstrained;
import com.zalberio.util.VisibilityConstraints;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.MapLayerXml;

import java.io.Serializable;
import java.util.Properties;

/**
 * The superclass of all layers.
 */
public abstract class AbstractLayer implements Serializable, VisibilityConstrained {

  protected String m_name;
  protected MapJ m_mapJ;
  protected VisibilityConstraints m_vc;
  protected String m_providerURL;
  protected String m_resourcePath;
  protected String m_resourceName;
  protected String m_origElt;

  protected Properties m_applicationProperties = null;

  /**
   * m_vc stays null here, and the visibility methods need it to be set first.
   */
  AbstractLayer() {}

  /**
   * A MapJ is required. Each layer starts with its own visibility constraints.
   */
  AbstractLayer(MapJ mapJ) {
    if (mapJ == null) {
      throw new IllegalArgumentException();
    }
    m_mapJ = mapJ;
    m_vc = new VisibilityConstraints();
  }

  /**
   * Visibility constraints are copied, and application properties are cloned as a shallow
   * Properties clone. The copy can change its own zoom settings and property entries without
   * touching the original. The MapJ is shared.
   */
  protected AbstractLayer(AbstractLayer toCopy) {
    m_name = toCopy.m_name;
    m_providerURL = toCopy.m_providerURL;
    m_resourcePath = toCopy.m_resourcePath;
    m_resourceName = toCopy.m_resourceName;
    m_mapJ = toCopy.m_mapJ;
    m_origElt = toCopy.m_origElt;
    m_vc = (toCopy.m_vc != null) ? new VisibilityConstraints(toCopy.m_vc) : null;
    m_applicationProperties = (toCopy.m_applicationProperties == null) ? null : (Properties)toCopy.m_applicationProperties.clone();
  }

  /**
   * Subclasses return a copy of the same concrete type.
   */
  protected abstract AbstractLayer getCopy();

  /**
   * Computes a name based on the parameters of the layer and assigns that
   * name to the layer.
   */
  protected abstract void computeName() throws Exception;

  protected MapJ getMapJ() {
    return m_mapJ;
  }

  /**
   * Gets the name of this layer.
   *
   * @return the name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Sets the name of this layer.
   *
   * @param name of this layer.
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * Gets the layer type.
   * @return the layer type.
   */
  public abstract LayerType getType();

  /**
   * Checks whether this layer is enabled.
   * @return true if the layer is enabled; otherwise false.
   */
  public boolean isEnabled() {
    // All enabled and zoom settings below go through m_vc. Replacing it with
    // setVisibilityConstraints changes all of them at once.
    return m_vc.isEnabled();
  }

  /**
   * Sets whether this layer is enabled.
   * @param bEnabled true if the layer is enabled; otherwise false.
   */
  public void setEnabled(boolean bEnabled) {
    m_vc.setEnabled(bEnabled);
  }

  /**
   * Checks the zoom-aware property for this layer.  If the layer is zoom-aware, then it
   * will only be drawn if the zoom falls in the range defined by the minimum and maximum
   * zoom properties for the layer.
   *
   * @return true if the layer is zoom-aware and false otherwise.
   */
  public boolean isZoomLayer() {
    return m_vc.isZoomAware();
  }

  /**
   * Sets the zoom-aware property for this layer.  If the layer is zoom-aware, then it will only
   * be drawn if the zoom falls in the range defined by the minimum and maximum zoom properties
   * for the layer.
   *
   * @param zoom set true to make the layer zoom-aware.
   */
  public void setZoomLayer(boolean zoom) {
    m_vc.setZoomAware(zoom);
  }

  /**
   * Gets minimum zoom level for which this layer should be drawn.  The layer will not
   * be drawn when the current zoom is less than the value returned.
   * @return the minimum zoom level, or null if there is no minimum.
   */
  public Distance getMinZoom() {
    return m_vc.getMinZoom();
  }

  /**
   * Sets minimum zoom level for which the layer should be drawn.  The layer will not
   * be drawn when the current zoom is less than the value set here.
   *
   * @param minZoom the minimum zoom level, or null if there is no minimum.
   */
  public void setMinZoom(Distance minZoom) {
    m_vc.setMinZoom(minZoom);
  }

  /**
   * Gets maximum zoom level for which this layer should be drawn.  The layer will not
   * be drawn when the current zoom is greater than the value returned.
   * @return the maximum zoom level, or null if there is no maximum.
   */
  public Distance getMaxZoom() {
    return m_vc.getMaxZoom();
  }

  /**
   * Sets maximum zoom level for which the layer should be drawn.  The layer will not
   * be drawn when the current zoom is greater than the value set here.
   *
   * @param maxZoom the maximum zoom level, or null if there is no maximum.
   */
  public void setMaxZoom(Distance maxZoom) {
    m_vc.setMaxZoom(maxZoom);
  }

  /**
   * Checks to see if this layer will be drawn at the MapJ's current zoom level.
   *
   * @return true if the layer is visible at the current zoom level.
   * @throws Exception if the visibility check fails.
   */
  public boolean isVisibleAtCurrentZoom() throws Exception {
    // Visibility is judged against the MapJ's current zoom and distance units.
    return m_vc.isVisible(m_mapJ.getZoom(), m_mapJ.getDistanceUnits());
  }

  /**
   * Sets the name of the MapLayer resource used to create a layer.
   * @param resName the name of the server resource used to create this layer,
   * or null of none.
   * @see #setResourcePath
   */
  public void setResourceName(String resName) {
     m_resourceName = resName;
  }

  /**
   * Gets name of the MapLayer resource used to create a layer.
   * @return the name of the server resource used to create this layer,
   * or null of none.
   * @see #getResourcePath
   */
  public String getResourceName() {
    return m_resourceName;
  }

  /**
   * Sets path of the MapLayer resource used to create a layer.
   * @param path the server resource path used to create this layer, or null of none.
   * @see #setResourceName
   */
  public void setResourcePath(String path) {
    m_resourcePath = path;
  }

  /**
   * Gets path of the MapLayer resource used to create a layer.
   * @return the server resource path used to create this layer, or null of none.
   * @see #getResourceName
   */
  public String getResourcePath() {
    return m_resourcePath;
  }

  public void setProviderURL(String providerURL) {
    m_providerURL = providerURL;
  }

  public String getProviderURL() {
    return m_providerURL;
  }

  /**
   * Gets the xml string associated with this layer.  If the layer is based on
   * a MapLayer resource, then this xml representation of the original
   * MapLayer resource.
   * @return an xml string associated with this layer, or null of none.
   */
  public String getOriginalElementString() {
    return m_origElt;
  }

  /**
   * Sets the xml string associated with this layer.  If the layer is based on
   * a MapLayer resource, then this is set to the xml representation of
   * the original MapLayer resource.
   * @param elt an xml string associated with this layer, or null of none.
   */
  public void setOriginalElementString(String elt) {
    m_origElt = elt;
  }

  /**
   * When the layer is based on a MapLayer resource, this method compares the
   * original MapLayer resource (in the form of {@link #getOriginalElementString})
   * to the current layer.  If they are different, then true is returned.
   *
   * @return true if the layer is based on a named MapLayer resource and the
   * resource has been changed from its original state.
   */
  public boolean namedLayerChanged() {
    // Applies only to layers with a resource name. The current layer is serialized to XML and
    // compared with the original string by hash code, so equal hashes count as unchanged. Any
    // exception, including one from a missing original string, is printed and the method returns
    // false.
    boolean hasChanged = false;
    if (m_resourceName != null) {
      try {
        String sxml = XMLUtils.outputString(MapLayerXml.createMapPersistenceLayer(this, -1, 1, false));
        hasChanged = (m_origElt.hashCode() != sxml.hashCode());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return hasChanged;
  }

  /**
   * Sets arbitrary application properties on a layer.
   *
   * @param props properties associated with the layer.
   */
  public void setApplicationProperties(Properties props) {
    // The Properties object is stored as given, not copied.
    m_applicationProperties = props;
  }

  /**
   * Gets arbitrary application properties associated with the layer.  If none
   * have been set, then null is returned.
   *
   * @return arbitrary application properties associated with the layer, or null
   * if none set.
   */
  public Properties getApplicationProperties() {
    return m_applicationProperties;
  }


  public String toString() {
    // Returns the layer name, which may be null.
    return getName();
  }

  /**
   * Gets the VisibilityConstraints object used by the layer to manage visibility constraints
   * such as zoom-awareness and minimum and maximum zoom.
   *
   * @return the VisibilityConstraints object which defines the visibility constraints for the layer.
   */
  public VisibilityConstraints getVisibilityConstraints() {
    return m_vc;
  }

  /**
   * Sets the VisibilityConstraints object used by the layer to manage visibility constraints
   * such as zoom-awareness and minimum and maximum zoom.
   *
   * @param vc the VisibilityConstraints object which defines the visibility constraints for the layer.
   */
  public void setVisibilityConstraints(VisibilityConstraints vc) {
    // Stored as given. The layer then shares it with whoever else holds it.
    m_vc = vc;
  }

}
