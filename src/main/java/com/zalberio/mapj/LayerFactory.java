/*
 * Builds a layer for a data provider and table descriptor, picking the class from the descriptor's
 * type, then names it with the given name or, when that is null, with computeName. createLayer
 * accepts analysis descriptors, while createLegacyLayer builds the older Layer type and rejects
 * them with IllegalArgumentException.
 */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;

public final class LayerFactory {

    public static final AbstractLayer createLayer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String layerName) throws Exception {
        AbstractLayer layer;
        // An AnalysisTableDescHelper descriptor yields an AnalysisLayer, and any other descriptor
        // yields a FeatureLayer.
        if (tableDescHelper instanceof AnalysisTableDescHelper) {
            layer = new AnalysisLayer(mapJ, dataProviderRef, (AnalysisTableDescHelper) tableDescHelper);
        } else {
            layer = new FeatureLayer(mapJ, dataProviderRef, tableDescHelper);
        }
        if (layerName != null) {
            layer.setName(layerName);
        } else {
            layer.computeName();
        }
        return layer;
    }

    public static final Layer createLegacyLayer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String layerName) throws Exception {
        Layer layer;
        // special handling here - AnalysisLayer's can't be created through the existing 'add' and 'insert' methods.
        if (tableDescHelper instanceof AnalysisTableDescHelper) {
            throw new IllegalArgumentException("Can't create an AnalysisLayer via deprecated add/insert methods.");
        } else {
            layer = new Layer(mapJ, dataProviderRef, tableDescHelper);
        }

        if (layerName != null) {
            layer.setName(layerName);
        } else {
            layer.computeName();
        }

        return layer;
    }
}
