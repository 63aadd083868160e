/*
 * Loads raster images and rebuilds them through chains of JAI operations that change their colour,
 * transparency, brightness and contrast. applyRasterRendition is the entry point. It reads the
 * rendition settings with neutral defaults and returns the input unchanged when all of them are
 * neutral. Otherwise it converts non-sRGB input through toRgb, then either rebuilds the palette of
 * an IndexColorModel image or adds and edits an alpha band, calling addAlphaBand and
 * RgbToGrayscale as needed, and last applies a brightness/contrast lookup table. Most results are
 * lazy RenderedOp nodes, but the transparency pass copies pixels into a BufferedImage; loadRaster
 * uses JAI for TIFF and ImageIO for everything else.
 */
package com.zalberio.graphics.image;

import com.zalberio.graphics.RasterRendition;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.media.jai.iterator.RectIterFactory;
import javax.media.jai.iterator.WritableRectIter;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class RasterImageUtils {
  private  RasterImageUtils() {
  }
  
  /**
   * Appends one constant byte band holding alpha to every pixel, using JAI Constant and BandMerge.
   * The merged colour model is four-band sRGB with alpha, so the source is expected to bring
   * exactly three byte colour bands.
   */
  public static RenderedImage addAlphaBand(RenderedImage image, byte alpha) {
    // Create the constant: Using Constant
    int W = image.getWidth();
    int H = image.getHeight();
    
    // A one-band gray byte model gives the constant image a single byte band to merge.
    ColorSpace cs2 = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    ColorModel colorModel = new ComponentColorModel(cs2, false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    
    ParameterBlock pb3 = new ParameterBlock();
    
    // The dimensions of the destination layer
    pb3.add((float)W); // image width
    pb3.add((float)H); // image height
    
    // Actual value of the constant
    pb3.add(new Byte[] { new Byte(alpha) });
    
    
    ImageLayout layout = new ImageLayout();
    layout.setColorModel(colorModel);
    // Gives the constant image the source's origin so its bounds line up with the source for the
    // merge.
    layout.setMinX(image.getMinX());
    layout.setMinY(image.getMinY());
    
    RenderedOp constant = JAI.create("Constant", pb3, new RenderingHints(
        JAI.KEY_IMAGE_LAYOUT, layout));
    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    // Translucent, not premultiplied, byte: colour bands 0 to 2 plus alpha as band 3.
    ColorModel colorModel2 = new ComponentColorModel(cs, true, false,
        Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
    
    ParameterBlock parameterBlock = new ParameterBlock();
    parameterBlock.addSource(image);
    parameterBlock.addSource(constant);
    
    layout = new ImageLayout();
    layout.setColorModel(colorModel2);
    
    // BandMerge puts the sources' bands in source order, so the constant alpha ends up as the last
    // band.
    RenderedOp bandMerge = JAI.create("BandMerge", parameterBlock,
        new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout));
    
    return bandMerge;
  }
  
  /**
   * Returns a lazy JAI ColorConvert node that turns the image into an opaque three-band byte image
   * in the linear RGB colour space.
   */
  public static RenderedImage toRgb(RenderedImage image) {
    // First create a new image with the right data type and samplemodel
    // using the colorconverted colormodel
    int W = image.getWidth();
    int H = image.getHeight();
    
    final ColorSpace cs2 = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
    ColorModel colorModel = new ComponentColorModel(cs2, false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    // The sample model carries the byte data type and three-band layout into the layout hint, so
    // the converted data matches the colour model.
    SampleModel sampleModel = colorModel.createCompatibleSampleModel(W, H);
    
    ImageLayout layout = new ImageLayout();
    layout.setSampleModel(sampleModel);
    
    
    RenderingHints qualityHints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
    
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(image);
    pb.add(colorModel);
    image = JAI.create("ColorConvert", pb, qualityHints);
    
    return image;
  }
  
  /**
   * Opens an image from a "file:" location or any URL. TIFF goes to the JAI fileload or url
   * operations, and other formats go to the first matching ImageIO reader, which reads image 0 as
   * a rendered image.
   */
  public static RenderedImage loadRaster(String location) throws IOException {
    RenderedImage op = null;
    // find extension to get file type
    String extension = location.substring(location.lastIndexOf('.') + 1).toLowerCase();
    // TIFF stored files can be read directly into a renderedop
    if ("tiff".equals(extension)||"tif".equals(extension)) {
      if (location.startsWith("file:")) {
        op = JAI.create("fileload", location.substring(location.matches("file:///[A-Za-z]:.*") ? 8 : 5));
      } else {
        op = JAI.create("url", new URL(location));
      }
      
    } else { // any other formats are treated using the standard image io
      InputStream stream;
      if (location.startsWith("file:")) {
        stream = new FileInputStream(location.substring(location.matches("file:///[A-Za-z]:.*") ? 8 : 5));
      } else {
        stream = (new URL(location)).openStream();
      }
      ImageInputStream in = ImageIO.createImageInputStream(stream);
      ImageReader reader = null;
      // support for jp2 files built in
      Iterator readers;
      if("jp2".equals(extension)) {
        // JPEG 2000 readers are looked up by format name instead of by probing the stream.
        readers = ImageIO.getImageReadersByFormatName("jpeg2000");
      } else {
        // Otherwise a reader is chosen from the stream's content.
        readers = ImageIO.getImageReaders(in);
      }
      // Takes the first candidate; with no reader at all, Iterator.next throws
      // NoSuchElementException.
      reader = (ImageReader) readers.next();
      reader.setInput(in);
      // Image index 0 is read as a RenderedImage that is still tied to the input stream.
      op = reader.readAsRenderedImage(0, null);
    }
    return op;
    
  }
  /**
   * Turns an RGB image into one gray band, keeping an alpha band when the colour model has one.
   * The gray value is 0.3*R + 0.59*G + 0.11*B.
   */
  public static RenderedImage RgbToGrayscale(RenderedImage image) {
    ColorModel colorModel = image.getColorModel();
    if (colorModel.hasAlpha()) {
      // we have to split off the alpha, turn it to gray and add it again
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(image);
      // Bands 0 to 2 are taken as colour and band 3 as alpha, so the alpha case expects alpha as
      // the fourth band.
      pb.add(new int[] {0,1,2});
      RenderedOp rgb = JAI.create("BandSelect", pb);
      pb = new ParameterBlock();
      pb.addSource(image);
      pb.add(new int[] {3});
      RenderedOp alphaordinal = JAI.create("BandSelect", pb);
      // BandCombine wants one column per source band plus a trailing constant term: pixel
      // (200,100,50) gives 60 + 59 + 5.5 + 0 = 124.5.
      RenderedOp gray = JAI.create("BandCombine", rgb, new double[][] {{0.3d,
          0.59d, 0.11d, 0}});
      
      pb = new ParameterBlock();
      pb.addSource(gray);
      pb.addSource(alphaordinal);
      ImageLayout layout = new ImageLayout();
      // Gray plus alpha, not premultiplied, keeping the source's transfer type.
      layout.setColorModel(new ComponentColorModel(
          ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
          Transparency.TRANSLUCENT, colorModel.getTransferType()));
      
      image = JAI.create("BandMerge", pb, new RenderingHints(
          JAI.KEY_IMAGE_LAYOUT, layout));
    } else {
      // no alpha, just convert
      image = JAI.create("BandCombine", image, new double[][] {{0.3d, 0.59d,
          0.11d, 0}});
    }
    return image;
  }
  
  /**
   * Applies rendition settings in a fixed order: colour-space conversion, palette or alpha
   * changes, grayscale, then brightness/contrast. Missing settings fall back to neutral values:
   * brightness and contrast 50, no grayscale, no toggle, transparency colour -1 and translucency
   * 255.
   */
  public static RenderedImage applyRasterRendition(
      RenderedImage image, RasterRendition rendition) {
    
    // extracting the rendition values with defaults
    final Number brightnessNum = (Number) rendition
        .getValue(RasterRendition.BRIGHTNESS);
    final Number contrastNum = (Number) rendition
        .getValue(RasterRendition.CONTRAST);
    final Boolean grayscaleBool = (Boolean) rendition
        .getValue(RasterRendition.GRAYSCALE);
    final Boolean transparencyToggleBool = (Boolean) rendition
        .getValue(RasterRendition.TRANSPARENCY_TOGGLE);
    final Number transparencyNum = (Number) rendition
        .getValue(RasterRendition.TRANSPARENCY);
    final Number translucencyNum = (Number) rendition
        .getValue(RasterRendition.TRANSLUCENCY);
    
    final int brightness = brightnessNum == null ? 50 : brightnessNum.intValue();
    final int contrast = contrastNum == null ? 50 : contrastNum.intValue();
    final boolean grayscale = grayscaleBool == null ? false : grayscaleBool
        .booleanValue();
    final boolean transparencyToggle = transparencyToggleBool == null ? false
        : transparencyToggleBool.booleanValue();
    final int transparencyColor = transparencyNum == null ? -1
        : transparencyNum.intValue();
    final int translucency = translucencyNum == null ? 255 : translucencyNum
        .intValue();
    // All-neutral settings return the same image object. The transparency toggle is not part of
    // this test, so a toggle without a TRANSPARENCY value still returns early.
    if (brightness == 50 && contrast == 50 && !grayscale
        && transparencyColor == -1 && translucency == 255) return image;
    
    
    else {
      ColorModel colorModel = image.getColorModel();
      ColorSpace colorSpace = colorModel.getColorSpace();
      
      // A non-sRGB colour space is converted first, and the colour model is re-read from the
      // result so the branches below test the converted image.
      if (!colorSpace.isCS_sRGB()) {
        image = RasterImageUtils.toRgb(image);
        colorModel = image.getColorModel();
        colorSpace = colorModel.getColorSpace();
      }
      
      // determintion of the initial type of the imlage is crucial
      // to possible modification of the actual image data
      // different types of operations are enabled / prohibited
      // depending on teh initial color model
      if (colorModel instanceof IndexColorModel) {
        // we need to adjust the palette or alpha channel if there is
        // any transparency in the palette
        if (transparencyToggle || translucencyNum != null
            && translucency != 255 || grayscale) {
          // Reached when the toggle is set, when translucency is given and differs from 255, or
          // when grayscale is set (&& binds tighter than ||). The palette is copied so the entries
          // can be edited without touching the source model.
          IndexColorModel icm = (IndexColorModel) colorModel;
          final byte[] r = new byte[icm.getMapSize()];
          final byte[] g = new byte[r.length];
          final byte[] b = new byte[r.length];
          final byte[] a = new byte[r.length];
          icm.getReds(r);
          icm.getGreens(g);
          icm.getBlues(b);
          // Every entry gets the translucency as its alpha, replacing any alpha the old palette
          // had; the default 255 makes all entries opaque.
          Arrays.fill(a, (byte) translucency);
          
          // eliminating the transparency color by adjusting
          // the alpha value of the corresponding palette entry
          // this only happens on the first occurance of the color
          if (transparencyToggle) {
            // The colour is packed with red in the low byte: 0x3366FF gives tr=0xFF, tg=0x66,
            // tb=0x33. Both sides are signed bytes, so the comparisons below still match values
            // above 127.
            final byte tr = (byte) (transparencyColor & 0xff);
            final byte tg = (byte) ((transparencyColor & 0xff00) >> 8);
            final byte tb = (byte) ((transparencyColor & 0xff0000) >> 16);
            final int mapSize = icm.getMapSize();
            for (int i = 0; i < mapSize; i++) {
              if (r[i] == tr && g[i] == tg && b[i] == tb) {
                a[i] = 0;
                break;
              }
            }
          }
          // turn each palette entry gray using weighted luminance
          if (grayscale) {
            final int mapSize = icm.getMapSize();
            for (int i = 0; i < mapSize; i++) {
              // Truncates: (200,100,50) gives 124.5, stored as 124; the weights sum to 1.0, so the
              // result never exceeds 255.
              final byte gray = (byte) (int) ((r[i] & 0xff) * 0.3 + (g[i]
                  & 0xff) * 0.59 + (b[i] & 0xff) * 0.11);
              r[i] = gray;
              g[i] = gray;
              b[i] = gray;
            }
          }
          // Keeping the pixel size and map size keeps every existing index valid for the new
          // palette.
          icm = new IndexColorModel(icm.getPixelSize(), icm.getMapSize(), r, g,
              b, a);
          // One banded byte band for the palette indices; together with the new palette in the
          // layout, the format operation presents the same indices through the edited palette.
          final SampleModel sampleModel = RasterFactory
              .createBandedSampleModel(DataBuffer.TYPE_BYTE, image.getWidth(),
                  image.getHeight(), 1);
          ImageLayout layout = new ImageLayout();
          layout.setColorModel(icm);
          layout.setSampleModel(sampleModel);
          final RenderingHints qualityHints = new RenderingHints(
              JAI.KEY_IMAGE_LAYOUT, layout);
          
          final ParameterBlock pb = new ParameterBlock();
          pb.addSource(image);
          pb.add(DataBuffer.TYPE_BYTE);
          image = JAI.create("format", pb, qualityHints);
        }
      } else {
        // alpha channel issues - transparency handling
        if (transparencyToggle || translucencyNum != null
            && translucency != 255) {
          
          // add an alpha band
          if (!image.getColorModel().hasAlpha()) {
            // An alpha band filled with the translucency value is added only when none exists. An
            // image that already has alpha keeps its own alpha values.
            image = RasterImageUtils.addAlphaBand(image, (byte)translucency);
          }
          final int trans = transparencyColor;
          // Same red-in-low-byte unpacking as the palette branch, as ints from 0 to 255 to compare
          // with unsigned samples.
          final int tr = trans & 0xff;
          final int tg = (trans & 0xff00) >> 8;
          final int tb = (trans & 0xff0000) >> 16;
          // copyData(null) returns a new raster covering the image bounds, so the edits below
          // don't reach the image's own data.
          WritableRaster raster = image.copyData(null);
          final WritableRectIter writableRectIterator = RectIterFactory
              .createWritable(raster, raster.getBounds());
          // Four slots for R, G, B and alpha; getPixel refills the same array for each pixel.
          int[] values = new int[4];
          while (!writableRectIterator.finishedLines()) {
            writableRectIterator.startPixels();
            while (!writableRectIterator.finishedPixels()) {
              values = writableRectIterator.getPixel(values);
              // Pixels that are already fully transparent are skipped; a match gets alpha 0 in
              // band 3.
              if (values[3] != 0 && values[0] == tr && values[1] == tg
                  && values[2] == tb) {
                
                writableRectIterator.setSample(3, 0);
              }
              writableRectIterator.nextPixel();
            }
            writableRectIterator.nextLine();
          }
          // Rebases the raster to origin 0,0, as a BufferedImage requires, and keeps bands 0 to 3.
          raster = RasterFactory.createWritableChild(raster, raster.getMinX(),
              raster.getMinY(), raster.getWidth(), raster.getHeight(), 0, 0,
              new int[] {0, 1, 2, 3});
          image = new BufferedImage(image.getColorModel(), raster, false,
              null);
          // Grayscale runs after the alpha edit so RgbToGrayscale finds alpha as band 3 and keeps
          // it.
          if (grayscale) {
            image = RasterImageUtils.RgbToGrayscale(image);
          }
          
        } else if (grayscale) {
          image = RasterImageUtils.RgbToGrayscale(image);
        }
      }
      if (brightness != 50 || contrast != 50) {
        // look up table calcultion based on a slope adjustment of a linear
        // rgb function
        // the brightness does a linear adjustment to the y intercept
        final double bright = (double) (256 * (brightness - 50) / 50);
        // the contrast works on the slop of the line.
        final double contr = Math.tan(0.015708 * contrast);
        double loc = bright;
        final byte[] value = new byte[256];
        // Entry i is bright + i*contr, clamped to 0..255: brightness 75 with contrast 50 starts at
        // 128 and saturates at 255 from i = 127.
        for (int i = 0; i < 256; i++) {
          value[i] = (byte) Math.max(Math.min((int) loc, 255), 0);
          loc += contr;
        }
        
        
        // The table is applied to every color band; an alpha band keeps its values.
        final int numBands = image.getSampleModel().getNumBands();
        final byte[][] tables = new byte[numBands][];
        // Every row shares the same array, so the same mapping applies to every band.
        Arrays.fill(tables, value);
        final ColorModel lookupModel = image.getColorModel();
        if (lookupModel != null && lookupModel.hasAlpha()
            && !(lookupModel instanceof IndexColorModel)) {
          final byte[] identity = new byte[256];
          for (int i = 0; i < 256; i++) {
            identity[i] = (byte) i;
          }
          // Alpha is taken to be the last band, where addAlphaBand and the merges above put it.
          tables[numBands - 1] = identity;
        }
        // The lookup returns a lazy node; the tables apply when pixels are requested.
        return JAI.create("lookup", image, new LookupTableJAI(tables));
      }
      return image;
    }
  }
  
  
}
