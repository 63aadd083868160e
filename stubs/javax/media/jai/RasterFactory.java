// Stand-in for JAI (javax.media.jai), which is not served: only what the library's image code calls.
package javax.media.jai;

import java.awt.image.BandedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Sample model and raster helpers.
 */
public class RasterFactory {

    public static SampleModel createBandedSampleModel(int dataType, int w, int h, int bands) {
        return new BandedSampleModel(dataType, w, h, bands);
    }

    /** A child sharing the parent's data, placed at childMinX, childMinY, with the given bands. */
    public static WritableRaster createWritableChild(WritableRaster parent, int parentX, int parentY,
            int w, int h, int childMinX, int childMinY, int[] bands) {
        return parent.createWritableChild(parentX, parentY, w, h, childMinX, childMinY, bands);
    }
}
