// Stand-in for JAI (javax.media.jai.iterator), which is not served: only what the library's image code calls.
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.WritableRaster;

/**
 * Makes iterators over a rectangle of a raster.
 */
public class RectIterFactory {

    /** An iterator over the part of the raster within bounds (null: the whole raster), on its first line. */
    public static WritableRectIter createWritable(final WritableRaster raster, Rectangle bounds) {
        final Rectangle r = bounds == null ? raster.getBounds() : bounds.intersection(raster.getBounds());
        return new WritableRectIter() {
            int x = r.x, y = r.y;

            public boolean finishedLines() {
                return r.isEmpty() || y >= r.y + r.height;
            }

            public void nextLine() {
                y++;
            }

            public void startPixels() {
                x = r.x;
            }

            public boolean finishedPixels() {
                return x >= r.x + r.width;
            }

            public void nextPixel() {
                x++;
            }

            public int[] getPixel(int[] values) {
                if (values == null || values.length < raster.getNumBands()) {
                    values = new int[raster.getNumBands()];
                }
                return raster.getPixel(x, y, values);
            }

            public void setSample(int band, int value) {
                raster.setSample(x, y, band, value);
            }
        };
    }
}
