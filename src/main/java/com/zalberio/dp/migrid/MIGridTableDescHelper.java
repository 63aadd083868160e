package com.zalberio.dp.migrid;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes an MI grid by its "file:///..." URL (kept as both table name and raster URL) and
 * whether it is drawn with hillshading.
 */
public class MIGridTableDescHelper extends RasterTableDescHelper {

    public MIGridTableDescHelper(String fileUrl, boolean showHillshade) {
        super(fileUrl, fileUrl, null, null, null, null, 0, showHillshade);
    }
}
