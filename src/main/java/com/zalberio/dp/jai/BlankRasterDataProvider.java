package com.zalberio.dp.jai;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * STAND-IN base for raster formats that cannot be read here (see the subclasses). It reads no
 * file: it reports the extent given by the helper's registration points (the raster size is
 * taken as the largest raster registration coordinate; without registration points, a
 * 256 x 256 raster placed as JaiDataProvider places unregistered images) and draws a blank,
 * transparent raster. loadImage answers false, so RasterDataProviderFactory passes over it.
 */
public abstract class BlankRasterDataProvider extends JaiDataProvider {

    private final String format;

    protected BlankRasterDataProvider(String format) {
        this.format = format;
    }

    public boolean loadImage(String name, URL url) {
        return false;
    }

    protected BufferedImage readImage(TableDescHelper tdh) {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    protected Dimension getRasterDimension(TableDescHelper tdh) {
        double[] px = ((RasterTableDescHelper) tdh).getRasterRegistrationPoints();
        int w = 0, h = 0;
        for (int i = 0; px != null && i + 1 < px.length; i += 2) {
            w = Math.max(w, (int) Math.ceil(px[i]));
            h = Math.max(h, (int) Math.ceil(px[i + 1]));
        }
        return new Dimension(w > 0 ? w : 256, h > 0 ? h : 256);
    }

    protected MIRaster getRaster(TableDescHelper tdh, DoubleRect src, DoubleRect display,
                                 RasterRendition rendition) throws Exception {
        return new ImageRaster(readImage(tdh), display);
    }

    protected Attribute getValue(TableDescHelper tdh, DoublePoint p) {
        return null;
    }

    public String toString() {
        return format + " stand-in raster provider (no " + format + " reader available)";
    }
}
