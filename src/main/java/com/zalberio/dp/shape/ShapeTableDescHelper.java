/*
 * Holds the fixed settings of one shapefile layer for ShapeDataProvider, which reads the charset
 * and the feature rendition through this concrete type. Geometry and keys come from the files, so
 * the column-based settings of TableDescHelper are null or none, except the label column.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * Describes one shapefile: its name in the directory (with or without ".shp"), the coordinate
 * system of its coordinates, the charset of its .dbf text, the rendition its features are
 * drawn with and the label style column.
 */
public class ShapeTableDescHelper implements TableDescHelper, Serializable {

    private final String table;
    private final CoordSys coordSys;
    private final String charSet;
    private final Rendition featureRendition;
    private final String labelColumn;
    private final RenditionType labelRenditionType;

    public ShapeTableDescHelper(String table, CoordSys coordSys, String charSet, Rendition featureRendition,
                                String labelColumn, RenditionType labelRenditionType) {
        this.table = table;
        this.coordSys = coordSys;
        this.charSet = charSet;
        this.featureRendition = featureRendition;
        this.labelColumn = labelColumn;
        // A null label type is stored as none, so getLabelRenditionColumnType never returns null.
        this.labelRenditionType = labelRenditionType == null ? RenditionType.none : labelRenditionType;
    }

    public String getTableName() {
        return table;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public String getCharSet() {
        return charSet;
    }

    public Rendition getFeatureRendition() {
        return featureRendition;
    }

    /**
     * There is no spatial column: the geometry comes from the .shp.
     */
    public String getSpatialColumn() {
        return null;
    }

    /**
     * There are no key columns: the provider keys features by record number.
     */
    public String[] getPrimaryKeyColumns() {
        return null;
    }

    public String getRenditionColumn() {
        return null;
    }

    /**
     * No per-row style column; each feature is drawn with the one rendition from
     * getFeatureRendition.
     */
    public RenditionType getRenditionType() {
        return RenditionType.none;
    }

    public String getLabelRenditionColumn() {
        return labelColumn;
    }

    public RenditionType getLabelRenditionColumnType() {
        return labelRenditionType;
    }
}
