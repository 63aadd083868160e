package com.zalberio.graphics.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as a GIF; the JDK's ImageIO GIF writer reduces it to at most 256 colours and
 * does the encoding. With a null background, transparent pixels become the GIF's transparent
 * colour; otherwise they are painted over the background.
 */
public class GifEncoder
{
  private final BufferedImage image;

  public GifEncoder(Image image, Color bg) throws Exception
  {
    this(ImageUtil.toBufferedImage(ImageUtil.waitForImage(image), BufferedImage.TYPE_INT_ARGB), bg);
  }

  public GifEncoder(BufferedImage source, Color bg) throws IOException
  {
    int w = source.getWidth(), h = source.getHeight();
    int[] argb = source.getRGB(0, 0, w, h, null, 0, w);
    for (int i = 0; i < argb.length; i++) {
      int a = argb[i] >>> 24;
      if (bg != null) {
        int r = ((argb[i] >> 16 & 255) * a + bg.getRed() * (255 - a)) / 255;
        int g = ((argb[i] >> 8 & 255) * a + bg.getGreen() * (255 - a)) / 255;
        int b = ((argb[i] & 255) * a + bg.getBlue() * (255 - a)) / 255;
        argb[i] = 0xff000000 | r << 16 | g << 8 | b;
      }
      else {
        // GIF transparency is all or nothing
        argb[i] = a < 128 ? 0 : argb[i] | 0xff000000;
      }
    }
    image = new BufferedImage(w, h, bg != null ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, argb, 0, w);
  }

  /** writes the GIF to the stream, which stays open */
  public void Write(OutputStream out) throws IOException
  {
    if (!ImageIO.write(image, "gif", out)) {
      throw new IOException("No ImageIO writer for GIF");
    }
  }
}
