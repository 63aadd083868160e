// Stand-in for JAI (javax.media.jai), which is not served: only what the library's image code calls.
package javax.media.jai;

/**
 * A convolution or error-diffusion kernel: width by height weights with a key element.
 */
public class KernelJAI {
    /** Floyd-Steinberg: 7/16 to the right; 3/16, 5/16 and 1/16 on the next row. */
    public static final KernelJAI ERROR_FILTER_FLOYD_STEINBERG = new KernelJAI(3, 2, 1, 0,
        new float[] {0f, 0f, 7f / 16f, 3f / 16f, 5f / 16f, 1f / 16f});

    final int width, height, xOrigin, yOrigin;
    final float[] data;

    KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data) {
        this.width = width;
        this.height = height;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
        this.data = data;
    }
}
