// Stand-in for JAI (javax.media.jai.iterator), which is not served: only what the library's image code calls.
package javax.media.jai.iterator;

/**
 * A line-by-line, pixel-by-pixel walk over a rectangle of a raster that can write samples.
 */
public interface WritableRectIter {

    boolean finishedLines();

    void nextLine();

    void startPixels();

    boolean finishedPixels();

    void nextPixel();

    /** All bands of the current pixel, in the given array when it is large enough. */
    int[] getPixel(int[] values);

    void setSample(int band, int value);
}
