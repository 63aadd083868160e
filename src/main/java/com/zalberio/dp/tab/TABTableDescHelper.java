package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

/**
 * Names a TAB table by its file (e.g. "maps/World.TAB"). Its coordinate system, key and style
 * columns are only known once the file is read, so they are null here.
 */
public class TABTableDescHelper implements TableDescHelper, Serializable
{
    private String fileName;

    public TABTableDescHelper(String fileName)
    {
        this.fileName = fileName;
    }

    public String getTableName()
    {
        return fileName;
    }

    public CoordSys getCoordSys()
    {
        return null;
    }

    public String getSpatialColumn()
    {
        return null;
    }

    public String[] getPrimaryKeyColumns()
    {
        return null;
    }

    public String getRenditionColumn()
    {
        return null;
    }

    public RenditionType getRenditionType()
    {
        return RenditionType.none;
    }

    public String getLabelRenditionColumn()
    {
        return null;
    }

    public RenditionType getLabelRenditionColumnType()
    {
        return RenditionType.none;
    }
}
