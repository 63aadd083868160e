/*
 * Wraps another table's helper and adds the charted column names and chart type; all eight
 * TableDescHelper getters delegate to the wrapped helper, so it must be non-null before any of
 * them is called.
 */
package com.zalberio.dp.analysis;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.AnalysisLayerType;

import java.io.Serializable;
import java.util.List;

/**
 * Marks a table as the source of an analysis (chart) layer: wraps the table's helper, with the
 * charted columns and the chart type. The TableDescHelper getters pass through.
 */
public class AnalysisTableDescHelper implements TableDescHelper, Serializable
{
    /**
     * Private with no setter, so it is never replaced after construction and every pass-through
     * getter reads the same table.
     */
    private TableDescHelper helper;
    private List columnNames;
    private AnalysisLayerType type;

    public AnalysisTableDescHelper(TableDescHelper helper)
    {
        // Leaves columns and chart type null, so getColumnNames and getAnalysisLayerType return
        // null.
        this(helper, null, null);
    }

    public AnalysisTableDescHelper(TableDescHelper helper, List columnNames, AnalysisLayerType type)
    {
        this.helper = helper;
        // Stored by reference, not copied, so later changes the caller makes to the list show
        // through getColumnNames.
        this.columnNames = columnNames;
        this.type = type;
    }

    public TableDescHelper getTableDescHelper()
    {
        return helper;
    }

    /** The charted columns, or null when not given. */
    public List getColumnNames()
    {
        return columnNames;
    }

    public AnalysisLayerType getAnalysisLayerType()
    {
        return type;
    }

    public String getTableName()
    {
        // A null wrapped helper gives a NullPointerException here and in each other getter.
        return helper.getTableName();
    }

    public CoordSys getCoordSys()
    {
        return helper.getCoordSys();
    }

    public String getSpatialColumn()
    {
        return helper.getSpatialColumn();
    }

    public String[] getPrimaryKeyColumns()
    {
        return helper.getPrimaryKeyColumns();
    }

    public String getRenditionColumn()
    {
        return helper.getRenditionColumn();
    }

    public RenditionType getRenditionType()
    {
        return helper.getRenditionType();
    }

    public String getLabelRenditionColumn()
    {
        return helper.getLabelRenditionColumn();
    }

    public RenditionType getLabelRenditionColumnType()
    {
        return helper.getLabelRenditionColumnType();
    }
}
