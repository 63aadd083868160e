/*
 * Runs the JAI paths of ImageUtil and RasterImageUtils on small filled images and checks single
 * pixels of the results: WBMP output by dithering and by thresholding a palette, grayscale with
 * alpha, raster renditions for transparency, brightness, grayscale and translucency, conversion to
 * linear RGB, and loading a TIFF file by URL. Each input comes from filled, so a pixel inside the
 * white 5 by 5 corner and a pixel such as (10, 8) in the coloured rest give two known colours.
 */
package com.zalberio.graphics.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.graphics.RasterRendition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The JAI operations (stubs/) as ImageUtil and RasterImageUtils call them. */
public class JaiOperationsTest {

  /**
   * Fills 20 by 10 with c and then paints the 5 by 5 square at the origin white, so (1, 1) is
   * white and every pixel with x or y of at least 5 is c.
   */
  private static BufferedImage filled(int type, Color c) {
    BufferedImage img = new BufferedImage(20, 10, type);
    Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 20, 10);
    g.setColor(Color.white);
    g.fillRect(0, 0, 5, 5);
    g.dispose();
    return img;
  }

  private static BufferedImage wbmp(ByteArrayOutputStream out) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * Offsets by the raster's minimum corner, since an operation's result need not start at (0, 0);
   * returns every band of the pixel.
   */
  private static int[] pixel(RenderedImage img, int x, int y) {
    Raster r = img.getData();
    return r.getPixel(r.getMinX() + x, r.getMinY() + y, (int[]) null);
  }

  @Test
  public void wbmpDithersAnAwtImage() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A mid gray (128) diffuses to about half white pixels.
    ImageUtil.toStreamAsWbmp(out, (Image) filled(BufferedImage.TYPE_INT_RGB, new Color(128, 128, 128)),
        ImageUtil.WBMP_TYPE_DITHERFS, 127);
    BufferedImage back = wbmp(out);
    int white = 0;
    // Rows 5 to 9 hold 100 pixels, all gray; -1 is opaque white, 0xFFFFFFFF.
    for (int y = 5; y < 10; y++) {
      for (int x = 0; x < 20; x++) {
        white += back.getRGB(x, y) == -1 ? 1 : 0;
      }
    }
    assertTrue("white " + white, white >= 40 && white <= 60);
    assertEquals(-1, back.getRGB(1, 1));
  }

  @Test
  public void wbmpOfAPaletteImageThresholdsItsColours() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageUtil.toStreamViaMime(out, filled(BufferedImage.TYPE_BYTE_INDEXED, Color.red), "image/vnd.wap.wbmp", null);
    BufferedImage back = wbmp(out);
    assertEquals(-1, back.getRGB(1, 1));
    assertEquals(Color.black.getRGB(), back.getRGB(10, 8));
  }

  @Test
  public void grayscaleKeepsAlpha() {
    BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    // Alpha 0x80, red 200, green 100, blue 50; weights 0.3, 0.59 and 0.11 give 60 + 59 + 5.5 =
    // 124.5, and the tolerance of 0.6 accepts either 124 or 125.
    img.setRGB(0, 0, 0x80C86432);
    RenderedImage gray = RasterImageUtils.RgbToGrayscale(img);
    // One gray band plus the alpha band.
    assertEquals(2, gray.getSampleModel().getNumBands());
    int[] p = pixel(gray, 0, 0);
    assertEquals(124.5, p[0], 0.6);
    assertEquals(0x80, p[1]);
  }

  @Test
  public void renditionMakesTheTransparentColourClearAndBrightens() throws Exception {
    RasterRendition rr = new RasterRendition();
    rr.setValue(RasterRendition.TRANSPARENCY_TOGGLE, Boolean.TRUE);
    rr.setValue(RasterRendition.TRANSPARENCY, new Integer(0xffffff));
    rr.setValue(RasterRendition.BRIGHTNESS, new Integer(60));
    // The white corner matches the transparency colour 0xffffff and the rest is gray 40; band 3 of
    // the result is alpha.
    RenderedImage img = RasterImageUtils.applyRasterRendition(filled(BufferedImage.TYPE_3BYTE_BGR, new Color(40, 40, 40)), rr);
    assertEquals(0, pixel(img, 1, 1)[3]);
    // Brightness 60 adds 256 * 10 / 50 = 51 to each colour band.
    assertEquals(91, pixel(img, 10, 8)[0]);
    assertEquals(255, pixel(img, 10, 8)[3]);
  }

  @Test
  public void renditionOfAPaletteImageRebuildsThePalette() {
    RasterRendition rr = new RasterRendition();
    rr.setValue(RasterRendition.GRAYSCALE, Boolean.TRUE);
    rr.setValue(RasterRendition.TRANSLUCENCY, new Integer(128));
    // The result keeps a palette, so the pixel sample is an index to look up in its
    // IndexColorModel.
    RenderedImage img = RasterImageUtils.applyRasterRendition(filled(BufferedImage.TYPE_BYTE_INDEXED, Color.red), rr);
    IndexColorModel icm = (IndexColorModel) img.getColorModel();
    // Red becomes gray 0.3 * 255 = 76, at alpha 128.
    assertEquals(0x804c4c4c, icm.getRGB(pixel(img, 10, 8)[0]));
  }

  @Test
  public void toRgbConvertsToLinearRgb() {
    RenderedImage img = RasterImageUtils.toRgb(filled(BufferedImage.TYPE_BYTE_GRAY, Color.black));
    assertEquals(3, img.getSampleModel().getNumBands());
    assertTrue(img.getColorModel().getColorSpace() == ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB));
    // Band 1 is green; the white corner at (1, 1) comes out at full 255.
    assertEquals(255, pixel(img, 1, 1)[1]);
  }

  @Test
  public void loadsATiffFile() throws Exception {
    File f = File.createTempFile("jai", ".tif");
    f.deleteOnExit();
    ImageIO.write(filled(BufferedImage.TYPE_3BYTE_BGR, Color.blue), "tiff", f);
    // loadRaster takes a URL string, hence the file: prefix on the temporary path.
    RenderedImage img = RasterImageUtils.loadRaster("file:" + f.getPath());
    assertEquals(20, img.getWidth());
    // Band 2 is blue, read at a pixel outside the white corner.
    assertEquals(255, pixel(img, 10, 8)[2]);
  }
}
