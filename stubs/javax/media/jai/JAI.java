// Stand-in for JAI (javax.media.jai), which is not served: only the operations the library's image
// code calls, each done with java.awt.image and javax.imageio.
package javax.media.jai;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Runs the named image operations (names match case-insensitively): AWTImage, Constant,
 * BandMerge, BandSelect, BandCombine, ColorConvert, Format, Lookup, Binarize, ErrorDiffusion,
 * FileLoad and URL.
 */
public class JAI {
    /** Hint whose value is an ImageLayout. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1001) {
        public boolean isCompatibleValue(Object val) {
            return val instanceof ImageLayout;
        }
    };

    public static RenderedOp create(String op, Object param) {
        return create(op, new ParameterBlock().add(param), null);
    }

    public static RenderedOp create(String op, RenderedImage src, Object param) {
        return create(op, new ParameterBlock().addSource(src).add(param), null);
    }

    public static RenderedOp create(String op, ParameterBlock pb) {
        return create(op, pb, null);
    }

    /**
     * Computes the whole result at once, whereas JAI records a node that is rendered only when its
     * pixels are asked for; of the hints only KEY_IMAGE_LAYOUT is read and all others are ignored.
     */
    public static RenderedOp create(String op, ParameterBlock pb, RenderingHints hints) {
        ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
        if (layout == null) {
            layout = new ImageLayout();
        }
        String name = op.toLowerCase();
        RenderedImage src = pb.getNumSources() > 0 ? (RenderedImage) pb.getSource(0) : null;
        if (name.equals("awtimage")) {
            return new RenderedOp(toBuffered((Image) pb.getObjectParameter(0)));
        } else if (name.equals("fileload") || name.equals("url")) {
            // Reads through ImageIO at once, so only formats with an ImageIO reader load, and read
            // errors throw from create itself rather than from JAI's own codecs.
            return load(pb.getObjectParameter(0));
        } else if (name.equals("constant")) {
            return constant(pb, layout);
        } else if (name.equals("bandmerge")) {
            return bandMerge(pb, layout);
        } else if (name.equals("bandselect")) {
            return bandSelect(src, (int[]) pb.getObjectParameter(0));
        } else if (name.equals("bandcombine")) {
            return bandCombine(src, (double[][]) pb.getObjectParameter(0));
        } else if (name.equals("colorconvert")) {
            return colorConvert(src, (ColorModel) pb.getObjectParameter(0), layout);
        } else if (name.equals("format")) {
            return format(src, ((Number) pb.getObjectParameter(0)).intValue(), layout);
        } else if (name.equals("lookup")) {
            return lookup(src, (LookupTableJAI) pb.getObjectParameter(0));
        } else if (name.equals("binarize")) {
            return binarize(src, ((Number) pb.getObjectParameter(0)).doubleValue());
        } else if (name.equals("errordiffusion")) {
            return errorDiffusion(src, (LookupTableJAI) pb.getObjectParameter(0),
                (KernelJAI) pb.getObjectParameter(1));
        }
        throw new IllegalArgumentException("Unsupported operation: " + op);
    }

    // ---- operations ----

    private static RenderedOp load(Object where) {
        try {
            BufferedImage img = where instanceof URL ? ImageIO.read((URL) where) : ImageIO.read(new File(where.toString()));
            if (img == null) {
                throw new IllegalArgumentException("No image reader for " + where);
            }
            return new RenderedOp(img);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read " + where, e);
        }
    }

    /** Params: Float width, Float height, Number[] band values. */
    private static RenderedOp constant(ParameterBlock pb, ImageLayout layout) {
        int w = ((Number) pb.getObjectParameter(0)).intValue();
        int h = ((Number) pb.getObjectParameter(1)).intValue();
        Number[] values = (Number[]) pb.getObjectParameter(2);
        int[] px = new int[w * h * values.length];
        for (int i = 0; i < px.length; i++) {
            px[i] = values[i % values.length].intValue() & (values instanceof Byte[] ? 0xff : -1);
        }
        // Only Byte[] values give a byte image; Short, Integer, Float and Double values all become
        // 32-bit integer samples (fractions dropped), whereas JAI's Constant keeps short, float
        // and double data types.
        WritableRaster out = newRaster(values instanceof Byte[] ? 8 : 32, w, h, values.length);
        out.setPixels(0, 0, w, h, px);
        return result(out, layout.colorModel, null, layout);
    }

    /** The bands of every source, in order. */
    private static RenderedOp bandMerge(ParameterBlock pb, ImageLayout layout) {
        RenderedImage src0 = (RenderedImage) pb.getSource(0);
        // Takes the size from the first source and indexes the other sources' pixels as if they
        // had that size, whereas JAI's BandMerge uses the intersection of all sources' bounds.
        int w = src0.getWidth(), h = src0.getHeight(), bands = 0, bits = 0;
        int[][] px = new int[pb.getNumSources()][];
        int[] nb = new int[px.length];
        for (int s = 0; s < px.length; s++) {
            RenderedImage src = (RenderedImage) pb.getSource(s);
            px[s] = pixels(src);
            nb[s] = src.getSampleModel().getNumBands();
            bands += nb[s];
            bits = Math.max(bits, bits(src));
        }
        int[] out = new int[w * h * bands];
        for (int i = 0, o = 0; i < w * h; i++) {
            for (int s = 0; s < px.length; s++) {
                for (int b = 0; b < nb[s]; b++) {
                    out[o++] = px[s][i * nb[s] + b];
                }
            }
        }
        WritableRaster r = newRaster(bits, w, h, bands);
        r.setPixels(0, 0, w, h, out);
        return result(r, layout.colorModel, src0, layout);
    }

    private static RenderedOp bandSelect(RenderedImage src, int[] bands) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        int[] px = pixels(src);
        int[] out = new int[w * h * bands.length];
        for (int i = 0, o = 0; i < w * h; i++) {
            for (int b = 0; b < bands.length; b++) {
                out[o++] = px[i * n + bands[b]];
            }
        }
        WritableRaster r = newRaster(bits(src), w, h, bands.length);
        r.setPixels(0, 0, w, h, out);
        return result(r, null, src, null);
    }

    /** One output band per row: sum of row[j] * band j, plus the row's trailing constant. */
    private static RenderedOp bandCombine(RenderedImage src, double[][] m) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        int bits = bits(src), max = bits >= 32 ? Integer.MAX_VALUE : (1 << bits) - 1;
        int[] px = pixels(src);
        int[] out = new int[w * h * m.length];
        for (int i = 0, o = 0; i < w * h; i++) {
            for (int k = 0; k < m.length; k++) {
                // A row without a constant column is taken as having constant 0, whereas JAI's
                // BandCombine requires every row to have one more entry than the source has bands.
                double v = m[k].length > n ? m[k][n] : 0;
                for (int j = 0; j < n; j++) {
                    v += m[k][j] * px[i * n + j];
                }
                out[o++] = (int) Math.max(0, Math.min(max, Math.round(v)));
            }
        }
        WritableRaster r = newRaster(bits, w, h, m.length);
        r.setPixels(0, 0, w, h, out);
        return result(r, null, src, null);
    }

    /** Converts the pixels into the colour space of cm, with the layout's sample model. */
    private static RenderedOp colorConvert(RenderedImage src, ColorModel cm, ImageLayout layout) {
        int w = src.getWidth(), h = src.getHeight();
        WritableRaster r = layout.sampleModel != null
            ? Raster.createWritableRaster(layout.sampleModel.createCompatibleSampleModel(w, h), null)
            : cm.createCompatibleWritableRaster(w, h);
        BufferedImage dst = new BufferedImage(cm, r, false, null);
        new ColorConvertOp(null).filter(toBuffered(src), dst);
        return new RenderedOp(r, cm, src.getMinX(), src.getMinY());
    }

    /** Keeps the sample values, stored in the given data type, with the layout's models. */
    private static RenderedOp format(RenderedImage src, int dataType, ImageLayout layout) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        SampleModel sm = layout.sampleModel != null && layout.sampleModel.getDataType() == dataType
            ? layout.sampleModel.createCompatibleSampleModel(w, h)
            : src.getSampleModel().createCompatibleSampleModel(w, h);
        if (sm.getDataType() != dataType) {
            sm = new java.awt.image.BandedSampleModel(dataType, w, h, n);
        }
        WritableRaster r = Raster.createWritableRaster(sm, null);
        r.setPixels(0, 0, w, h, pixels(src));
        ColorModel cm = layout.colorModel != null ? layout.colorModel : src.getColorModel();
        return result(r, cm, src, layout);
    }

    /**
     * Each sample becomes table[band][value]; a one-band table serves every colour band (alpha is
     * kept, so brightness and contrast leave transparency alone). A table with
     * more bands than a one-band source expands it (e.g. palette indices to RGB). A one-band table
     * on a palette image maps the palette colours and keeps the indices.
     */
    private static RenderedOp lookup(RenderedImage src, LookupTableJAI t) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        ColorModel cm = src.getColorModel();
        if (cm instanceof IndexColorModel && t.data.length == 1) {
            IndexColorModel icm = (IndexColorModel) cm;
            int size = icm.getMapSize();
            byte[][] c = new byte[4][size];
            icm.getReds(c[0]);
            icm.getGreens(c[1]);
            icm.getBlues(c[2]);
            icm.getAlphas(c[3]);
            for (int b = 0; b < 3; b++) {
                for (int i = 0; i < size; i++) {
                    c[b][i] = (byte) t.lookup(0, c[b][i] & 0xff);
                }
            }
            IndexColorModel mapped = new IndexColorModel(icm.getPixelSize(), size, c[0], c[1], c[2], c[3]);
            return new RenderedOp(src.copyData(null).createWritableTranslatedChild(0, 0), mapped,
                src.getMinX(), src.getMinY());
        }
        int outBands = n == 1 ? t.data.length : n;
        // With a one-band table the alpha band of an image with alpha is copied unchanged, whereas
        // JAI's Lookup applies the single table to every band, alpha included.
        int alphaBand = t.data.length == 1 && cm != null && cm.hasAlpha() ? n - 1 : -1;
        int[] px = pixels(src);
        int[] out = new int[w * h * outBands];
        for (int i = 0, o = 0; i < w * h; i++) {
            for (int b = 0; b < outBands; b++) {
                int v = px[i * n + Math.min(b, n - 1)];
                out[o++] = b == alphaBand ? v : t.lookup(b, v);
            }
        }
        WritableRaster r = newRaster(8, w, h, outBands);
        r.setPixels(0, 0, w, h, out);
        return result(r, outBands == n && !(cm instanceof IndexColorModel) ? cm : null, src, null);
    }

    /** A 1-bit image of band 0: 1 where the value is at least the threshold, else 0. */
    private static RenderedOp binarize(RenderedImage src, double threshold) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        int[] px = pixels(src);
        BufferedImage bin = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // A source with several bands is thresholded on band 0 alone; JAI's Binarize accepts
            // only single-band sources.
            out[i] = px[i * n] >= threshold ? 1 : 0;
        }
        bin.getRaster().setPixels(0, 0, w, h, out);
        return new RenderedOp(bin.getRaster(), bin.getColorModel(), src.getMinX(), src.getMinY());
    }

    /**
     * Dithers band 0 to the nearest entries of a one-band colour map, spreading each pixel's
     * error over its neighbours by the kernel. The result holds colour-map indices (1 bit for
     * two entries).
     */
    private static RenderedOp errorDiffusion(RenderedImage src, LookupTableJAI cmap, KernelJAI k) {
        int w = src.getWidth(), h = src.getHeight(), n = src.getSampleModel().getNumBands();
        int[] px = pixels(src);
        // Only the first table of the colour map is used and only band 0 of the source is
        // dithered, whereas JAI's ErrorDiffusion also handles colour maps with several bands.
        byte[] colours = cmap.data[0];
        int size = colours.length;
        double[] v = new double[w * h];
        for (int i = 0; i < v.length; i++) {
            v[i] = px[i * n];
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double val = v[y * w + x];
                int best = 0;
                for (int c = 1; c < size; c++) {
                    if (Math.abs((colours[c] & 0xff) - val) < Math.abs((colours[best] & 0xff) - val)) {
                        best = c;
                    }
                }
                out[y * w + x] = best;
                double err = val - (colours[best] & 0xff);
                for (int ky = 0; ky < k.height; ky++) {
                    for (int kx = 0; kx < k.width; kx++) {
                        float f = k.data[ky * k.width + kx];
                        int tx = x + kx - k.xOrigin, ty = y + ky - k.yOrigin;
                        if (f != 0 && tx >= 0 && tx < w && ty >= 0 && ty < h) {
                            v[ty * w + tx] += err * f;
                        }
                    }
                }
            }
        }
        int bits = size <= 2 ? 1 : size <= 4 ? 2 : size <= 16 ? 4 : 8;
        IndexColorModel icm = new IndexColorModel(bits, size, colours, colours, colours);
        BufferedImage img = bits == 8 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm)
            : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, icm);
        img.getRaster().setPixels(0, 0, w, h, out);
        return new RenderedOp(img.getRaster(), icm, src.getMinX(), src.getMinY());
    }

    // ---- helpers ----

    /** All samples of the image, pixel by pixel (bands interleaved). */
    private static int[] pixels(RenderedImage src) {
        Raster r = src.getData();
        return r.getPixels(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), (int[]) null);
    }

    /** The largest sample size of the image, in bits. */
    private static int bits(RenderedImage src) {
        int[] sizes = src.getSampleModel().getSampleSize();
        int max = 0;
        for (int i = 0; i < sizes.length; i++) {
            max = Math.max(max, sizes[i]);
        }
        return max;
    }

    /** A pixel-interleaved raster at 0,0 whose samples hold the given number of bits. */
    private static WritableRaster newRaster(int bits, int w, int h, int bands) {
        if (bits <= 16) {
            return Raster.createInterleavedRaster(bits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT,
                w, h, bands, null);
        }
        return Raster.createBandedRaster(DataBuffer.TYPE_INT, w, h, bands, null);
    }

    /**
     * Wraps the raster with the wished colour model when it fits, else with a gray or RGB model
     * (with alpha for 2 or 4 bands), keeping the source's colour space where it fits.
     */
    private static RenderedOp result(WritableRaster r, ColorModel wish, RenderedImage src, ImageLayout layout) {
        ColorModel cm = wish;
        int n = r.getNumBands();
        if (cm == null || !cm.isCompatibleSampleModel(r.getSampleModel())) {
            ColorSpace cs = src == null || src.getColorModel() == null ? null : src.getColorModel().getColorSpace();
            boolean alpha = n == 2 || n == 4;
            int comps = alpha ? n - 1 : n;
            if (cs == null || cs.getNumComponents() != comps) {
                cs = comps == 1 ? ColorSpace.getInstance(ColorSpace.CS_GRAY)
                    : comps == 3 ? ColorSpace.getInstance(ColorSpace.CS_sRGB) : null;
            }
            cm = cs == null ? null : new ComponentColorModel(cs, alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, r.getTransferType());
        }
        int minX = layout != null && layout.minX != null ? layout.minX.intValue() : src == null ? 0 : src.getMinX();
        int minY = layout != null && layout.minY != null ? layout.minY.intValue() : src == null ? 0 : src.getMinY();
        return new RenderedOp(r, cm, minX, minY);
    }

    /** The image as a BufferedImage (origin 0,0), loading an AWT image fully. */
    private static BufferedImage toBuffered(Object image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        if (image instanceof RenderedImage) {
            RenderedImage ri = (RenderedImage) image;
            ColorModel cm = ri.getColorModel();
            return new BufferedImage(cm, ri.copyData(null).createWritableTranslatedChild(0, 0),
                cm.isAlphaPremultiplied(), null);
        }
        PixelGrabber pg = new PixelGrabber((Image) image, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (pg.getWidth() < 0) {
            throw new IllegalArgumentException("Image could not be loaded");
        }
        BufferedImage bi = new BufferedImage(pg.getWidth(), pg.getHeight(), BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, pg.getWidth(), pg.getHeight(), (int[]) pg.getPixels(), 0, pg.getWidth());
        return bi;
    }
}
