package com.zalberio.graphics.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Class which maintains a list of text lines to display as multiline text.
 * Includes the width and height of the text block, as well as the number
 * and text of lines to display.
 */

public class MultiLineText {
	
	private String[] lines; //the text lines, top->bottom
	private double[] widths; //the widths of each of the lines
	private double width; //the max width (in pixels) of the lines
	private double height; //the total height (in pixels) of the lines
	private int ascent;
	private int descent;
	private int leading;
	private int numLines; //number of lines to display
	private Font font; //the font in which to display the text
  
  /**
   * The MultiLineText object accepts a List of lines to display,
   * a Font, its FontMetrics and a FontRenderContext.
   * The rendering context is used to determine the width of each line.
   */
  public MultiLineText(List textLines, Font font, FontMetrics fontMets, FontRenderContext contex) {
    // save the font
    setFontMetrics(font, fontMets);
    // save the text
    int nlines = textLines.size();
    this.lines = new String[nlines];
    // The array is sized exactly, so toArray fills and returns it; any non-String element throws
    // ArrayStoreException.
    lines = (String[])textLines.toArray(this.lines);
    widths = new double[nlines];
    numLines = nlines;
    Rectangle2D bounds;
    for(int i=0; i<numLines; ++i){
      // Widths come from the render context, not from fontMets.
      bounds = font.getStringBounds(lines[i], contex);
      widths[i] = bounds.getWidth();
      // Width is the widest line and height the sum of line heights, e.g. two lines 14 high give
      // 28. An empty list leaves both at 0.
      width = Math.max(width, widths[i]);
      height = (height + bounds.getHeight());
    }
  }
  
  private void setFontMetrics(Font font, FontMetrics fontMets){
    this.font = font;
    this.ascent = fontMets.getAscent();
    this.descent = fontMets.getDescent();
    this.leading = fontMets.getLeading();
  }
  
  public int getNumLines(){
    return numLines;
  }
  
  public Rectangle2D getBounds(){
    return new Rectangle2D.Double(0, 0, width, height);
  }
  
  /**
   * Returns the internal array; changes by the caller show here.
   */
  public String[] getTextLines(){
    return lines;
  }
  
  public double[] getWidths(){
    return widths;
  }
  
  public double getWidth() {return width;}
  public double getAscent() {return ascent;}
	public double getDescent() {return descent;}
	public double getLeading() {return leading;}
	public Font getFont() {return font;}
  
  /**
   * Changes only the stored leading; the height computed in the constructor is unchanged.
   */
  public void setLeading(int leading){
    this.leading = leading;
  }
  
}
