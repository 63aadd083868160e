/*
 * Wraps a Layers collection and forwards each call to it, passing the fireEvent flag through
 * unchanged. The add methods use position -1, while the insert methods take the caller's index.
 * Two static helpers act on the FeatureLayer passed in and one on the Layers passed in, rather
 * than on the wrapped field.
 */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.xmlprot.maplayers.MapLayerXml;

import javax.naming.Context;

import org.jdom.Element;

/** Adds, inserts, moves and removes the layers of a Layers collection.
 */

public class LayerList {

    // Fields --------------------------------------------------------------

    protected Layers layers;

    // Constructors --------------------------------------------------------

    public LayerList(Layers layers) {
        // Changes made through this object act on the caller's Layers instance itself.
        this.layers = layers;
    }

    // Methods -------------------------------------------------------------
    /** @category Add Layer */
    public AbstractLayer add(DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, boolean fireEvent) throws Exception {
        // No layer name is supplied here, unlike the insert overload, which forwards the caller's
        // name.
        return layers.createAndAddLayer(dataProviderRef, tableDescHelper, null, -1, fireEvent);
    }

    /** @category Add Layer */
    public final static AbstractLayer add(Layers layers, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String layerName, boolean fireEvent) throws Exception {
        // Being static, this adds to whichever Layers is passed in, independent of any LayerList.
        return layers.createAndAddLayer(dataProviderRef, tableDescHelper, layerName, -1, fireEvent);
    }

    /** @category Themes */
    public final static void setThemeListElement(FeatureLayer featureLayer, Element themeListElement) {
        featureLayer.setThemeListElement(themeListElement);
    }

    /** @category Themes */
    public final static void setLabelThemeListElement(FeatureLayer featureLayer, Element labelThemeListElement) {
        featureLayer.setLabelThemeListElement(labelThemeListElement);
    }

    /** @category Add Layer */
    public void add(AbstractLayer newLayer, boolean fireEvent) {
        layers.addLayerAt(newLayer, -1, fireEvent);
    }

    /** @category Add Layer */
    public AbstractLayer insert(DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, int index, String layerName, boolean fireEvent) throws Exception {
        return layers.createAndAddLayer(dataProviderRef, tableDescHelper, layerName, index, fireEvent);
    }

    /** @category Add Layer */
    public AbstractLayer insert(Context context, String layerName, int index, boolean fireEvent) throws Exception {
        // A named layer element is built from the JNDI Context by MapLayerXml.createNamedLayer and
        // then added at the given index.
        return layers.addLayerElement(MapLayerXml.createNamedLayer(context, layerName), index, fireEvent);
    }

    /** @category Move Layer */
    public void move(int oldPosition, int newPosition, boolean fireEvent) {
        // Positions are forwarded as given, and any range checks are left to Layers.
        layers.moveLayer(oldPosition, newPosition, fireEvent);
    }

    /** @category Remove Layer */
    public void remove(int position, boolean fireEvent) {
        layers.removeLayerAt(position, fireEvent);
    }

    /** @category Remove Layer */
    public void remove(String layerName, boolean fireEvent) {
        layers.removeLayerNamed(layerName, fireEvent);
    }

    /** @category Remove Layer */
    public void removeAll(boolean fireEvent) {
        layers.clearLayers(fireEvent);
    }

    /** @category Events */
    public void fireUnspecifiedEvent() {
        // Fires an "Unspecified" change with a null value through MapJ's layersChangeSupport,
        // reached via the mapJ field of the wrapped Layers.
        layers.mapJ.layersChangeSupport.fireLayersChange("Unspecified", null);
    }
}
