/*
 * Renders map content with Java2D: shapes with fills, strokes, markers and offset parallel lines;
 * point symbols built from font glyphs, images or shapes; and text labels with box, outline or
 * halo effects. Every drawing call works on a private copy of a Graphics2D, taken from either a
 * BufferedImage or a caller's Graphics2D, and draws property values looked up from a Rendition or
 * the inherited rendition stack. Paint values pass through PaintType and become a solid Color, a
 * TexturePaint tiled from a symbol image, or a gradient paint sized to the shape's bounds. Opacity
 * becomes an alpha composite set just before each paint step, and the speed or quality setting
 * picks both the rendering hints and the font render context.
 */
package com.zalberio.graphics;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.graphics.text.FontCache;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.graphics.text.PathLayout;
import com.zalberio.graphics.text.TextBounds;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;
import com.zalberio.util.Overlay;
import com.zalberio.util.PurgeableImageCache;
import com.zalberio.util.VMInfo;
import com.zalberio.xmlprot.maplayers.Rendering;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A renderer that draws with Graphics2D.
 *
 */
public final class TextureRenderer extends AbstractTextRenderer {

  //
  // Local Constants
  //

  private static final Rectangle2D imageCache = new Rectangle2D.Double();
  /**
   * Static, so every renderer shares the cache; getImage keys it by the path with backslashes
   * turned into forward slashes.
   */
  private static final PurgeableImageCache imageCache2 = new PurgeableImageCache(40);

  /**
   * Width-3 round stroke used to outline the box behind path text and to paint the halo around
   * glyph outlines.
   */
  private static final BasicStroke outlineStroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  /**
   * One-pixel stroke that replaces the label stroke when path text uses the outline effect.
   */
  private static final BasicStroke thinStroke = new BasicStroke(1, BasicStroke.CAP_BUTT , BasicStroke.JOIN_MITER);

  /**
   * Both contexts use an identity transform and anti-aliasing; only the quality one turns on
   * fractional metrics, and getFontRenderContext picks between them.
   */
  private static final FontRenderContext speedFontContext;
  private static final FontRenderContext qualityFontContext;
  
  /**
   * Hint sets merged into the graphics by applyRenderingHints; the two sets differ only in
   * rendering, shape anti-aliasing and text anti-aliasing.
   */
  private static final Map speedHints = new HashMap();
  private static final Map qualityHints = new HashMap();

  //
  // Static Block
  //

  static {
    speedHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    speedHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    speedHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    speedHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    speedHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    speedHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

    qualityHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    
    // The FontRenderContext arguments are (transform, anti-aliased, fractional metrics), so a null
    // transform means identity here.
    speedFontContext = new FontRenderContext(null, true, false);
    qualityFontContext = new FontRenderContext(null, true, true);
    
    VMInfo.preloadFonts();
  }

  //
  // Local Variables
  //

  private Graphics2D graphics;
  /**
   * Non-null only for a renderer built on an image; dispose flushes it and draw(MIRaster) then
   * draws into the image rather than through graphics.
   */
  private BufferedImage image;
  /**
   * Last alpha set as a composite on graphics, which lets setAlphaComposite skip redundant
   * setComposite calls.
   */
  private double alpha = 1;
  /**
   * Reused six-float buffer for PathIterator.currentSegment, enough for the three coordinate pairs
   * of a cubic segment.
   */
  private float[] pathBuffer = new float[6];

  //
  // Constructors
  //

  /** Create and attach to the given img. */
  public TextureRenderer(BufferedImage img) {
    // The image's own Graphics2D is copied and disposed at once; the renderer keeps only the copy.
    attachToImage(img);
  }

  /** Create and attach a renderer to the given g2. The renderer
   * makes its own copy of g2. */
  public TextureRenderer(Graphics2D g2) {
    // The caller keeps ownership of g2; hints, composite, stroke and transform changes made here
    // affect only the copy.
    attach(g2);
  }

  /** Create and attach to the given img using the given rendition stack. */
  public TextureRenderer(RenditionStack rs, BufferedImage img) {
    super(rs);
    attachToImage(img);
  }

  /** Create and attach a renderer to the given g2. The renderer
   * makes its own copy of g2. */
  public TextureRenderer(RenditionStack rs, Graphics2D g2) {
    super(rs);
    attach(g2);
  }

  /** attach copies the image's graphics, so the original is disposed at once. */
  private void attachToImage(BufferedImage img) {
    Graphics2D g2 = img.createGraphics();
    attach(g2);
    g2.dispose();
    // The image is recorded only after attach, so the image-backed state is set once the graphics
    // copy already exists.
    image = img;
  }

  //
  // Finalization
  //

  public void dispose() {
    // The image is dropped only on the image-backed path; the graphics copy is disposed whichever
    // way the renderer was built.
    super.dispose();

    // Only the image-backed case flushes the image. The graphics copy is disposed and the
    // reference cleared in both cases.
    if (image != null) {
      image.flush();
      image = null;
    }

    if (graphics != null)
      graphics.dispose();
    graphics = null;
  }

  private void attach(Graphics2D g2) {
    if (graphics != null && image != null)
      graphics.dispose();

    // Works on a copy so that state set while drawing stays out of the caller's Graphics2D; the
    // copy starts with plain source-over compositing.
    graphics = (Graphics2D) g2.create();
    graphics.setComposite(AlphaComposite.SrcOver);

    // Must follow the assignment to graphics, since the hints are added to that copy.
    applyRenderingHints();
  }

  //
  // Paint Actions
  //

  public void draw(MIRaster rasterData) {
    // An image-backed renderer hands the raster the image itself; otherwise the raster draws
    // through the graphics copy.
    if (image != null)
      rasterData.draw(image);
    else
      rasterData.draw(graphics);
  }

  public void drawPoint(double x, double y) throws Exception {
    // No explicit rendition is passed, so every property comes from what lookupRendition returns
    // for a null rendition.
    drawSymbol(graphics, x, y, null, getDeferOverlayImages());
  }

  public void drawShape(Shape shape) throws Exception {
    strokeShapeInternal(graphics, shape, (Rendition) null, false);
  }

  public void fillShape(Shape shape) throws Exception {
    fillShapeInternal(graphics, shape, (Rendition) null);
  }

  /**
   * Fill first so the outline stays on top; isClosed true makes polygon geometry draw as closed
   * rings.
   */
  public void fillAndDrawShape(Shape shape) throws Exception {
    fillShapeInternal(graphics, shape, (Rendition) null);
    strokeShapeInternal(graphics, shape, (Rendition) null, true);
  }

  private void fillShapeInternal(Graphics2D g2, Shape shape, Rendition r) throws Exception {
    // The fill is skipped when the opacity is missing or not above 0, or when the fill paint is
    // null or yields no texture or gradient; opacity goes first because it sets the composite used
    // by the fill.
    if (applyOpacity(Rendition.FILL_OPACITY, r, g2))
      if (applyPaint(g2, lookupRendition(Rendition.FILL, r), shape))
        g2.fill(shape);
  }

  private void strokeShapeInternal(Graphics2D g2, Shape shape, Rendition r, boolean isClosed) throws Exception {
    // Same opacity and paint gating as the fill; the markers and parallel lines further down are
    // drawn whether or not this main stroke was drawn.
    if (applyOpacity(Rendition.STROKE_OPACITY, r, g2))
      if (applyPaint(g2, lookupRendition(Rendition.STROKE, r), shape)) {
        applyStroke(g2, r);

        // pb is read as alternating x and y int arrays up to the bound given by
        // computeRealIntArrayArraySize; each pair is drawn with the point count
        // computeRealIntArraySize gives for its x array.
        if (shape instanceof GeometryRenderContext) {
          GeometryRenderContext grc = (GeometryRenderContext) shape;
          Object[] pb = grc.getIntArray();

          // drawPolygon joins the last point back to the first, while drawPolyline leaves the path
          // open.
          if (isClosed) {
            int arraySize = GeometryRenderContext.computeRealIntArrayArraySize(pb);

            for (int i=0; i<arraySize; i += 2) {
              int polysize = GeometryRenderContext.computeRealIntArraySize((int[]) pb[i]);

              g2.drawPolygon(((int[]) pb[i]), ((int[]) pb[i+1]), polysize);
            }
          }
          else {
            int arraySize = GeometryRenderContext.computeRealIntArrayArraySize(pb);

            for (int i=0; i<arraySize; i += 2) {
              int polylength = GeometryRenderContext.computeRealIntArraySize((int[]) pb[i]);

              g2.drawPolyline(((int[]) pb[i]), ((int[]) pb[i+1]), polylength);
            }
          }

          // The arrays taken with getIntArray are handed back only after every ring or line has
          // been drawn.
          grc.releaseIntArray(pb);
        }
        else
          g2.draw(shape);
      }

    // Draw markerArray
    Rendition.Marker[] markerArray = (Rendition.Marker[]) lookupRendition(Rendition.STROKE_MARKERARRAY, r);

    // Both null and MARKERARRAY_NONE mean that no markers are drawn.
    if (markerArray != null)
      if (markerArray != Rendition.MARKERARRAY_NONE)
        drawMarkers(g2, shape, markerArray);

    // Draw parallelArray
    Rendition.ParallelLine[] parallelArray = (Rendition.ParallelLine[]) lookupRendition(Rendition.STROKE_PARALLELARRAY, r);

    if (parallelArray != null)
      if (parallelArray != Rendition.PARALLELARRAY_NONE)
        drawParallelLines(g2, shape, parallelArray, isClosed);
  }

  /**
   * Uses the renderer's own graphics copy and no explicit rendition.
   */
  public Rectangle2D computeSymbolBounds() throws Exception {
    return computeSymbolBounds(graphics, null);
  }

  /**
   * Raw symbol bounds before any symbol size is applied; NONE is rejected with a RuntimeException
   * and any other unknown mode with an IllegalArgumentException.
   */
  private Rectangle2D symbolBoundsFor(Graphics2D g2, Rendition r) throws Exception {
    Rectangle2D bounds = null;
    Rendition.SymbolMode symbolMode = getSymbolMode(r);

    if (symbolMode == Rendition.SymbolMode.FONT) {
      Font font = createFont(r);
      String symbolString = getSymbolString(r);

      bounds = TextBounds.getStringBounds(font, g2, symbolString);
    }
    else if (symbolMode == Rendition.SymbolMode.IMAGE || symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE) {
      BufferedImage img = getImage(getSymbolUrl(r));

      // Image symbols measure their pixel size, anchored at the origin.
      bounds = new Rectangle2D.Float(0, 0, img.getWidth(), img.getHeight());
    }
    else if (symbolMode == Rendition.SymbolMode.SHAPE) {
      Rendition.SymbolShape symShape = getSymbolShape(r);
      // The union with the empty rectangle at the origin stretches the bounds to include (0,0);
      // for example, a shape spanning x 5 to 10 yields bounds from 0 to 10.
      bounds = symShape.getShape().getBounds2D().createUnion(imageCache);
    } else if (symbolMode == Rendition.SymbolMode.NONE) {
      throw new RuntimeException("Unable to compute the bounds of a symbol of type Rendition.SymbolMode.NONE.");
    }
    else
      throw new IllegalArgumentException("Unknown symbol mode: " + symbolMode);

    return bounds;
  }

  /**
   * The label transform is appended to the current one only for this call and restored in finally;
   * checked failures are rethrown wrapped in a RuntimeException.
   */
  public void drawString(TextLayout tl, String txt, Rendition r, AffineTransform transform) {
    Graphics2D g2 = graphics;
    AffineTransform oldtri = g2.getTransform();

    g2.transform(transform);

    try {
      drawTextInternal(tl, g2, r, txt);
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }
    finally {
      g2.setTransform(oldtri);
    }
  }

  /**
   * Anti-aliasing is forced on for path text and the previous hint is put back in finally,
   * including after the early return of the outline case.
   */
  public void draw(PathLayout pathLayout, String labelName, Rendition rendition) {
    Graphics2D g2 = graphics;
    Object oldAntiAliasing =  g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    // Force anti-aliasing
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Number td = getTextDecorations(rendition);
    // 1 marks underlined text
    final boolean underline = td != null && td.intValue() == 1;

    Object filterEffect = lookupRendition(Rendition.FILTER_EFFECTS, rendition);
    Shape shape = pathLayout.getPath();
    // Merging the underline into the glyph path through Area lets outline, halo and fill cover
    // both with one shape.
    if(underline){
      Area newArea = new Area(shape);
      Shape shapeUnderline = pathLayout.getUnderlineShape();
      newArea.add(new Area(shapeUnderline));
      shape = newArea;
    }

    try {
      // The outline effect draws only the thin outline in the foreground paint and returns before
      // the glyph fill below.
      if (filterEffect == Rendition.FilterEffects.OUTLINE) {
        Object fore = getSymbolForeground(rendition);

        if (applyPaint(g2, fore, shape))
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY,  rendition, g2)) {
            // Overwrite the label stroke
            g2.setStroke(thinStroke);
            g2.draw(shape);
          }

        return;
      }
      else
      if (filterEffect == Rendition.FilterEffects.BOX) {
        // The box effect fills the bounding box in the background paint, traces it with the
        // width-3 round stroke in the same paint, and then falls through to the glyph fill.
        Object back = getSymbolBackground(rendition);

        if (applyPaint(g2, back, shape))
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, g2)) {
            Shape bb = pathLayout.getBoundingBoxShape(underline);

            g2.fill(bb);

            g2.setStroke(outlineStroke);
            g2.draw(bb);
          }
      }
      else
      if (filterEffect == Rendition.FilterEffects.HALO) {
        // The halo strokes the glyph outline at width 3 in the background paint; the foreground
        // fill that follows covers the inner half and leaves a rim.
        Object back = getSymbolBackground(rendition);

        if (applyPaint(g2, back, shape))
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY,  rendition, g2)) {
            // Overwrite the label stroke
            g2.setStroke(outlineStroke);
            g2.draw(shape);
          }
      }

      Object fore = getSymbolForeground(rendition);
      if (fore == null) {
        // Default to black when no foreground is set
        fore = Color.black;
      }

      if (applyPaint(g2, fore, shape))
        if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, g2))
          g2.fill(shape);
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }
    finally {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    }
  }

  // Assumes graphics is already filled with the corresponding transform
  private void drawTextInternal(TextLayout tl, Graphics2D g2, Rendition r, String txt) throws Exception {
    // The transform on g2 sets both position and orientation, so all drawing here is at or near
    // the origin and the text baseline sits at y 0.
    Object filterEffect = getFilterEffects(r);

    Number td = getTextDecorations(r);
    // 1 marks underlined text
    final boolean underline = td != null && td.intValue() == 1;
		// Text in the "MapInfo 3.0 Compatible" font is shifted up by one character code
		String fontName = getFontFamily(r);
		// The font name is compared case-insensitively; for example, "A" (code 65) is drawn as "B"
		// (66), and a null or empty string is left unchanged.
		if(fontName != null && fontName.toLowerCase().equals("mapinfo 3.0 compatible")){
			if(txt != null && txt.length()>0){
				int length = txt.length();
				StringBuffer sb = new StringBuffer(txt);
				for(int i= 0;i< length;i++){
					sb.setCharAt(i, (char)(txt.charAt(i)+1));
				}
				txt = sb.toString();
			}
		}

    Object symbolForeground = this.getSymbolForeground(r);
    if (symbolForeground == null) {
      // Default to black when no foreground is set
      symbolForeground = Color.black;
    }

    // The box effect fills the text bounds in the background paint and then draws the text in the
    // foreground; which path runs depends on whether a layout was passed in and whether the text
    // is underlined.
    if (filterEffect == Rendition.FilterEffects.BOX)
      if (tl != null) {
        // With a layout supplied, its bounds are truncated to whole pixels for the fill, for
        // example x -0.7 becomes 0.
        Rectangle2D bounds = tl.getBounds();

        if (applyPaint(g2, this.getSymbolBackground(r), bounds))
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2))
            g2.fillRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());

        if (applyPaint(g2, symbolForeground, bounds))
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2))
            tl.draw(g2, 0, 0);
      }
      else if (underline){
        // No TextLayout provided, create one
        Map attributes = createFontAttributes(r);

        // The attribute map from createFontAttributes carries the underline attribute, so a layout
        // built from it draws the underline with the glyphs.
        Font font = FontCache.getFont(attributes);
        attributes.put(TextAttribute.FONT, font);      
        tl = new TextLayout(txt,attributes,getFontRenderContext());   
        
      Rectangle2D bounds = tl.getBounds();
      // The foreground paint is resolved before the background paint is set, and the text is drawn
      // only if that resolution gave a paint.
      final Paint actualSymbolForeground = resolvePaint(g2, symbolForeground, bounds);
        if (applyPaint(g2, this.getSymbolBackground(r), bounds))
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2))
              g2.fill(bounds);

        if (actualSymbolForeground != null) {
        if (applyPaint(g2, actualSymbolForeground, bounds))
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2))
              tl.draw(g2, 0, 0);
        }     
      }else {
        // No TextLayout provided, create one
        Font font = this.createFont(r);

        // Without a layout or underline, the plain string is measured with TextBounds and drawn
        // with drawString at the baseline origin.
        Rectangle2D bounds = TextBounds.getStringBounds(font, g2, txt);

        if (applyPaint(g2, this.getSymbolBackground(r), bounds))
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2))
            g2.fillRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());

        if (applyPaint(g2, symbolForeground, bounds))
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2)) {
            g2.setFont(font);
            g2.drawString(txt, 0, 0);
          }
      }
    else
    if (filterEffect == Rendition.FilterEffects.OUTLINE) {
      // The outline effect draws the glyph outlines with whatever stroke g2 holds and never fills
      // them.
      if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2)){
        if (tl == null) {
          // No TextLayout provided, create one
          Map attributes = createFontAttributes(r);

          Font font = FontCache.getFont(attributes);
          attributes.put(TextAttribute.FONT, font);

          tl = new TextLayout(txt, attributes, getFontRenderContext());
        }

        if (applyPaint(g2, symbolForeground, tl.getBounds()))
          g2.draw(tl.getOutline(null));
      }
    }
    else
    if (filterEffect == Rendition.FilterEffects.HALO) {
      // Without a layout or underline, the halo draws the string eight times, offset by one pixel
      // in each direction in the background paint, and then once at the origin in the foreground,
      // which gives a one-pixel rim.
      if(!underline && tl == null){
        Object back = this.getSymbolBackground(r);
        Object fore = symbolForeground;

        if (back != null || fore != null) {
          Font font = this.createFont(r);

          g2.setFont(font);

          Rectangle2D bounds = TextBounds.getStringBounds(font, g2, txt);

          if (back != null)
            if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2))
              if (applyPaint(g2, back, bounds)) {
                g2.setFont(createFont(r));
                g2.drawString(txt, -1, -1);
                g2.drawString(txt, -1,  0);
                g2.drawString(txt, -1,  1);
                g2.drawString(txt,  0, -1);
                g2.drawString(txt,  0,  1);
                g2.drawString(txt,  1, -1);
                g2.drawString(txt,  1,  0);
                g2.drawString(txt,  1,  1);
              }

          if (fore != null)
            if (applyPaint(g2, fore, bounds))
              if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2))
                g2.drawString(txt,  0,  0);
        }
      }
      else {
        // With a layout, or for underlined text, the same eight one-pixel offsets are drawn
        // through the TextLayout, so any underline gets a halo too.
        if (tl == null) {
          // No TextLayout provided, create one
          Map attributes = createFontAttributes(r);

          Font font = FontCache.getFont(attributes);
          attributes.put(TextAttribute.FONT, font);

          tl = new TextLayout(txt, attributes, getFontRenderContext());
        }

        Rectangle2D bounds = tl.getBounds();

        // Opacity is applied before the paint here, and the halo is skipped when the background
        // opacity is missing or not above 0.
        if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2))
          if (applyPaint(g2, this.getSymbolBackground(r), bounds)) {
            tl.draw(g2, -1, -1);
            tl.draw(g2, -1,  0);
            tl.draw(g2, -1,  1);
            tl.draw(g2,  0, -1);
            tl.draw(g2,  0,  1);
            tl.draw(g2,  1, -1);
            tl.draw(g2,  1,  0);
            tl.draw(g2,  1,  1);
          }
        if (applyPaint(g2, symbolForeground, bounds))
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2))
            tl.draw(g2, 0, 0);

      }
    }
    else {
      // With no effect, only the foreground is drawn, and a TextLayout is built from the
      // rendition's font attributes when none was passed in.
      if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2)) {
        if (tl == null) {
          // No TextLayout provided, create one
          Map attributes = createFontAttributes(r);

          Font font = FontCache.getFont(attributes);
          attributes.put(TextAttribute.FONT, font);

          tl = new TextLayout(txt, attributes, getFontRenderContext());
        }
        if (applyPaint(g2, symbolForeground, tl.getBounds())){
        if(!underline && tl == null){
          g2.setFont(createFont(r));
          g2.drawString(txt, 0, 0);
        }else
          tl.draw(g2, 0, 0);
        }
      }
    }
  }
  
  /**
   * Same as the static createFontAttributes but uses the renderer's current meters per pixel to
   * size the font.
   */
  public Map getFontAttributes(Rendition rendition) {
    return createFontAttributes(rendition, getMetersPerPixel());
  }

  /**
   * Create a copy of the font attribute map given by <code>rendition</code>
   *
   * @param rendition
   * @param units - map units (meters per pixel).
   * @return Map the font attributes
   */
  public static Map createFontAttributes(Rendition rendition, LinearUnit units) {
    // A fresh map on each call, so callers may add to it, as drawTextInternal does with the FONT
    // key.
    Map fontAttributes = new HashMap(11);

    // Set the font family
    String fontFamily = (String) getStaticRenditionValue(Rendition.FONT_FAMILY, rendition);
    // The family passes through mapFontName before it is stored.
    fontAttributes.put(TextAttribute.FAMILY, mapFontName(fontFamily));

    // Set the font weight
    float weight = getStaticRenditionFloat(Rendition.FONT_WEIGHT, rendition);
    fontAttributes.put(TextAttribute.WEIGHT, weight);

    // Set font size, clamped to 1..144 points
    float fontSize = (float) Math.max((float) Math.min(getStaticFontSizeInPoints(rendition, units), 144.0), 1.0);

    // Set font Style
    Object style = getStaticRenditionValue(Rendition.FONT_STYLE, rendition);

    // Only ITALIC sets a posture; every other style leaves the text upright.
    if (style == Rendition.FontStyle.ITALIC)
      fontAttributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

    // Set Text Decorations
    Number td = (Number) getStaticRenditionValue(Rendition.TEXT_DECORATIONS, rendition);

    // td is unboxed without a null check, so the text-decorations value must be present; any odd
    // value, for example 3, turns on underlining.
    if ((td.intValue() & 1) != 0) {
      fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      // Underlined text is raised to at least 4 points, which is applied after the 1 to 144 clamp.
      if (fontSize < 4)
     	fontSize = 4;
    }

    // For example, a computed 200 pt is stored as 144, 0.3 pt as 1, and an underlined 2 pt as 4.
    fontAttributes.put(TextAttribute.SIZE, new Float(fontSize));

    return fontAttributes;
  }

  /**
   * Returns the symbol for the given rendition.
   * @param r the rendition.
   * @return the symbol or
   * <code>null</code> if a symbol cannot be determined from the rendition.
   */
  public BufferedImage getSymbolImage(Graphics2D g2, Rendition r) throws Exception {
    // Builds the tile used for a Rendition paint; FONT and SHAPE symbols are drawn into a new
    // translucent image, while IMAGE symbols come from the cache and are either returned as is or
    // recoloured.
    BufferedImage symImage = null;

    Rendition.SymbolMode symbolMode = getSymbolMode(r);
    if (symbolMode == Rendition.SymbolMode.FONT) {
      Font font = createFont(r);
      String symbolString = getSymbolString(r);

      Rectangle2D bounds = TextBounds.getStringBounds(font, g2, symbolString);

      // Width and height are truncated to whole pixels, which can cut off a fraction of a pixel at
      // the right and bottom.
      symImage = ImageUtil.createCompatibleTranslucentImage(g2, (int) bounds.getWidth(), (int) bounds.getHeight());

      Graphics2D g2image = symImage.createGraphics();

      // Shifts the baseline down by the ascent, so glyphs with bounds starting at y -12 get their
      // baseline at image row 12.
      g2image.translate(0, -bounds.getY());

      drawTextInternal(null, g2image, r, symbolString);

      g2image.dispose();
    }
    else if (symbolMode == Rendition.SymbolMode.IMAGE || symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE) {
      BufferedImage img = getImage(getSymbolUrl(r));

      Object mode = lookupRendition(Rendition.COLOR_REPLACEMENT_MODE, r);

      // Without colour replacement, the cached image itself is returned rather than a copy.
      if (mode == Rendition.ColorReplacmentMode.NONE)
        return img;
      if (mode == Rendition.ColorReplacmentMode.MAPXTREME) {

        int w = img.getWidth();
        int h = img.getHeight();

        Rectangle2D.Float bounds2 = new Rectangle2D.Float(0, 0, w, h);

        // BackBuffer
        BufferedImage imageFill = ImageUtil.createCompatibleTranslucentImage(g2, w, h);
        Graphics2D g2Fill = imageFill.createGraphics();

        if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2Fill))
          if (applyPaint(g2Fill, this.getSymbolBackground(r), bounds2))
            g2Fill.fillRect(0, 0, w, h);

        // MaskBuffer
        BufferedImage imageFore = ImageUtil.createCompatibleTranslucentImage(g2, w, h);
        Graphics2D g2Fore = imageFore.createGraphics();

        // If no foreground paint applies, the original image is drawn over the background instead
        // of being recoloured.
        if (applyPaint(g2Fore, this.getSymbolForeground(r), bounds2)) {
          if (applyOpacity(Rendition.SYMBOL_FOREGROUND_OPACITY, r, g2Fore)) {
            g2Fore.fillRect(0, 0, w, h);

            int[] row = new int[w];
            int[] foreRow = new int[w];
            int[] fillRow = new int[w];

            // Black pixels of the image take the foreground color
            for (int y=0; y<h; y++) {
              img.getRGB(0, y, w, 1, row, 0, w);
              imageFore.getRGB(0, y, w, 1, foreRow, 0, w);
              imageFill.getRGB(0, y, w, 1, fillRow, 0, w);

              // A pixel counts as black when its RGB bits are all zero, whatever its alpha;
              // 0xFF000000 and fully transparent 0x00000000 both take the foreground, and every
              // other pixel keeps the background, so the image's other colours are not copied.
              for (int i=0; i<w; i++)
                if ((row[i] & 0x00FFFFFF)==0)
                  fillRow[i] = foreRow[i];

              imageFill.setRGB(0, y, w, 1, fillRow, 0, w);
            }
          }
        }
        else
          g2Fill.drawImage(img, 0, 0, null);

        // Both offscreen graphics are released whichever branch ran; imageFore is only scratch and
        // is not returned.
        g2Fill.dispose();
        g2Fore.dispose();

        return imageFill;
      }
      else
        throw new RuntimeException("Unknown ColorReplacementMode: " + mode);
    }
    else if (symbolMode == Rendition.SymbolMode.SHAPE) {
      Rendition.SymbolShape symShape = getSymbolShape(r);
      Shape shape = symShape.getShape();
      Rectangle bounds = shape.getBounds();

      int width = (int) bounds.getWidth();
      int height = (int) bounds.getHeight();

      // The image matches the shape's integer bounds, and the translate below moves the shape's
      // minimum corner to pixel (0,0).
      symImage = ImageUtil.createCompatibleTranslucentImage(g2, width, height);

      Graphics2D g2image = symImage.createGraphics();
      g2image.translate(-bounds.getX(), -bounds.getY());

      boolean applyOpacity = applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2image);

      if (applyOpacity && applyPaint(g2image, this.getSymbolBackground(r), bounds))
        g2image.fillRect(bounds.x, bounds.y, width, height);

      Rendition fr = symShape.getRendition();
      // The shape's own rendition supplies the fill and stroke; the stroke is drawn open here,
      // unlike the closed stroke drawSymbol uses.
      this.fillShapeInternal(g2image, shape, fr);
      this.strokeShapeInternal(g2image, shape, fr, false);

      g2image.dispose();
    }

    // Symbol modes other than FONT, IMAGE, OVERLAY_IMAGE and SHAPE leave the result null, and
    // createTexturePaint then yields no paint.
    return symImage;
  }

  //
  // OPERATIONS
  //

  private void drawMarkers(Graphics2D g2, Shape shape, Rendition.Marker[] markerArray) throws Exception {
    // Each marker walks the whole path again; straight and closing segments place symbols, a
    // moveto only resets the current and start points, and curve segments are passed over without
    // moving the current point.
    float cx=0, cy=0, startX=0, startY=0;
    float[] xy = pathBuffer;

    for (int i=0; i<markerArray.length; i++) {
      Rendition rmarker = markerArray[i].getRendition();
      PathIterator pathIterator = shape.getPathIterator(null);

      while (!pathIterator.isDone()) {
        switch (pathIterator.currentSegment(xy)) {
          case PathIterator.SEG_MOVETO:
            cx = xy[0];
            cy = xy[1];
            startX = cx;
            startY = cy;

            break;
          case PathIterator.SEG_LINETO:
            float nx = xy[0];
            float ny = xy[1];

            drawMarkerAt(g2, rmarker, cx, cy, nx, ny);

            cx = nx;
            cy = ny;

            break;
          case PathIterator.SEG_CLOSE:
            // A close segment places markers back to the subpath's starting point before the
            // current point returns there.
            drawMarkerAt(g2, rmarker, cx, cy, startX, startY);

            cx = startX;
            cy = startY;
        }

        pathIterator.next();
      }
    }
  }

  /**
   * The marker symbol is turned to the segment direction by swapping in a rotated copy of the
   * rendition's symbol transform; the rendition is changed in place, and finally puts the old
   * transform back even if drawing fails.
   */
  private void drawMarkerAt(Graphics2D g2, Rendition r, float x1, float y1, float x2, float y2) throws Exception {
    if (getSymbolMode(r) != Rendition.SymbolMode.NONE) {
      double angle = MathUtil.computeAngle(x1, y1, x2, y2);
      AffineTransform oldSymbolMarkerTransform = (AffineTransform) r.getValue(Rendition.SYMBOL_TRANSFORM);
      AffineTransform newSymbolMarkerTransform = null;

      if (oldSymbolMarkerTransform == null)
        newSymbolMarkerTransform = AffineTransform.getRotateInstance(angle);
      else {
        newSymbolMarkerTransform = (AffineTransform) oldSymbolMarkerTransform.clone();
        newSymbolMarkerTransform.rotate(angle);
      }

      r.setValue(Rendition.SYMBOL_TRANSFORM, newSymbolMarkerTransform);

    	try {
				// Width is measured after the rotation has been set, so it reflects the rotated
				// symbol's bounding box.
				double symbolWidth = computeSymbolBounds(g2, r).getWidth();

    		if(symbolWidth != 0){
        	double xIncr = x2-x1;
        	double yIncr = y2-y1;
        	// For example, a segment of length 50 with symbol width 20 gives scale 0.4 and steps
        	// of 20 units, 2 whole symbols, and a rest of 0.5 drawn at half width; a zero-length
        	// segment makes scale infinite, so count and rest are both 0 and nothing is drawn.
        	double scale = symbolWidth/Math.sqrt(xIncr*xIncr + yIncr*yIncr);

        	xIncr = scale*xIncr;
        	yIncr = scale*yIncr;

        	int count = (int) (1/scale);

        	for(int i=0;i<count;i++){
          	drawSymbol(g2, x1, y1, r, getDeferOverlayImages());
          	x1 += xIncr;
          	y1 += yIncr;
        	}

					double rest = 1.0/scale-count;
					if(rest != 0){
          	// The partial width takes effect only for SHAPE symbols, which clip to it in
          	// drawSymbol; the other modes ignore it.
          	drawSymbol(g2, x1, y1, r, getDeferOverlayImages(), symbolWidth*rest);
          	x1 += xIncr;
          	y1 += yIncr;
					}
    		}
			}
      finally {
        r.setValue(Rendition.SYMBOL_TRANSFORM, oldSymbolMarkerTransform);
      }
    }
  }

  /**
   * Each parallel line strokes the path shifted by its offset with its own rendition, so markers
   * or further parallels in that rendition are drawn as well.
   */
  private void drawParallelLines(Graphics2D g2, Shape shape, Rendition.ParallelLine[] parallelArray, boolean isClosed) throws Exception {
    for (int i=0; i<parallelArray.length; i++) {
      Rendition rparallel = parallelArray[i].getRendition();
      Shape shape2 = shape;
      float offset = parallelArray[i].getOffset();

      Number n = (Number) lookupRendition(Rendition.STROKE_MITERLIMIT, rparallel);
      // A missing miter limit becomes 0 for the offset shape.
      float miterLimit = n == null ? 0 : n.floatValue();

      // Offsets smaller than half a unit in size draw on the original path without building a
      // ParallelShape.
      if (Math.abs(offset) >= 0.5)
        shape2 = new ParallelShape(shape, offset, miterLimit);

      strokeShapeInternal(g2, shape2, rparallel, isClosed);
    }
  }

  private void applyStroke(Graphics2D g2, Rendition r) {
    // Width, miter limit and dash offset are unboxed without null checks, so the rendition lookups
    // must supply them.
    float stroke_width = ((Number) lookupRendition(Rendition.STROKE_WIDTH, r)).floatValue();

    final int style;
    {
      Object o = lookupRendition(Rendition.STROKE_LINEJOIN, r);

      if (o == Rendition.LineJoin.MITER)
        style = BasicStroke.JOIN_MITER;
      else if (o == Rendition.LineJoin.BEVEL)
        style = BasicStroke.JOIN_BEVEL;
      else
        style = BasicStroke.JOIN_ROUND;
    }

    final int cap;
    {
      Object o = lookupRendition(Rendition.STROKE_LINECAP, r);

      if (o == Rendition.LineCap.BUTT)
        cap = BasicStroke.CAP_BUTT;
      else if (o == Rendition.LineCap.SQUARE)
        cap = BasicStroke.CAP_SQUARE;
      else
        cap = BasicStroke.CAP_ROUND;
    }

    float miterLimit = ((Number) lookupRendition(Rendition.STROKE_MITERLIMIT, r)).floatValue();
    float dashphase = ((Number) lookupRendition(Rendition.STROKE_DASHOFFSET, r)).floatValue();
    Object dasharray = lookupRendition(Rendition.STROKE_DASHARRAY, r);

    // DASHARRAY_NONE becomes null, which gives BasicStroke a solid line.
    if (dasharray == Rendition.DASHARRAY_NONE)
      dasharray = null;

    Stroke stroke = g2.getStroke();

    if (stroke instanceof BasicStroke) {
      BasicStroke bs = (BasicStroke) stroke;

      boolean width_same = bs.getLineWidth() == stroke_width &&
                           bs.getEndCap() == cap &&
                           bs.getLineJoin() == style;

      // The miter limit counts only for miter joins, since it has no effect on other joins.
      width_same = width_same = bs.getLineJoin() == BasicStroke.JOIN_MITER ?
                                  width_same && bs.getMiterLimit() == miterLimit : width_same;

      // The dash phase is compared only for dashed strokes; a new BasicStroke is built only when
      // something differs, which avoids replacing an identical stroke.
      boolean dasharray_same = Arrays.equals(bs.getDashArray(), (float[]) dasharray) &&
                               (dasharray == null || bs.getDashPhase() == dashphase);

      if (!(width_same && dasharray_same))
        g2.setStroke(new BasicStroke(stroke_width, cap, style, miterLimit, (float[]) dasharray, dashphase));
    }
    else
      g2.setStroke(new BasicStroke(stroke_width, cap, style, miterLimit, (float[]) dasharray, dashphase));
  }

  //
  // Rendering
  //

  private boolean applyPaint(Graphics2D g2, Object paint, Shape shape) throws Exception {
    // Returns false for a null paint or when a texture or gradient cannot be built, and callers
    // then skip the draw; a Color is set only when it differs from the current paint.
    boolean successful = false;
    
    if (paint != null) {
      PaintType paintType = PaintType.getPaintType(paint);
      
      if (paintType == PaintType.COLOR) {
        Color color =  (Color) paint;

        if (!g2.getPaint().equals(color))
          g2.setPaint(color);
        
        successful = true;
      }
      else if (paintType == PaintType.RENDITION) {
        Rendition r = (Rendition) paint;
        TexturePaint tp = createTexturePaint(g2, r);
        
        if (tp != null) {
          g2.setPaint(tp);
          successful = true;
        }
      }
      else if (paintType == PaintType.GRADIENT) {
      	Gradient g = (Gradient) paint;
      	Paint gp = gradientPaint(g, shape);
      	
      	if(gp!=null){
      		 g2.setPaint(gp);
          successful = true;
      	}
      }
      else throw new RuntimeException("Unknown paint: " + paint);
    }
    
    return successful;
  }

  /**
   * Returns the Paint without setting it on g2; unlike applyPaint, it has no null check on paint.
   */
  private Paint resolvePaint(Graphics2D g2, Object paint, Shape s) throws Exception {
  	Paint rtn = null;
    
    PaintType paintType = PaintType.getPaintType(paint);
    if (paintType == PaintType.COLOR) {
      rtn = (Paint)paint;
    }
    else if (paintType == PaintType.RENDITION) {
      rtn = createTexturePaint(g2, (Rendition) paint);
    }
    else if (paintType == PaintType.GRADIENT) {
      rtn = gradientPaint((Gradient)paint, s);
    }
    else throw new RuntimeException("Unknown paint: " + paint);
    return rtn;
  }

  /**
   * The symbol image is tiled; a non-identity symbol transform is resampled bilinearly, and its
   * transformed bounds anchor the tile. getSymbolTransform must not return null here, since
   * isIdentity is called on it directly.
   */
  private TexturePaint createTexturePaint(Graphics2D g2, Rendition r) throws Exception {
    TexturePaint tp = null;
    BufferedImage symImage = getSymbolImage(g2, r);

    if (symImage != null) {
      AffineTransform transform = getSymbolTransform(r);

      Rectangle2D bounds = new Rectangle2D.Double(0, 0, symImage.getWidth(), symImage.getHeight());

      if (!transform.isIdentity()) {
        AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);

        bounds = atop.getBounds2D(symImage);
        symImage = atop.filter(symImage, null);
      }

      tp = new TexturePaint(symImage, bounds);
    }

    return tp;
  }

  //
  // Utility
  //

  public BufferedImage getImage(String path) throws Exception {
    BufferedImage image = null;

    // Backslashes become slashes first, so "a\\b.png" and "a/b.png" share one cache entry.
    String slashPath = path.replace('\\', '/');

    image = (BufferedImage) imageCache2.get(slashPath);

    if (image == null) {
      String imageUri = null;

      if (slashPath.startsWith("data:"))
        imageUri = slashPath; // inline images are used as given
      else {
        // The prefix up to and including the first colon is kept and the rest is URL-encoded as
        // UTF-8; with no colon, uriIndex is -1, the prefix is empty and the whole path is encoded.
        int uriIndex = slashPath.indexOf(':');
        String uriType = slashPath.substring(0, uriIndex + 1);

        imageUri = uriType + URLEncoder.encode(slashPath.substring(uriIndex + 1), "UTF-8");
      }

      image = ImageUtil.getImage(new URI(imageUri));
      // A load that fails throws before this point, so nothing is cached for that path.
      imageCache2.put(slashPath, image);
    }

    return image;
  }

  /**
   * Returns false, leaving the composite unchanged, when the opacity is missing or not above 0;
   * for example, 0.5 sets a half-transparent source-over composite and returns true.
   */
  private boolean applyOpacity(Rendition.Property opacityType, Rendition r, Graphics2D g2) {
    Number opacity = (Number) lookupRendition(opacityType, r);

    if (opacity == null)
      return false;
    else {
      float v = opacity.floatValue();

      if (v > 0) {
        setAlphaComposite(g2, v);
        return true;
      }
      else
        return false;
    }
  }

  /**
   * For the renderer's own graphics, a repeat of the cached alpha skips setComposite; for any
   * other Graphics2D, such as an offscreen symbol image, the composite is always set because its
   * state is not tracked.
   */
  private void setAlphaComposite(Graphics2D g2, float a) {
    // Flush the state of the graphics if the buffers have changed to
    if (a != this.alpha || g2 != graphics)
      if (a == 1)
        g2.setComposite(AlphaComposite.SrcOver);
      else
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));

    // Keep track of the state of graphics
    // Only bother if the rendering was done with
    // the intended graphics.
    if (g2 == graphics) {
      alpha = a;
    }
  }

  public void drawSymbol(Graphics2D g2, double x, double y, Rendition r, boolean deferOverlayImage) throws Exception {
    // A width of -1 means the symbol is drawn whole, with no clipping.
    drawSymbol(g2, x, y, r, deferOverlayImage, -1);
  }

  public void drawSymbol(Graphics2D g2, double x, double y, Rendition r, boolean deferOverlayImage, double symbolWidth)
        throws Exception {
    // Draws one symbol centred on (x, y); NONE and an empty font string draw nothing, and a symbol
    // size is looked up only for non-FONT modes.
    Rendition.SymbolMode symbolMode = getSymbolMode(r);

    if (symbolMode == Rendition.SymbolMode.NONE)
      return;

    String symbolString = null;
    if (symbolMode == Rendition.SymbolMode.FONT) {
      symbolString = getSymbolString(r);

      if (symbolString == null || symbolString.length() == 0)
        return;
    }

    // Get the size
    Size symbolSize = null;
    if (symbolMode != Rendition.SymbolMode.FONT)
      symbolSize = getSymbolSize(r);

    // bounds stays the raw measurement used for scale factors and the box fill, while symbolBounds
    // is the sized version used to centre glyphs and clip partial markers.
    Rectangle2D bounds = symbolBoundsFor(g2, r);
    Rectangle2D symbolBounds = symbolSize == null ? bounds : scaleSymbolBounds(symbolMode, bounds, symbolSize);

    AffineTransform oldTransform = g2.getTransform();

    try {
      // Translating first makes the symbol transform rotate and scale the symbol about the target
      // point.
      g2.translate(x, y);
      
      AffineTransform symbolTransform =  getSymbolTransform(r);

      if (symbolSize != null) {

        // Scale the symbol to the requested size
        double pointsWidth = convertDistanceToPoints(symbolSize.getWidth(), getMetersPerPixel());
        double pointsHeight = convertDistanceToPoints(symbolSize.getHeight(), getMetersPerPixel());

        // For example, raw bounds 16 wide with a size converted to 8 points give scaleX 0.5.
        double scaleX = pointsWidth / bounds.getWidth();
        double scaleY = pointsHeight / bounds.getHeight();
        
        // An existing transform is cloned before scaling so that the rendition's own transform
        // stays unchanged.
        if (symbolTransform != null && symbolTransform.getType() != AffineTransform.TYPE_IDENTITY) {
          symbolTransform = (AffineTransform) symbolTransform.clone();
          symbolTransform.scale(scaleX, scaleY);
        } else
          symbolTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
      }

      if (symbolTransform != null)
        g2.transform(symbolTransform);

      if (symbolMode == Rendition.SymbolMode.FONT) {
        // Center the symbol on the point
        g2.translate(-0.5 * symbolBounds.getWidth(), -symbolBounds.getY() - (0.5 * symbolBounds.getHeight()));
        
        drawTextInternal(null, g2, r, symbolString);
      }
      else if (symbolMode == Rendition.SymbolMode.IMAGE || symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE) {
        if (symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE && deferOverlayImage) {
          // A deferred overlay records only the device translation of the full current transform,
          // together with the merged renditions, for addOverlayImage to use later.
          AffineTransform at = g2.getTransform();
          DoublePoint origin = new DoublePoint(at.getTranslateX(), at.getTranslateY());
          addOverlayImage(new Overlay(origin, getMergedRenditions(r)));
        }
        else {
          BufferedImage img = getSymbolImage(g2, r);

          if (getFilterEffects(r) == Rendition.FilterEffects.BOX) {
            if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2)) {
              // Integer division centres the box, so a 15-pixel-wide image starts at -7.
              Rectangle2D boundsBg = new Rectangle2D.Double(-img.getWidth() / 2, -img.getHeight() / 2, img.getWidth(), img.getHeight());

              if (applyPaint(g2, this.getSymbolBackground(r), boundsBg))
                g2.fillRect(-img.getWidth() / 2, -img.getHeight() / 2, img.getWidth(), img.getHeight());
            }
          }

          // Translucent images that are not indexed are converted to ARGB before drawing
          if (img.getColorModel().hasAlpha() && img.getType() != BufferedImage.TYPE_BYTE_INDEXED)
            img = ImageUtil.toBufferedImage(img, BufferedImage.TYPE_INT_ARGB);

          // The image is drawn unscaled and centred on the point under the current transform.
          g2.drawImage(img, -img.getWidth() / 2, -img.getHeight() / 2, null);
        }
      }
      else if (symbolMode == Rendition.SymbolMode.SHAPE) {
        Rendition.SymbolShape symShape = getSymbolShape(r);
        Shape shape = symShape.getShape();

        // The box is filled over the raw shape bounds, truncated and widened by one pixel each
        // way; the shape itself is drawn in its own coordinates around the point and is not
        // re-centred.
        if (getFilterEffects(r) == Rendition.FilterEffects.BOX)
          if (applyOpacity(Rendition.SYMBOL_BACKGROUND_OPACITY, r, g2)) {
            Object back = this.getSymbolBackground(r);

            if (applyPaint(g2, back, shape))
              g2.fillRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth()+1, (int) bounds.getHeight()+1);
          }


        Rendition fr = symShape.getRendition();

        if (symbolWidth != -1) {
          Shape oldClip = g2.getClip();
          // For a partial marker, only the first symbolWidth units from the symbol's left edge
          // stay visible; the old clip is restored right afterwards.
          g2.clipRect((int) symbolBounds.getX(), (int) symbolBounds.getY(), (int) symbolWidth, (int) symbolBounds.getHeight());
          this.fillShapeInternal(g2, shape, fr);
          this.strokeShapeInternal(g2, shape, fr, true);
          g2.setClip(oldClip);
        }
        else {
          this.fillShapeInternal(g2, shape, fr);
          this.strokeShapeInternal(g2, shape, fr, true);
        }
      }
    }
    finally {
      // The transform is restored even if drawing throws, so translations and symbol transforms
      // never build up across calls.
      g2.setTransform(oldTransform);
    }
  }

  /**
   * The same bounds drawSymbol uses for centring; for non-FONT symbols with a size, they become
   * the converted size in points.
   */
  public Rectangle2D computeSymbolBounds(Graphics2D g2, Rendition r) throws Exception {
    Rendition.SymbolMode symbolMode = getSymbolMode(r);
    Rectangle2D bounds = symbolBoundsFor(g2, r);
    Size symbolSize = null;

    if (symbolMode != Rendition.SymbolMode.FONT) {
      symbolSize = getSymbolSize(r);

      if (symbolSize != null)
        bounds = scaleSymbolBounds(symbolMode, bounds, symbolSize);
    }

    return bounds;
  }

  private Rectangle2D scaleSymbolBounds(Rendition.SymbolMode symbolMode, Rectangle2D bounds, Size symbolSize) {
    if (symbolMode == Rendition.SymbolMode.FONT)
          return bounds;
      else {
          // IMAGE bounds are rebuilt at the origin, while SHAPE bounds keep the shape's minimum
          // corner and take only the new width and height.
          float symbolPointsWidth = convertDistanceToPoints(symbolSize.getWidth(), getMetersPerPixel());
          float symbolPointsHeight = convertDistanceToPoints(symbolSize.getHeight(), getMetersPerPixel());

          if (symbolMode == Rendition.SymbolMode.IMAGE || symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE)
              return new Rectangle2D.Double(0, 0, symbolPointsWidth, symbolPointsHeight);
          else if (symbolMode == Rendition.SymbolMode.SHAPE)
              return new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(), symbolPointsWidth, symbolPointsHeight);
          else if (symbolMode == Rendition.SymbolMode.NONE)
              throw new RuntimeException("Unable to get the bounds of a symbol of type Rendition.SymbolMode.NONE.");
          else
              throw new RuntimeException("Unknown Rendition.SymbolMode: " + symbolMode);
      }
  }

  //
  // User Interface
  //

  /**
   * Get the FontMetrics for the given font
   * @param f the font
   * @return FontMetrics
   */
  public FontMetrics getFontMetrics(Font f) {
    // Metrics come from the renderer's graphics copy, so they follow the rendering hints currently
    // set on it.
    return graphics.getFontMetrics(f);
  }

  public FontRenderContext getFontRenderContext() {
    // DEFAULT falls back to the inherited defaultRendering before choosing; QUALITY gives the
    // context with fractional metrics.
    Rendering rendering = getRendering();
    if (rendering == Rendering.DEFAULT)
      rendering = defaultRendering; 
    
    FontRenderContext context;
    if (rendering == Rendering.QUALITY)
      context = qualityFontContext;
    else if (rendering == Rendering.SPEED)
      context = speedFontContext;
    else
      throw new RuntimeException("Unknown Rendering: " + rendering);
    
    return context;
  }
  
  /**
   * Draws each line by moving tf down by the ascent, drawing, and then moving by descent plus
   * leading; tf is changed in place and ends n line-heights lower.
   */
  public void draw(String labelName, MultiLineText mlt, AffineTransform tf,
      Integer horizAlignment, Integer vertAlignment, Rendition r) throws Exception {
  	
    String[] textLines = mlt.getTextLines();
    double[] widths = mlt.getWidths();
    double maxWidth = mlt.getWidth();
    double ascent = mlt.getAscent();
    double descent = mlt.getDescent();
    double leading = mlt.getLeading();
    Font font = mlt.getFont();
    
    for (int i=0, n=textLines.length; i<n; i++) {
      int xOffset = 0;
      
      if (horizAlignment == LabelProperties.HORIZ_ALIGN_CENTER) {
        double lineWidth = widths[i];
        // The cast applies before the division, so a 41-unit gap gives 41/2 = 20 in integer
        // division.
        xOffset = (int)(maxWidth - lineWidth)/2;
      }
      else if (horizAlignment == LabelProperties.HORIZ_ALIGN_RIGHT) {
        xOffset = (int) (maxWidth - widths[i]);
      }
      
      tf.translate(xOffset, ascent);
      
      TextLayout tl = null;
      // Only right-aligned lines get a TextLayout built from the multiline font; the others pass
      // null, and drawTextInternal builds text from the rendition.
      if(horizAlignment == LabelProperties.HORIZ_ALIGN_RIGHT){
	      // Right-aligned lines are drawn through a TextLayout
	      tl = new TextLayout(textLines[i], font, getFontRenderContext());
      }
      this.drawString(tl, textLines[i], r, tf);

      // Undoes the x offset so the next line starts from the left edge again.
      tf.translate(-xOffset, descent + leading);
    }
  }

  public void setBackground(Color bgColor, double width, double height) {
    final Object oldAntiAliasing =  graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    // Clearing runs with anti-aliasing off, and the previous hint is restored afterwards; width
    // and height are truncated to whole pixels.
    if (oldAntiAliasing != RenderingHints.VALUE_ANTIALIAS_OFF)
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    
    graphics.setBackground(bgColor);
    graphics.clearRect(0, 0, (int) width, (int) height);

    if (oldAntiAliasing != RenderingHints.VALUE_ANTIALIAS_OFF)
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
  }

  public void drawEvalWaterMark(DoubleRect rect) {
    if (EvalWatermark.isRegistered() == false) {
      String evalMsg = EvalWatermark.getEvalMessage();
      Font defaultFont = EvalWatermark.getDefaultFont();
      FontMetrics fm = graphics.getFontMetrics(defaultFont);
      // The message is scaled to fill the width; for example, an 800-wide rect and a 200-wide
      // message at the default font give a scale of 4.
      double maxFontScale = rect.width() / fm.stringWidth(evalMsg);
      Font calculatedFont = EvalWatermark.getFont(maxFontScale);
      fm = graphics.getFontMetrics(calculatedFont);
      graphics.setFont(calculatedFont);
      graphics.setColor(Color.orange);
      // Despite its name, rightSide is the left x that centres the message; the baseline sits half
      // an ascent above the bottom. The font and colour stay changed on graphics afterwards.
      int rightSide = (int)(rect.width() - fm.stringWidth(evalMsg))/2;
      int botSide = (int)(rect.height() - fm.getAscent()/2);
      graphics.drawString(evalMsg, rightSide, botSide);
    }
  }

  public void pushLayerRendition(String name, Rendition r) throws Exception {
    // The layer name is ignored; only the rendition is pushed.
    pushRendition(r);
  }

  public void popLayerRendition() {
    popRendition();
  }

  public void drawLabel(String labelName, TextLayout tl, String labelText, Rendition r, AffineTransform transform) {
    drawString(tl, labelText, r, transform);
  }

  protected Number getSymbolForegroundOpacity(Rendition r) {
    return ((Number) lookupRendition(Rendition.SYMBOL_FOREGROUND_OPACITY, r));
  }

  private Paint linearPaint(LinearGradient g, Shape shape) {
  	Rectangle2D bounds;

  	// Geometry bounds are used instead of the shape's own bounds when available, so the gradient
  	// spans the geometry rather than any drawing shape.
  	if (shape instanceof GeometryRenderContext) {
			GeometryRenderContext grc = (GeometryRenderContext) shape;

			bounds = grc.getGeometryBounds();
  	}
  	else
  		bounds = shape.getBounds2D();

    return new LinearGradientPaint(bounds, g);
  }

  private Paint gradientPaint(Gradient g, Shape shape) {
  	Gradient.Type type = g.getType();

  	if (type == Gradient.Type.LINEAR)
  		return linearPaint((LinearGradient) g, shape);
  	else if (type == Gradient.Type.RADIAL)
  		return radialPaint((RadialGradient) g, shape);
  	else
  		throw new RuntimeException("Unknown gradient type: " + type);
  }

	private Paint radialPaint(RadialGradient g, Shape shape) {
		Rectangle2D bounds;

		if (shape instanceof GeometryRenderContext) {
			GeometryRenderContext grc = (GeometryRenderContext) shape;

			bounds = grc.getGeometryBounds();
		}
		else
			bounds = shape.getBounds2D();

		return new RadialGradientPaint(bounds, g);
	}

  public void setRendering(Rendering value) {
    // Hints are re-applied at once; the font render context is chosen on each call to
    // getFontRenderContext.
    super.setRendering(value);
  	applyRenderingHints();
  }

  private void applyRenderingHints() {
    Rendering rendering = getRendering();
    if (rendering == Rendering.DEFAULT)
      rendering = defaultRendering; 
    
    // addRenderingHints merges the set, leaving any other hints on the graphics copy as they were.
    if (rendering == Rendering.SPEED)
      graphics.addRenderingHints(speedHints);
    else if (rendering == Rendering.QUALITY)
      graphics.addRenderingHints(qualityHints);
    else
      throw new RuntimeException("Unknown Rendering: " + rendering);
  }
}
