/*
 * Describes a table to a data provider. The table name and key columns are stored as strings in a
 * ParamList: the key columns are joined by commas on construction and split again on each call to
 * getPrimaryKeyColumns. The coordinate system, spatial column and rendition columns are plain
 * fields, and the rendition types default to none when not given.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A table description kept in a ParamList: "tablename", and "idcolumns" (the key column names,
 * comma separated). The coordinate system, spatial and rendition columns are held as fields.
 */
public class TableDescHelperImpl implements TableDescHelper, Serializable
{
    /**
     * getParamList returns this same list, so entries changed through it show up in getTableName
     * and getPrimaryKeyColumns.
     */
    protected ParamList m_params = new ParamList();
    protected CoordSys m_cs;
    protected String m_spatialColumn;
    protected String m_renditionColumn;
    protected RenditionType m_renditionType = RenditionType.none;
    protected String m_labelRenditionColumn;
    protected RenditionType m_labelRenditionType = RenditionType.none;

    public TableDescHelperImpl()
    {
    }

    public TableDescHelperImpl(String tableName, String[] idColumns, String spatialColumn, String renditionColumn,
                               RenditionType renditionType, String labelRenditionColumn,
                               RenditionType labelRenditionType, CoordSys cs)
    {
        m_spatialColumn = spatialColumn;
        m_renditionColumn = renditionColumn;
        m_labelRenditionColumn = labelRenditionColumn;
        if (renditionType != null) m_renditionType = renditionType;
        if (labelRenditionType != null) m_labelRenditionType = labelRenditionType;
        // A null name leaves "tablename" unset, and getTableName then returns null.
        if (tableName != null)
            m_params.put("tablename", tableName);
        // A null or empty key array stores nothing, so getPrimaryKeyColumns returns null rather
        // than an empty array; for example, {"ID", "ZONE"} is stored as "ID,ZONE".
        if (idColumns != null && idColumns.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < idColumns.length; i++)
                sb.append(i > 0 ? "," : "").append(idColumns[i]);
            m_params.put("idcolumns", sb.toString());
        }
        m_cs = cs;
    }

    public ParamList getParamList()
    {
        return m_params;
    }

    public String getTableName()
    {
        return m_params.getString("tablename", null);
    }

    public CoordSys getCoordSys()
    {
        return m_cs;
    }

    public String getSpatialColumn()
    {
        return m_spatialColumn;
    }

    public String[] getPrimaryKeyColumns()
    {
        String ids = m_params.getString("idcolumns", null);
        if (ids == null)
            return null;
        // StringTokenizer drops empty pieces and each name is trimmed, so "ID, ZONE" gives {"ID",
        // "ZONE"}.
        StringTokenizer st = new StringTokenizer(ids, ",");
        String[] cols = new String[st.countTokens()];
        for (int i = 0; i < cols.length; i++)
            cols[i] = st.nextToken().trim();
        return cols;
    }

    public String getRenditionColumn()
    {
        return m_renditionColumn;
    }

    public RenditionType getRenditionType()
    {
        return m_renditionType;
    }

    public String getLabelRenditionColumn()
    {
        return m_labelRenditionColumn;
    }

    public RenditionType getLabelRenditionColumnType()
    {
        return m_labelRenditionType;
    }
}
