package com.zalberio.dp.shape;

import com.zalberio.dp.DataProviderHelper;

/**
 * Connection helper of shapefile layers: the directory that holds the shapefiles.
 */
public class ShapeDataProviderHelper extends DataProviderHelper {

    private final String directory;

    public ShapeDataProviderHelper(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
