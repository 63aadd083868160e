package com.zalberio.graphics.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class TextBounds
{
  /**
   * Bounds are relative to the baseline at y = 0. Metrics are truncated to int, e.g. ascent 12.7
   * and descent 3.2 give height 15, or 9 for a font whose name starts with "MapInfo" in any case.
   */
  public static final Rectangle2D getStringBounds(Font f, Graphics2D g2d, String text)
  {
    FontMetrics fm = g2d.getFontMetrics(f);
    LineMetrics lm = fm.getLineMetrics(text, g2d);

    int ascent = (int)lm.getAscent();
    int x = 0;
    int y = -ascent; // the baseline is at 0, so the top lies ascent above it
    int width = fm.stringWidth(text);
    int height;
    // for MapInfo fonts the descent is taken off the height instead of added
    if(f.getFontName().regionMatches(true,0,"MapInfo",0,7))
      height = ascent - (int)lm.getDescent();
    else
      height = ascent + (int)lm.getDescent();

    return new Rectangle2D.Double(x,y,width,height);
  }
}
