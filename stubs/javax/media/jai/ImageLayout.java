// Stand-in for JAI (javax.media.jai), which is not served: only what the library's image code calls.
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Layout wishes for an operation's result: colour model, sample model and origin.
 */
public class ImageLayout {
    ColorModel colorModel;
    SampleModel sampleModel;
    Integer minX;
    Integer minY;

    public ImageLayout() {
    }

    public ImageLayout setColorModel(ColorModel cm) {
        colorModel = cm;
        return this;
    }

    public ImageLayout setSampleModel(SampleModel sm) {
        sampleModel = sm;
        return this;
    }

    public ImageLayout setMinX(int x) {
        minX = Integer.valueOf(x);
        return this;
    }

    public ImageLayout setMinY(int y) {
        minY = Integer.valueOf(y);
        return this;
    }
}
