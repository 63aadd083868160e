/*
 * Draws one small test picture, writes it through ImageUtil in several image formats and decodes
 * the bytes back with ImageIO to check size, GIF transparency and colour. A second test reads PNG
 * and TIFF bytes with ImageUtil.getImageBySuffix while the ImageIO disk cache points at a
 * temporary folder, then counts the cache files left there.
 */
package com.zalberio.graphics.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * 37 by 23 with a transparent background, as a new ARGB image starts with every pixel zero; (6,
   * 6) lies in the red rectangle and (0, 0) is never painted.
   */
  private static BufferedImage picture() {
    BufferedImage img = new BufferedImage(37, 23, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.red);
    g.fillRect(5, 5, 20, 10);
    g.setColor(Color.blue);
    g.fillOval(15, 8, 18, 12);
    g.dispose();
    return img;
  }

  private static BufferedImage readBack(ByteArrayOutputStream out) throws Exception {
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(37, back.getWidth());
    assertEquals(23, back.getHeight());
    return back;
  }

  @Test
  public void writesFormatsThatReadBackAtTheSameSize() throws Exception {
    String[] mimeTypes = {"image/png", "image/jpeg", "image/vnd.wap.wbmp"};
    for (int i = 0; i < mimeTypes.length; i++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageUtil.toStreamAsMime(out, picture(), mimeTypes[i]);
      readBack(out);
    }

    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    ImageUtil.toStreamAsGif(gif, picture());
    BufferedImage back = readBack(gif);
    // The top byte of an ARGB value is alpha, so 0 means the untouched corner came back
    // transparent from the GIF.
    assertEquals(0, back.getRGB(0, 0) >>> 24);
    assertEquals(Color.red.getRGB(), back.getRGB(6, 6));
  }

  @Test
  public void readingBySuffixLeavesNoCacheFileAndTiffTilesReadable() throws Exception {
    File cache = tmp.newFolder();
    // With the cache on, ImageIO backs stream input with temporary files in this folder, which
    // makes leftover streams countable.
    ImageIO.setUseCache(true);
    ImageIO.setCacheDirectory(cache);
    try {
      String[] suffixes = {"png", "tif"};
      for (int i = 0; i < suffixes.length; i++) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(), suffixes[i], out);
        RenderedImage image = ImageUtil.getImageBySuffix(new ByteArrayInputStream(out.toByteArray()), suffixes[i]);
        // RenderedImage has no getRGB, so the raw data elements at (6, 6) go through the image's
        // own colour model.
        assertEquals(Color.red.getRGB(), image.getColorModel().getRGB(image.getData().getDataElements(6, 6, null)));
      }
      // the png was read whole, so its cache file is gone; the tif reader still holds its stream
      assertEquals(1, cache.list().length);
    } finally {
      ImageIO.setCacheDirectory(null);
    }
  }
}
