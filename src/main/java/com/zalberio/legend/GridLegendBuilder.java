package com.zalberio.legend;

import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.Verify;

/**
 * Builds a legend for a shaded grid layer.
 */
public class GridLegendBuilder {
    private static final String LAYER_TYPE_ERROR= "Legend can only be created for Grid Layer.";
    private static final String REMOTE_ACCESS_ERROR = "Remote Access is not supported.";

    /**
     * Method to create the Legend from the FeatureLayer
     * @param featureLayer a {@link FeatureLayer}
     * @param legendTitle String containing Legend Title 
     * @return {@link Legend}
     * @throws Exception if the layer is not a grid layer or its table information cannot be read
     */
    public static Legend build(final FeatureLayer featureLayer, String legendTitle) throws Exception {
        // A null or empty title simply gives a legend without a title row.
        Verify.notNull(featureLayer, "Layer could not be null");
        return buildLegend(legendTitle, findInflectionTable(featureLayer));
    }
    
    private static Legend buildLegend(String legendTitle, InflectionTable inflectionTable) {
    	int count = inflectionTable.getNumberOfInflections();
    	Rendition rendition = new RenditionImpl();
    	// Rows follow the inflection table order, with one row per inflection, labelled by its
    	// value as text.
    	Legend legend = new LegendImpl(legendTitle, 3);
    	for(int i=0; i<count; i++) {
    		Inflection inflection = inflectionTable.getAt(i);
    		rendition.setValue(Rendition.FILL, inflection.getColor());
    		legend.addRow(rendition, String.valueOf(inflection.getValue()));
    	}
    	return legend;
    }

    private static InflectionTable findInflectionTable(final FeatureLayer featureLayer) throws Exception {
        InflectionTable inflectionTable = null;
        final TableDescHelper tableDescHelper = featureLayer.getTableDescHelper();
        final TableInfo tableInfo = featureLayer.getDataProviderRef().locateDataProvider(null).getTableInfo(tableDescHelper);
        // The grid check comes first. Any other table with raster data gets
        // UnsupportedOperationException, and every remaining table gets IllegalArgumentException.
        if(tableInfo instanceof GridTableInfo) {
        	inflectionTable = ((GridTableInfo)tableInfo).getInflectionTable();
        } else 	if(tableInfo.hasRaster()) {
        	throw new UnsupportedOperationException(REMOTE_ACCESS_ERROR); 
        } else {
        	throw new IllegalArgumentException(LAYER_TYPE_ERROR); 
        }
        return inflectionTable;
    }
    
}
