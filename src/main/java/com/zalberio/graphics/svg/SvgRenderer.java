/*
 * Builds an SVG document as a JDOM tree from map drawing calls. The constructor assembles a fixed
 * skeleton: a root, a defs element, a background rectangle, and a content group that holds a
 * layers group and a labels group. Shapes, points, rasters and strings are appended to
 * currentGroup; pushLayerRendition redirects it into a new per-layer group and popLayerRendition
 * moves it to that group's parent, so the two calls must be paired. Reusable font, image and shape
 * symbols, pattern tiles and gradients are written once into defs, cached in maps keyed by
 * rendition or gradient, and referenced through use elements or url(#id) paint. The stroke, fill
 * and font helpers write only non-default values for a null rendition, and for a non-null
 * rendition they write a value even when the property is missing.
 */
package com.zalberio.graphics.svg;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.AbstractTextRenderer;
import com.zalberio.graphics.DefaultRenditionStack;
import com.zalberio.graphics.EvalWatermark;
import com.zalberio.graphics.Gradient;
import com.zalberio.graphics.GeometryRenderContext;
import com.zalberio.graphics.LinearGradient;
import com.zalberio.graphics.PaintType;
import com.zalberio.graphics.ParallelShape;
import com.zalberio.graphics.RadialGradient;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.TextureRenderer;
import com.zalberio.graphics.VectorGeometryShape;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.graphics.text.FontCache;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.graphics.text.PathLayout;
import com.zalberio.graphics.text.TextBounds;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.util.Base64;
import com.zalberio.util.MathUtil;
import com.zalberio.xml.ElementIds;
import com.zalberio.xml.SvgElements;
import com.zalberio.xml.XLinkAttributes;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SvgRenderer
        extends AbstractTextRenderer
{
  /**
   * Color interpolation is fixed for every document. The four constants after it are only the
   * defaults that the two-argument constructor forwards; the full constructor's parameters of the
   * same names shadow them.
   */
  private static final ColorInterpolation colorInterpolation = ColorInterpolation.SRGB;
  private static final ColorRendering colorRendering = ColorRendering.OPTIMIZE_QUALITY;
  private static final TextRendering textRendering = TextRendering.OPTIMIZE_LEGIBILITY;
  private static final ShapeRendering shapeRendering = ShapeRendering.CRISP_EDGES;
  private static final ImageRendering imageRendering = ImageRendering.OPTIMIZE_QUALITY;
  /**
   * A one-pixel image whose graphics context serves as a measuring surface for font metrics,
   * string bounds and symbol bounds, and is handed to the symbol renderer. Being static, it is
   * shared by every renderer instance.
   */
  private static final BufferedImage scratchImage = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
  private static final Graphics2D scratchGraphics = scratchImage.createGraphics();
  private static final Rendition defaultRendition = RenditionImpl.getDefaultRendition();
  /**
   * Passed to getPathIterator so shapes are walked in their own coordinates; every path and marker
   * walk shares it, so it must stay unmodified.
   */
  private static final AffineTransform identityTransform = new AffineTransform();
  /**
   * No transform, antialiasing on and fractional metrics off. getFontRenderContext returns it, so
   * box backgrounds for multi-line labels are measured under these settings.
   */
  private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, false);
  /**
   * Mapped through each character's transform in draw(PathLayout) to get the point where that
   * glyph is placed.
   */
  private static final Point2D originPoint = new Point2D.Double(0,0);
  /**
   * One converter is reused for every GeometryRenderContext shape. Its geometry is swapped in with
   * setGeometry just before a path is built from it, and because the field is static the swap is
   * seen by every instance.
   */
  private static final VectorGeometryShape geometryConverter = new VectorGeometryShape(null);
  /**
   * Rasterizes and measures point symbols. setMetersPerPixel forwards the scale to it, and dispose
   * releases and clears it.
   */
  private TextureRenderer symbolRenderer = new TextureRenderer(getStack(), scratchGraphics);
  /**
   * When set, applyFontFamily passes family names through mapFontName instead of the single fixed
   * substitution.
   */
  private boolean useJavaFontNames = false;
  /**
   * Kept apart from the inherited stack. getDefaultValue reads it to decide which null-rendition
   * attributes differ from the default. Layers push onto it, and shape building pushes a merged
   * rendition onto it while markers and parallels are created.
   */
  private DefaultRenditionStack renditionStack = new DefaultRenditionStack(RenditionImpl.getDefaultRendition());
  /**
   * Each cache maps a merged rendition or a gradient to the id of the element already written into
   * defs, so equal keys share one definition. Lookups depend on the keys' equals and hashCode.
   */
  private Map fontSymbolIds = new HashMap(11); // Rendition -> String
  private Map patternIds = new HashMap(11); // Rendition -> String
  private Map imageSymbolIds = new HashMap(11); // Rendition -> String
  private Map shapeSymbolIds = new HashMap(11); // Rendition -> String
  private Map linearGradientIds = new HashMap(11); // LinearGradient -> String id
  private Map radialGradientIds = new HashMap(11); // RadialGradient -> String id
  /**
   * Counters are pre-incremented when an id is made, so the first id of each kind ends in 1, e.g.
   * FontSymbol_1.
   */
  private int fontSymbolCount = 0;
  private int shapeSymbolCount = 0;
  private int patternCount = 0;
  private int imageSymbolCount = 0;
  /**
   * Post-incremented in nameLabel, so label ids count 1, 2, 3 across all label names.
   */
  private int labelCount = 1;
  private int linearGradientCount = 0;
  private int radialGradientCount = 0;
  /**
   * Reused coordinate buffer for createMarkersElement; six slots is the most any PathIterator
   * segment writes.
   */
  private float[] pathCoords = new float[6];
  private org.jdom.Document document = null;
  private org.jdom.Element contentGroup;
  private org.jdom.Element defsGroup;
  private org.jdom.Element layersGroup;
  private org.jdom.Element labelsGroup;
  private org.jdom.Element currentGroup;
  /**
   * Created empty in the constructor and sized and coloured only by setBackground.
   */
  private org.jdom.Element backgroundRect;
  /**
   * Created at field initialisation so the constructor can configure it before the document wraps
   * it.
   */
  private org.jdom.Element svgRoot = SvgElements.createSvg();

  public SvgRenderer(int width, int height) throws Exception
  {
    // Delegates with the class's default rendering hints.
    this(width,height, colorRendering, imageRendering, shapeRendering, textRendering);
  }
  
  public SvgRenderer(int width, int height,
                     ColorRendering colorRendering,
                     ImageRendering imageRendering,
                     ShapeRendering shapeRendering,
                     TextRendering textRendering) throws Exception
  {
    // set the root node
    SvgElements.setVersion(svgRoot,"1.0");
    // The canvas size and the rendering hints are set on the root so every child element inherits
    // the hints.
    SvgElements.setWidth(svgRoot,width);
    SvgElements.setHeight(svgRoot,height);
    svgRoot.setNamespace(SvgElements.DEFAULT_NAMESPACE);
    SvgElements.setColorInterpolation(svgRoot,colorInterpolation);
    SvgElements.setColorRendering(svgRoot,colorRendering);
    SvgElements.setTextRendering(svgRoot,textRendering);
    SvgElements.setShapeRendering(svgRoot,shapeRendering);
    SvgElements.setImageRendering(svgRoot,imageRendering);
    // Images get their data through XLinkAttributes.setHref, so the XLink namespace is declared
    // once on the root.
    svgRoot.addNamespaceDeclaration(XLinkAttributes.NAMESPACE);
    
    // add a defs element
    defsGroup = SvgElements.createDefs();
    // Defs precede all drawing. Every cached symbol, pattern tile and gradient is appended here on
    // first use.
    svgRoot.addContent(defsGroup);

    // create the background rectangle for the document
    backgroundRect = SvgElements.createRect(new Rectangle2D.Double());
    // Added before the content group so that, in SVG document order, the background paints
    // underneath everything drawn later.
    svgRoot.addContent(backgroundRect);

    // create contents group
    contentGroup = SvgElements.createGroup();
    // Styled with the non-null default rendition, so the stroke, fill and text helpers write every
    // value. This gives layers and labels an explicit baseline to inherit.
    applyRenditionStyle(contentGroup, defaultRendition, Rendition.STROKE, Rendition.STROKE_OPACITY);
    applyFillAndOpacity(contentGroup, defaultRendition, Rendition.FILL,
            Rendition.FILL_OPACITY, null);
    applyTextProperties(contentGroup, defaultRendition);
    svgRoot.addContent(contentGroup);

    // create layers group
    layersGroup = SvgElements.createGroup();
    org.jdom.Element layersDesc = SvgElements.createDesc();
    layersDesc.addContent("Layers");
    layersGroup.addContent(layersDesc);
    // Layers come before labels within the content group, so labels paint over all layer content.
    contentGroup.addContent(layersGroup);

    // create labels group
    labelsGroup = SvgElements.createGroup();
    org.jdom.Element labelsDesc = SvgElements.createDesc();
    labelsDesc.addContent("Labels");
    labelsGroup.addContent(labelsDesc);
    contentGroup.addContent(labelsGroup);

    // Until a layer is pushed, drawing calls append straight into the content group, after the
    // layers and labels groups.
    currentGroup = contentGroup;
    
    // create the document
    document = new org.jdom.Document(svgRoot, SvgElements.getSvg10DocType());
  }

  /**
   * Pushes the rendition onto both the inherited stack and renditionStack, and makes a new group
   * identified by layerId the target of later drawing calls. Must be paired with
   * popLayerRendition.
   */
  public void pushLayerRendition(String layerId, Rendition r) throws Exception
  {
    pushRendition(r);
    
    org.jdom.Element layerGroup = SvgElements.createGroup();
    ElementIds.setId(layerGroup,layerId);
    
    // Styling runs after pushRendition but before renditionStack.push. The null-rendition helpers
    // therefore compare what they look up against renditionStack as it stood before this layer,
    // and write only the differences.
    applyRenditionStyle(layerGroup,null,Rendition.STROKE,Rendition.STROKE_OPACITY);
    applyFillAndOpacity(layerGroup,null,Rendition.FILL,Rendition.FILL_OPACITY, null);
    applyTextProperties(layerGroup,(Rendition) null);
    // Layer groups are always appended to layersGroup, not to the current group, so nested pushes
    // still produce sibling groups.
    layersGroup.addContent(layerGroup);

    currentGroup = layerGroup;
    renditionStack.push(r);
  }

  /**
   * Undoes pushLayerRendition in reverse order. The new current group is the layer group's parent,
   * which is layersGroup, so drawing after a pop lands in layersGroup rather than the content
   * group.
   */
  public void popLayerRendition()
  {
    renditionStack.pop();
    popRendition();
    currentGroup = currentGroup.getParent();
  }

  /**
   * Builds the text through drawString, ignoring the TextLayout, and files it under labelsGroup
   * whatever layer is current. Labels without a name get no id.
   */
  public void drawLabel(String labelName, TextLayout tl, String labelText, Rendition r, AffineTransform at) throws Exception
  {
    org.jdom.Element e = drawString(labelText,at,r);
    if (labelName != null)
      nameLabel(e,labelName);
    labelsGroup.addContent(e);
  }
  
  /**
   * Ids take the form Label_name_n. For example, the names Road, Road, River give Label_Road_1,
   * Label_Road_2 and Label_River_3, so repeated names still get unique ids.
   */
  private void nameLabel(org.jdom.Element e, String name)
  {
    ElementIds.setId(e,"Label_" + name + "_" + Integer.toString(labelCount++));
  }

  // -- Private styling functions --------------------------------------

  private org.jdom.Element createFontSymbolUse(AffineTransform at, Rendition r) throws Exception
  {
    // Defines the symbol text once per merged rendition in defs and returns a use element that
    // places it with at. The use is offset so the string's bounds are centred on at's origin; a
    // null at centres it on the user origin.
    org.jdom.Element font_symbol_use = null;
    String string = (String) lookupRendition(Rendition.SYMBOL_STRING, r);
    Rendition copy = getMergedRenditions(r);
    String fontFamily = getFontFamily(r);

    // if it's the MapInfo 3.0 Compatible font - add 1 to the character code
    if ((fontFamily != null) && fontFamily.toLowerCase().equals("mapinfo 3.0 compatible")
            && (string != null) && (string.length() > 0))
    {
      // Each character is shifted up by one code point, e.g. "ab" becomes "bc". The shifted string
      // is both the one defined and the one measured below.
      int len = string.length();
      StringBuffer sb = new StringBuffer(string);
      for (int j = 0; j < len; j++)
        sb.setCharAt(j, (char) (string.charAt(j) + 1));
      string = sb.toString();
    }

    /*
     * build font symbol for this rendition, if not created yet.
     * It gets added to the defs group.
     */
    String fontSymbolId = (String) fontSymbolIds.get(copy);
    // On a cache miss the text is drawn without the caller's transform, so the definition stays
    // position-independent; drawString still applies any SYMBOL_TRANSFORM to it.
    if (fontSymbolId == null) {
      fontSymbolId = "FontSymbol_" + ++fontSymbolCount;
      org.jdom.Element fontSymbol = drawString(string,null,copy);
      ElementIds.setId(fontSymbol, fontSymbolId);
      defsGroup.addContent(fontSymbol);
      fontSymbolIds.put(copy, fontSymbolId);
    }

    /*
     * Since the svg 'use' element draws with the upper left as the origin, we
     * need to translate the symbol by a value equal to half its bounds so that
     * the drawing is centered on the point.
     */
    Rectangle2D bounds = TextBounds.getStringBounds(createFont(r), scratchGraphics, string);
    // Worked case: bounds with y -15 and height 20 (baseline at 0) give dy = -(-15 + 10) = 5,
    // which moves the box's vertical centre from -5 to 0. A width of 20 gives dx = -10.
    double dx = -0.5 * bounds.getWidth();
    double dy = -(bounds.getY() + 0.5 * bounds.getHeight()); //account for font ascent
    AffineTransform useTransform;
    if (at == null)
    {
      useTransform = AffineTransform.getTranslateInstance(dx, dy);
    }
    else
    {
      // Cloned so the caller's transform is not altered. translate appends to the clone, so the
      // centring offset is applied in the symbol's rotated and scaled frame.
      useTransform = (AffineTransform) at.clone();
      useTransform.translate(dx, dy);
    }

    font_symbol_use = SvgElements.createUse(fontSymbolId);
    // With the flag true, a pure translation is written with truncated integer offsets.
    setSvgTransform(font_symbol_use, useTransform, true);
    return font_symbol_use;
  }

  /**
   * Rasterizes the symbol to an image and defines it once per merged rendition in defs, with its
   * size transform baked in. Returns a use element centred on at.
   */
  private org.jdom.Element createImageSymbolUse(AffineTransform at, Rendition r) throws Exception
  {
    org.jdom.Element use = null;

    String url = (String) lookupRendition(Rendition.SYMBOL_URL,r);

    // get the image
    Graphics2D g2 = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB).createGraphics();
    BufferedImage bi = symbolRenderer.getSymbolImage(g2,r);
    g2.dispose();

    // default symbol transform based on scaling of symbol
    double width = bi.getWidth();
    double height = bi.getHeight();
    Size size = (Size) lookupRendition(Rendition.SYMBOL_SIZE,r);
    AffineTransform transform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM,r);

    // The size scale is built only when SYMBOL_SIZE is set. With neither size nor transform,
    // transform stays null and the image is defined at its pixel size.
    if (transform == null)
    {
      if (size != null)
      {
        // The scale maps image pixels to the requested size: if the width converts to 24 points
        // and the image is 12 pixels wide, sx is 2.
        double sx = convertDistanceToPoints(size.getWidth(), getMetersPerPixel()) / width;
        double sy = convertDistanceToPoints(size.getHeight(), getMetersPerPixel()) / height;
        transform = AffineTransform.getScaleInstance(sx, sy);
      }
    }
    else
    {
      if (size != null)
      {
        double sx = convertDistanceToPoints(size.getWidth(), getMetersPerPixel()) / width;
        double sy = convertDistanceToPoints(size.getHeight(), getMetersPerPixel()) / height;
        AffineTransform t1 = AffineTransform.getScaleInstance(sx, sy);
        // concatenate puts SYMBOL_TRANSFORM first, so points are transformed by it and then scaled
        // by the size.
        t1.concatenate(transform);
        transform = t1;
      }
    }


    /*
     * Build image symbol for this rendition, if not created yet.
     * It gets added to the defs group.
     */
    Rendition copy = getMergedRenditions(r);
    String imageSymbolId = (String) imageSymbolIds.get(copy);
    if (imageSymbolId == null) {
      imageSymbolId = "ImageSymbol_" + ++imageSymbolCount;

      org.jdom.Element image = SvgElements.createImage();
      SvgElements.setWidth(image, bi.getWidth());
      SvgElements.setHeight(image, bi.getHeight());


      // The PNG bytes are base64-encoded into a data URI, so the document carries the image
      // itself.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageUtil.toStreamAsMime(baos,bi,"image/png");
      baos.close();

      String imageData = "data:image/png;base64," + com.zalberio.util.Base64.encode(baos.toByteArray());
      XLinkAttributes.setHref(image,imageData);

      org.jdom.Element elt = null;

      // The BOX effect wraps the image in a group, over an unstroked rectangle of the image's
      // pixel size filled with the symbol background colour.
      if (lookupRendition(Rendition.FILTER_EFFECTS,r) == Rendition.FilterEffects.BOX)
      {
        elt = SvgElements.createGroup();

        org.jdom.Element background = SvgElements.createRect(new Rectangle2D.Double(0,0,width,height));
        SvgElements.setStroke(background,"none");
        applyFillAndOpacity(background,r,Rendition.SYMBOL_BACKGROUND,Rendition.SYMBOL_BACKGROUND_OPACITY,null);
        elt.addContent(background);
        elt.addContent(image);
      }
      else
      {
        elt = image;
      }


      ElementIds.setId(elt, imageSymbolId);
      // The transform is stored on the definition, so every later use of this id carries the scale
      // of the first call; use elements add only placement.
      if (transform != null)
        setSvgTransform(elt, transform, true);
      defsGroup.addContent(elt);

      imageSymbolIds.put(copy, imageSymbolId);
    }

    /*
     * Since the svg 'use' element draws with the upper left as the origin, we
     * need to translate the symbol by a value equal to half its bounds so that
     * the drawing is centered on the point.
     */
    Rectangle2D bounds = new Rectangle2D.Double(0,0,bi.getWidth(),bi.getHeight());
    // Centring uses the size of the transformed bounds: a 12 by 12 image scaled by 2 becomes 24 by
    // 24, giving dx = dy = -12.
    Rectangle2D xfb0 = MathUtil.transformRect(bounds, transform);
    double dx = -xfb0.getWidth() / 2.0;
    double dy = -xfb0.getHeight() / 2.0;
    AffineTransform useTransform;
    if (at == null)
    {
      useTransform = AffineTransform.getTranslateInstance(dx, dy);
    }
    else
    {
      useTransform = (AffineTransform) at.clone();
      useTransform.translate(dx, dy);
    }
    use = SvgElements.createUse(imageSymbolId);
    setSvgTransform(use, useTransform, true);
    return use;
  }

  /**
   * Same scheme as the image symbol, but sizing is based on the shape's bounds, and the shape is
   * styled with the SymbolShape's own rendition.
   */
  private org.jdom.Element createShapeSymbolUse(AffineTransform at, Rendition r) throws Exception
  {
    org.jdom.Element use;
    // SYMBOL_SHAPE must be present here; both the shape and the rendition used to stroke and fill
    // it come from it.
    Rendition.SymbolShape ss = (Rendition.SymbolShape) lookupRendition(Rendition.SYMBOL_SHAPE, r);
    Rendition ssr = ss.getRendition();
    Shape shape = ss.getShape();

    // compute the transform to apply
    Rectangle2D bb = shape.getBounds2D();
    double width = bb.getWidth();
    double height = bb.getHeight();
    Size size = (Size) lookupRendition(Rendition.SYMBOL_SIZE,r);
    AffineTransform transform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
    if (transform == null)
    {
      if (size != null)
      {
        // For example, a shape 4 units wide whose size converts to 16 points gets sx = 4.
        double sx = convertDistanceToPoints(size.getWidth(),
                                            getMetersPerPixel()
        ) / width;
        double sy = convertDistanceToPoints(size.getHeight(),
                                            getMetersPerPixel()
        ) / height;
        transform = AffineTransform.getScaleInstance(sx, sy);
      }
    }
    else
    {
      if (size != null)
      {
        double sx = convertDistanceToPoints(size.getWidth(), getMetersPerPixel()
        ) / width;
        double sy = convertDistanceToPoints(size.getHeight(), getMetersPerPixel()
        ) / height;
        AffineTransform t = AffineTransform.getScaleInstance(sx, sy);
        t.concatenate(transform);
        transform = t;
      }
    }


    /*
     * build shape symbol for this rendition, if not created yet.
     * It gets added to the defs group.
     */
    Rendition copy = getMergedRenditions(r);
    String shapeSymbolId = (String) shapeSymbolIds.get(copy);
    if (shapeSymbolId == null) {
      shapeSymbolId = "ShapeSymbol_" + ++shapeSymbolCount;

      // filter effects - determines what kind of symbol gets built
      Object filterEffects = lookupRendition(Rendition.FILTER_EFFECTS, r);
      // The none, halo and outline effects all produce the plain styled shape carrying the id and
      // transform. Only BOX adds a background, and any other value throws.
      if ((filterEffects == null) || (filterEffects == Rendition.FilterEffects.NONE) || (filterEffects == Rendition.FilterEffects.HALO) || (filterEffects == Rendition.FilterEffects.OUTLINE))
      {
        org.jdom.Element shapeElt = createStrokedShapeElement(shape,ssr);
        if (shapeElt != null)
        {
          ElementIds.setId(shapeElt,shapeSymbolId);
          defsGroup.addContent(shapeElt);
        }
        if (transform != null)
          setSvgTransform(shapeElt, transform, true);
      }
      else if (filterEffects == Rendition.FilterEffects.BOX)
      {
        // For BOX, the id and transform go on the wrapping group, so the background rectangle is
        // drawn at the shape's untransformed bounds and scales together with it.
        org.jdom.Element elt = SvgElements.createGroup();
        ElementIds.setId(elt,shapeSymbolId);

        if (transform != null)
          setSvgTransform(elt, transform, true);

        org.jdom.Element bg = SvgElements.createRect(bb);
        SvgElements.setStroke(bg,"none");
        applyFillAndOpacity(bg,r,Rendition.SYMBOL_BACKGROUND,Rendition.SYMBOL_BACKGROUND_OPACITY,null);
        elt.addContent(bg);

        org.jdom.Element shapeElt = createStrokedShapeElement(shape,ssr);
        if (shapeElt != null)
          elt.addContent(shapeElt);

        defsGroup.addContent(elt);
      }
      else
        throw new RuntimeException("Unknown Rendition." + "FILTER_EFFECTS: "
                                   + filterEffects);
      shapeSymbolIds.put(ssr, shapeSymbolId); // note the shape rendition is used
    }

    use = SvgElements.createUse(shapeSymbolId);
    // Unlike font and image symbols, no centring offset is added. The shape is placed by at alone,
    // so its own coordinates decide where it sits relative to the point.
    setSvgTransform(use, at, true);
    return use;
  }

  /**
   * Draw a point symbol based upon its rendition.
   */
  public void drawPoint(double x, double y) throws Exception
  {
    // The symbol's origin is moved to (x, y). With a null rendition, the symbol properties come
    // from lookupRendition with no explicit rendition.
    AffineTransform at = AffineTransform.getTranslateInstance(x, y);
    org.jdom.Element elt = createSymbolUse(at, null);
    if (elt != null)
      currentGroup.addContent(elt);
  }

  /**
   * Produce an Element which requests the rendering of a symbol.
   */
  private org.jdom.Element createSymbolUse(AffineTransform at, Rendition r) throws Exception
  {
    org.jdom.Element use = null;
    // OVERLAY_IMAGE is built the same way as IMAGE; any other mode, including a missing one,
    // throws.
    Object symbolMode = lookupRendition(Rendition.SYMBOL_MODE, r);
    if (symbolMode == Rendition.SymbolMode.FONT) {
      use = createFontSymbolUse(at, r);
    }
    else if ((symbolMode == Rendition.SymbolMode.IMAGE) || (symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE))
    {
      use = createImageSymbolUse(at, r);
    }
    else if (symbolMode == Rendition.SymbolMode.SHAPE)
    {
      use = createShapeSymbolUse(at, r);
    }
    else
    {
      throw new RuntimeException(
              "Unknown Rendition.SYMBOL_MODE encountered: "
                      + symbolMode);
    }

    return use;
  }

  /**
   * Applies stroke, width, dash array, dash offset, line cap, line join and miter limit styles
   */
  private void applyRenditionStyle(org.jdom.Element e, Rendition r,
                                   Rendition.Property strokeProperty,
                                   Rendition.Property strokeOpacityProperty) throws Exception
  {
    // The stroke and stroke-opacity properties are parameters so that text halos can take their
    // stroke from the symbol background. Width, dashes, caps, joins and miter limit always come
    // from the fixed stroke properties.
    applyStroke(e, strokeProperty, r);
    applyStrokeOpacity(e, strokeOpacityProperty, r);
    applyStrokeWidth(e, r);
    applyStrokeDashArray(e, r);
    applyStrokeDashOffset(e, r);
    applyStrokeLineCap(e, r);
    applyStrokeLineJoin(e, r);
    applyStrokeMiterLimit(e, r);
  }

  /**
   * Applies fill and opacity 
   */
  private void applyFillAndOpacity(org.jdom.Element e, Rendition r,
                                   Rendition.Property fillProperty,
                                   Rendition.Property fillOpacityProperty, 
                                   Color fallbackColour) throws Exception
  {
    // The fallback colour is used only for a non-null rendition with no fill. With a null
    // rendition, nothing is written unless the fill differs from the default.
    applyFill(e,fillProperty,r,fallbackColour);
    applyFillOpacity(e,fillOpacityProperty,r);
  }
  
  /**
   * Returns the id of a pattern tile that repeats the rendition's symbol, creating it in defs on
   * the first request for an equal merged rendition.
   */
  private String getPatternRef(Rendition r) throws Exception
  {
    String patternRef = null;
    Rendition copy = getMergedRenditions(r);
    patternRef = (String) patternIds.get(copy);
    if (patternRef == null) {
      /*
       * create a pattern for this pattern rendition
       */
      patternRef = "pattern_" + ++patternCount;
      org.jdom.Element pattern = SvgElements.createPattern();
      ElementIds.setId(pattern, patternRef);
      // User-space units make the tile size below an absolute size, rather than a fraction of the
      // filled shape's bounding box.
      SvgElements.setPatternUnits(pattern, PatternUnits.USER_SPACE_ON_USE);

      Object symbolMode = lookupRendition(Rendition.SYMBOL_MODE, copy);
      if (symbolMode == Rendition.SymbolMode.FONT) {
        Font font = createFont(r);

        String string = (String) lookupRendition(Rendition.SYMBOL_STRING, copy);
        Rectangle2D bounds = TextBounds.getStringBounds(font, scratchGraphics,
                                                          string);
        // The tile is exactly the string's bounds. The text is moved down by the bounds height, so
        // a string 12 units tall has its baseline at y 12 inside the tile.
        SvgElements.setWidth(pattern, bounds.getWidth());
        SvgElements.setHeight(pattern, bounds.getHeight());
        org.jdom.Element str = drawString(string, AffineTransform.
                                          getTranslateInstance(0, bounds.getHeight()),
                                          copy);
        pattern.addContent(str);
      }
      else if ((symbolMode == Rendition.SymbolMode.IMAGE) || (symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE))
      {
        BufferedImage bi = symbolRenderer.getSymbolImage(scratchGraphics,r);
        org.jdom.Element image = createSvgImage(bi);
        // An image tile matches the image's pixel size, with the image at the tile's origin.
        SvgElements.setWidth(pattern,bi.getWidth());
        SvgElements.setHeight(pattern,bi.getHeight());
        pattern.addContent(image);
      }
      else if (symbolMode == Rendition.SymbolMode.SHAPE)
      {
        Rendition.SymbolShape ss
              = (Rendition.SymbolShape) lookupRendition(Rendition.SYMBOL_SHAPE, r);
        Shape shape = ss.getShape();
        Rendition sr = ss.getRendition();
        Rectangle2D bb = shape.getBounds2D();
        SvgElements.setWidth(pattern,bb.getWidth());
        SvgElements.setHeight(pattern,bb.getHeight());
        SvgElements.setPatternUnits(pattern,PatternUnits.USER_SPACE_ON_USE);
        org.jdom.Element elt = createStrokedShapeElement(shape,sr);
        // The shape is shifted so its bounds start at the tile origin; e.g. bounds at (-5, -5)
        // give translate(5 5).
        AffineTransform at = AffineTransform.getTranslateInstance(-bb.getX(),-bb.getY());
        setSvgTransform(elt,at,true);
        pattern.addContent(elt);
      } else {
        throw new RuntimeException(
                "Unknown " + "Rendition.SYMBOL_MODE: "
                        + symbolMode);
      }
      // The tile is cached and added to defs only after it is fully built, so an unknown mode that
      // throws leaves neither behind.
      patternIds.put(copy, patternRef);
      defsGroup.addContent(pattern);
    }
    return patternRef;
  }

  /**
   * Applies font family, size, style, weight and decoration. Each follows the same
   * null-versus-explicit rendition rule as the stroke helpers, except decoration, which is always
   * written.
   */
  private void applyTextProperties(org.jdom.Element e, Rendition r)
  {
    applyFontFamily(e,r);
    applyFontSize(e,r);
    applyFontStyle(e,r);
    applyFontWeight(e,r);
    applyTextDecoration(e,r);
  }
  
  // -- Public Methods -------------------------------------------------

  public void dispose()
  {
    // Superclass cleanup runs first. The symbol renderer is released once and cleared, so a
    // repeated call skips it.
    super.dispose();
    if (symbolRenderer != null)
    {
      symbolRenderer.dispose();
      symbolRenderer = null;
    }
  }


  /**
   * The file stream is closed in the finally block even when serialization throws.
   */
  public void toFile(String filePath)  throws Exception
  {
    FileOutputStream fos = new FileOutputStream(filePath);
    try
    {
      toStream(fos);
    }
    finally
    {
      fos.close();
    }
  }
  
  /**
   * Serializes the whole tree, including everything drawn so far, to the given stream.
   */
  public void toStream(OutputStream os)  throws Exception
  {
    XMLUtils.output(document, os);
  }

  /**
   * Returns the live tree that drawing calls keep appending to, not a snapshot.
   */
  public org.jdom.Document getDocument()
  {
    return document;
  }

  /**
   * Font attributes depend on the current meters-per-pixel scale, so results change after
   * setMetersPerPixel.
   */
  public Map getFontAttributes(Rendition rendition)
  {
    return TextureRenderer.createFontAttributes(rendition, getMetersPerPixel());
  }

  /**
   * Rasterizes the raster into an ARGB image the size of its bounds and embeds it as a PNG image
   * element in the current group, at the bounds' origin.
   */
  public void draw(MIRaster raster)
  {
    com.zalberio.util.DoubleRect rasterBounds = raster.getBounds();

    // create image at raster size
    BufferedImage bi = new BufferedImage((int) (rasterBounds.width()), (int) (rasterBounds.height()), BufferedImage.TYPE_INT_ARGB);

    // create graphics and translate so only raster showing in image
    Graphics2D g2 = null;

    try
    {
      g2 = bi.createGraphics();
      // Worked case: bounds with xmin 100, ymin 50 and width 200.7 give an image 200 pixels wide
      // (truncated). The translation by (-100, -50) puts the raster's corner at pixel (0, 0), and
      // the image element is then placed back at (100, 50).
      g2.translate(-rasterBounds.xmin, -rasterBounds.ymin);
      raster.draw(g2);

      org.jdom.Element image = createSvgImage(bi);

      // move image to origin of raster
      SvgElements.setX(image, rasterBounds.xmin);
      SvgElements.setY(image, rasterBounds.ymin);

      currentGroup.addContent(image);
    }
    catch (IOException ioe)
    {
      // An IOException from the PNG encoding is rethrown unchecked, because this method declares
      // no exceptions.
      throw new RuntimeException(ioe);
    }
    finally
    {
      // The graphics and the image are released whether or not encoding succeeded.
      if (g2 != null)
      {
        g2.dispose();
        g2 = null;
      }
      if (bi != null)
      {
        bi.flush();
        bi = null;
      }
    }
  }

  /**
   * Outline only: the path is stroked and its fill is set to none. fillAndDrawShape is the filled
   * variant.
   */
  public void drawShape(Shape shape) throws Exception
  {
    org.jdom.Element elt = createOutlineShapeElement(shape,null);
    if (elt != null)
      currentGroup.addContent(elt);
  }
  
  public void fillAndDrawShape(Shape shape) throws Exception
  {
     org.jdom.Element elt = createStrokedShapeElement(shape,null);
     if (elt != null)
       currentGroup.addContent(elt);
  }

  /**
   * Builds a path for the shape, styled with both stroke and fill from r, plus optional marker and
   * parallel-line groups. Returns null when no path element results.
   */
  private org.jdom.Element createStrokedShapeElement(Shape shape, Rendition r) throws Exception
  {
    org.jdom.Element result;
    ArrayList shapeElements = new ArrayList(7);

    // create the shape(s)
    if (shape instanceof GeometryRenderContext)
    {
      // Geometry-backed shapes are converted through the shared converter, so their geometry,
      // rather than the wrapper, is walked.
      GeometryRenderContext grc = (GeometryRenderContext) shape;
      geometryConverter.setGeometry(grc.getGeometry());
      org.jdom.Element pathElt = createPathElement(geometryConverter);
      if (pathElt != null)
        shapeElements.add(pathElt);
    }
    else
    {
      org.jdom.Element path = createPathElement(shape);
      if (path != null)
        shapeElements.add(path);
    }

    // create marker array objects
    org.jdom.Element mg = null;
    org.jdom.Element pg = null;
    Rendition.Marker[] markers = (Rendition.Marker[]) lookupRendition(Rendition.STROKE_MARKERARRAY, r);
    Rendition.ParallelLine[] parallels = (Rendition.ParallelLine[]) lookupRendition(Rendition.STROKE_PARALLELARRAY, r);

    // The marker and parallel arrays are compared by identity with their NONE sentinels; either
    // one being real triggers the extra work.
    if (((markers != null) && (markers != Rendition.MARKERARRAY_NONE)) ||
            ((parallels != null) && (parallels != Rendition.PARALLELARRAY_NONE)))
    {
      // The merged rendition is pushed so that default lookups made while building markers and
      // parallels see this shape's values. The finally block pops it even if building throws,
      // keeping renditionStack balanced.
      Rendition cr = getMergedRenditions(r);
      renditionStack.push(cr);

      try
      {
        if ((markers != null) && (markers != Rendition.MARKERARRAY_NONE))
          mg = createMarkersElement(markers, shape);
        if ((parallels != null) && (parallels != Rendition.PARALLELARRAY_NONE))
          pg = createParallelLinesElement(parallels, shape);
      }
      finally
      {
        renditionStack.pop();
      }
    }

    // create final element to return
    int n = shapeElements.size();
    if (n == 0)
    {
      result = null;
    }
    else if (n == 1)
    {
      result = (org.jdom.Element) shapeElements.get(0);
      // With one path, the styling goes on the path itself. Markers and parallels become its
      // siblings in an unstyled group, so they do not inherit this path's stroke or fill.
      applyRenditionStyle(result, r, Rendition.STROKE,
                          Rendition.STROKE_OPACITY);
      applyFillAndOpacity(result,r,Rendition.FILL,Rendition.FILL_OPACITY,null);
      if ((mg != null) || (pg != null))
      {
        org.jdom.Element g = SvgElements.createGroup();
        g.addContent(result);
        if (mg != null)
          g.addContent(mg);
        if (pg != null)
          g.addContent(pg);
        result = g;
      }
    }
    else
    {
      if ((mg == null) && (pg == null))
      {
        result = SvgElements.createGroup();
        applyRenditionStyle(result, r, Rendition.STROKE,
                            Rendition.STROKE_OPACITY);
        applyFillAndOpacity(result,r,Rendition.FILL,Rendition.FILL_OPACITY,null);
        for (int i = 0; i < n; i++)
          result.addContent((org.jdom.Element)shapeElements.get(i));
      }
      else
      {
        // For several paths with decorations, the style sits on an inner group holding only the
        // paths, again keeping markers and parallels out of its inheritance.
        result = SvgElements.createGroup();
        org.jdom.Element ng = SvgElements.createGroup();
        applyRenditionStyle(ng, r, Rendition.STROKE, Rendition.STROKE_OPACITY);
        applyFillAndOpacity(ng,r,Rendition.FILL,Rendition.FILL_OPACITY,null);
        for (int i = 0; i < n; i++)
          ng.addContent((org.jdom.Element)shapeElements.get(i));
        result.addContent(ng);
        if (mg != null)
          result.addContent(mg);
        if (pg != null)
          result.addContent(pg);      
      }      
    }

    return result;
  }
  
  /**
   * Mirrors createStrokedShapeElement but writes fill none wherever that method applies the fill,
   * so only the outline is drawn.
   */
  private org.jdom.Element createOutlineShapeElement(Shape shape, Rendition r) throws Exception
  {
    org.jdom.Element result;
    ArrayList shapeElements = new ArrayList(7);

    // create the shape(s)
    if (shape instanceof GeometryRenderContext)
    {
      GeometryRenderContext grc = (GeometryRenderContext) shape;
      geometryConverter.setGeometry(grc.getGeometry());
      org.jdom.Element pathElt = createPathElement(geometryConverter);
      if (pathElt != null)
        shapeElements.add(pathElt);
    }
    else
    {
      org.jdom.Element path = createPathElement(shape);
      if (path != null)
        shapeElements.add(path);
    }

    // create marker array objects
    org.jdom.Element mg = null;
    org.jdom.Element pg = null;
    Rendition.Marker[] markers = (Rendition.Marker[]) lookupRendition(Rendition.STROKE_MARKERARRAY, r);
    Rendition.ParallelLine[] parallels = (Rendition.ParallelLine[]) lookupRendition(Rendition.STROKE_PARALLELARRAY, r);

    if (((markers != null) && (markers != Rendition.MARKERARRAY_NONE)) ||
            ((parallels != null) && (parallels != Rendition.PARALLELARRAY_NONE)))
    {
      Rendition cr = getMergedRenditions(r);
      renditionStack.push(cr);

      try
      {
        if ((markers != null) && (markers != Rendition.MARKERARRAY_NONE))
          mg = createMarkersElement(markers, shape);
        if ((parallels != null) && (parallels != Rendition.PARALLELARRAY_NONE))
          pg = createParallelLinesElement(parallels, shape);
      }
      finally
      {
        renditionStack.pop();
      }
    }

    // create final element to return
    int n = shapeElements.size();
    if (n == 0)
    {
      result = null;
    }
    else if (n == 1)
    {
      result = (org.jdom.Element) shapeElements.get(0);
      applyRenditionStyle(result, r, Rendition.STROKE,
                          Rendition.STROKE_OPACITY);
      SvgElements.setFill(result,"none");
      if ((mg != null) || (pg != null))
      {
        org.jdom.Element g = SvgElements.createGroup();
        g.addContent(result);
        if (mg != null)
          g.addContent(mg);
        if (pg != null)
          g.addContent(pg);
        result = g;
      }
    }
    else
    {
      if ((mg == null) && (pg == null))
      {
        result = SvgElements.createGroup();
        applyRenditionStyle(result, r, Rendition.STROKE,
                            Rendition.STROKE_OPACITY);
        SvgElements.setFill(result,"none");
        for (int i = 0; i < n; i++)
          result.addContent((org.jdom.Element)shapeElements.get(i));
      }
      else
      {
        result = SvgElements.createGroup();
        org.jdom.Element ng = SvgElements.createGroup();
        applyRenditionStyle(ng, r, Rendition.STROKE, Rendition.STROKE_OPACITY);
        SvgElements.setFill(ng,"none");
        for (int i = 0; i < n; i++)
          ng.addContent((org.jdom.Element)shapeElements.get(i));
        result.addContent(ng);
        if (mg != null)
          result.addContent(mg);
        if (pg != null)
          result.addContent(pg);
      }
    }

    return result;
  }

  /**
   * Builds one outline per parallel line, each with its own rendition and offset. Returns null
   * when none produced an element, so callers can skip an empty group.
   */
  private org.jdom.Element createParallelLinesElement(Rendition.ParallelLine[] parallels,
                                                Shape shape) throws Exception
  {
    org.jdom.Element result = SvgElements.createGroup();
    for (int i = 0; i < parallels.length; i++)
    {
      Rendition pr = parallels[i].getRendition();
      float offset = parallels[i].getOffset();
      Number mlm = (Number) lookupRendition(Rendition.STROKE_MITERLIMIT, pr);
      // A missing miter limit becomes 0 for the offset shape.
      float miterlimit = ((mlm == null) ? 0 : mlm.floatValue());

      Shape pshape;
      // Offsets under half a unit in magnitude reuse the original shape: 0.3 draws on the line
      // itself, while -2 builds an offset ParallelShape.
      if (Math.abs(offset) < 0.5)
        pshape = shape;
      else
        pshape = new ParallelShape(shape, offset, miterlimit);

      org.jdom.Element elt = createOutlineShapeElement(pshape, pr);
      if (elt != null)
        result.addContent(elt);
    }
    return (result.getChildren().size() == 0) ? null : result;
  }

  /**
   * The symbol renderer is updated first, so both scales agree before any later drawing.
   */
  public void setMetersPerPixel(LinearUnit lu)
  {
    symbolRenderer.setMetersPerPixel(lu);
    super.setMetersPerPixel(lu);
  }

  /**
   * For each marker, walks the flattened shape and repeats the marker's symbol along every line
   * segment, spaced by the symbol width and rotated to the segment's direction. Returns null if no
   * symbol was placed.
   */
  private org.jdom.Element createMarkersElement(Rendition.Marker[] markers,
                                          Shape shape) throws Exception
  {
    org.jdom.Element result = SvgElements.createGroup();

    float x = 0;
    float y = 0;

    for (int ma = 0; ma < markers.length; ma++)
    {
      Rendition r = markers[ma].getRendition();

      // Curves are flattened with flatness 1.0, so markers follow the polyline approximation. A
      // fresh iterator is made per marker because each marker walks the whole path.
      PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(identityTransform), 1.0);
      while (!pi.isDone())
      {
        int type = pi.currentSegment(pathCoords);

        switch (type)
        {
          case FlatteningPathIterator.SEG_MOVETO:
            x = pathCoords[0];
            y = pathCoords[1];
            break;
          case FlatteningPathIterator.SEG_LINETO:
          {
            Object sm = lookupRendition(Rendition.SYMBOL_MODE, r);
            // Markers without a symbol mode only advance the current point, so later segments
            // still start in the right place.
            if ((sm == null) || (sm == Rendition.SymbolMode.NONE))
            {
              x = pathCoords[0];
              y = pathCoords[1];
            }
            else
            {
              float x1 = pathCoords[0];
              float y1 = pathCoords[1];

              double angle = MathUtil.computeAngle(x, y, x1, y1);
              Rectangle2D bounds = symbolRenderer.computeSymbolBounds(scratchGraphics, r);
              AffineTransform symbolTransform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
              // Spacing uses the width after SYMBOL_TRANSFORM, so a symbol scaled up is spaced
              // further apart.
              if (symbolTransform != null)
                bounds = MathUtil.transformRect(bounds, symbolTransform);
              double width = bounds.getWidth();

              // now march across segment and add symbols as we go
              if (width != 0)
              {
                // Worked case: a segment from (0,0) to (10,0) with width 3 gives t = 0.3 and count
                // = 3, placing symbols at x 0, 3 and 6. A zero-length segment makes t infinite and
                // count 0.
                double dx = x1 - x;
                double dy = y1 - y;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double t = width / dist;
                double delx = dx * t;
                double dely = dy * t;

                AffineTransform at = AffineTransform.getTranslateInstance(x, y);

                int count = (int) (1 / t);
                for (int i = 0; i < count; i++)
                {
                  // The rotation is applied only while the use element is built and is undone
                  // before stepping, so each translation by (delx, dely) moves along the segment
                  // in the unrotated frame.
                  at.rotate(angle);
                  org.jdom.Element use = createSymbolUse(at, r);
                  if (use != null)
                    result.addContent(use);
                  at.rotate(-angle);
                  at.translate(delx, dely);
                }
              }

              x = x1;
              y = y1;
            }
            break;
          }
          // Closing segments place no symbols and do not move the current point.
          case FlatteningPathIterator.SEG_CLOSE:
            // noop
            break;
          default:
            throw new RuntimeException(
                    "Unexpected PathIterator type: "
                            + type);
        }

        pi.next();
      }
    }
    return (result.getChildren().size() == 0) ? null : result;
  }

  /**
   * at is applied last: t, which is at concatenated with SYMBOL_TRANSFORM, transforms the bounds
   * by the symbol transform first. With neither transform, the renderer's raw bounds are returned.
   */
  private Rectangle2D getSymbolBounds(AffineTransform at, Rendition r) throws Exception
  {
    Rectangle2D bounds = symbolRenderer.computeSymbolBounds(scratchGraphics, r);
    AffineTransform transform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
    if (at == null)
    {
      if (transform != null)
        bounds = MathUtil.transformRect(bounds, transform);
    }
    else
    {
      if (transform == null)
      {
        bounds = MathUtil.transformRect(bounds, at);
      }
      else
      {
        AffineTransform t = (AffineTransform) at.clone();
        t.concatenate(transform);
        bounds = MathUtil.transformRect(bounds, t);
      }
    }
    return bounds;
  }
  // -- Private SVG Specific Methods -----------------------------------------

  private String paintToCss(Object paint) throws Exception
  {
    String css;

    // Colours become CSS colour text; a rendition becomes a pattern reference and a gradient a
    // gradient reference, both as url(#id). Any other paint throws.
    PaintType type = PaintType.getPaintType(paint);
    if (type == PaintType.COLOR)
    {
      css = XMLUtils.createCssColor((Color) paint, false);
    }
    else if (type == PaintType.RENDITION)
    {
      String pref = getPatternRef((Rendition) paint);
      css = "url(#" + pref + ")";
    }
    else if (type == PaintType.GRADIENT)
    {
      Gradient g = (Gradient) paint;
      String id = getGradientRef(g);
      css = "url(#" + id + ")";
    }
    else
      throw new RuntimeException("Unknown paint: " + paint);
    return css;
  }

  /**
   * Builds a detached text element, or group, for the string in r's text and filter-effect style.
   * Callers decide where it goes, such as labelsGroup, defs or a pattern tile.
   */
  public org.jdom.Element drawString(String string, AffineTransform at, Rendition r) throws Exception
  {
    org.jdom.Element text = SvgElements.createText();
    text.addContent(string);
    applyTextProperties(text,r);
    applyTextDecoration(text,r);

    org.jdom.Element result;
    Object filterEffects = lookupRendition(Rendition.FILTER_EFFECTS, r);
    // Without an effect, the glyphs are filled from the symbol foreground, defaulting to black,
    // and are not stroked.
    if ((filterEffects == null) || (filterEffects == Rendition.FilterEffects.NONE)) 
    {
      SvgElements.setStroke(text,"none");
      applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,Rendition.SYMBOL_FOREGROUND_OPACITY,Color.BLACK);
      result = text;
    }
    else if (filterEffects == Rendition.FilterEffects.HALO)
    {
      // A halo stores the text once in a local defs under a random numeric id and draws it twice.
      // First it is stroked with the background colour at zero fill opacity, then filled with the
      // foreground at zero stroke opacity, so the fill lies over the halo.
      org.jdom.Element g = SvgElements.createGroup();

      // create use element for the halo stroke
      org.jdom.Element defs = SvgElements.createDefs();
      String id = Integer.toString((int) (Math.random() * Integer.MAX_VALUE));
      ElementIds.setId(text, id);
      defs.addContent(text);
      g.addContent(defs);
      org.jdom.Element use = SvgElements.createUse(id);
      applyRenditionStyle(use, r, Rendition.SYMBOL_BACKGROUND, Rendition.SYMBOL_BACKGROUND_OPACITY);
      use.setAttribute("fill-opacity","0");
      g.addContent(use);
      
      // create use for fill
      use = SvgElements.createUse(id);
      use.setAttribute("stroke-opacity", "0");
      applyFillAndOpacity(use, r, Rendition.SYMBOL_FOREGROUND,
                Rendition.SYMBOL_FOREGROUND_OPACITY, Color.BLACK);
      g.addContent(use);
      result = g;
    }
    else if (filterEffects == Rendition.FilterEffects.BOX)
    {
      // compute box
      Font font = createFont(r);
      // A null string is measured as empty, so the background rectangle still gets bounds.
      if (string == null)
        string = "";
      Rectangle2D bounds = TextBounds.getStringBounds(font,
              scratchGraphics, string);
      // The rectangle is the string's measured bounds around the baseline origin. It precedes the
      // text so it paints behind it, and no fallback colours apply here.
      org.jdom.Element background = SvgElements.createRect(bounds);
      applyFillAndOpacity(background, r, Rendition.SYMBOL_BACKGROUND,
              Rendition.SYMBOL_BACKGROUND_OPACITY, null);
      applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,
              Rendition.SYMBOL_FOREGROUND_OPACITY, null);

      org.jdom.Element group = SvgElements.createGroup();
      SvgElements.setStroke(group,"none");
      group.addContent(background);
      group.addContent(text);
      result = group;
    }
    else if (filterEffects == Rendition.FilterEffects.OUTLINE)
    {
      // The outline effect draws the foreground colour as a one-unit solid stroke with no fill.
      applyStroke(text, Rendition.SYMBOL_FOREGROUND, r);
      applyStrokeOpacity(text, Rendition.SYMBOL_FOREGROUND_OPACITY, r);
      SvgElements.setStrokeWidth(text,"1");
      SvgElements.setStrokeDashArray(text,"none");
      SvgElements.setFill(text,"none");
      result = text;
    }
    else
    {
      throw new RuntimeException("Unknown filter effect: " + filterEffects);
    }

    // apply transform if necessary
    AffineTransform transform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
    // When both a caller transform and SYMBOL_TRANSFORM exist, the clone concatenates the symbol
    // transform. It therefore acts first in the text's local frame, and at then places the result.
    if (at == null)
    {
      if (transform != null)
        setSvgTransform(result, transform, true);
    }
    else
    {
      if (transform == null)
      {
        setSvgTransform(result, at, true);
      }
      else
      {
        AffineTransform newTransform = (AffineTransform) at.clone();
        newTransform.concatenate(transform);
        setSvgTransform(result, newTransform, true);
      }
    }
    return result;
  }

  /**
   * Appends to the current group rather than labelsGroup. Checked exceptions are wrapped because
   * this signature declares none, and the TextLayout is not used.
   */
  public void drawString(TextLayout tl, String string, Rendition r, AffineTransform at)
  {
    try
    {
      currentGroup.addContent(drawString(string, at, r));
    }
    catch (Throwable t)
    {
      throw new RuntimeException(t);
    }
  }

  /**
   * Null rendition: the fill is written only when it differs from the default, compared with
   * equals. Explicit rendition: a missing fill becomes the fallback colour or, without one, none.
   */
  private void applyFill(org.jdom.Element e, Rendition.Property property,
                                Rendition r, Color fallback) throws Exception
  {
    Object fill = lookupRendition(property, r);
    if (r == null)
    {
      // default rendition
      if ((fill != null) && !fill.equals(getDefaultValue(Rendition.FILL)))
      {
        SvgElements.setFill(e, paintToCss(fill));
      }
    }
    else
    {
      if (fill == null)
      {
        if (fallback == null)
          SvgElements.setFill(e,"none");
        else
          SvgElements.setFill(e, paintToCss(fallback));
      }
      else
        SvgElements.setFill(e, paintToCss(fill));
    }
  }

  /**
   * A null rendition writes only non-default opacities. An explicit rendition with no value gets
   * opacity 0, which hides the fill.
   */
  private void applyFillOpacity(org.jdom.Element e, Rendition.Property property, Rendition r)
  {
    Object fillOpacity = lookupRendition(property, r);
    if (r == null)
    {
      if ((fillOpacity != null)
        && !MathUtil.equivalent((Number) fillOpacity,
                                (Number) getDefaultValue(Rendition.FILL_OPACITY)))
      {
        SvgElements.setFillOpacity(e, Float.toString(((Number) fillOpacity).floatValue()));
      }
    }
    else
    {
      if (fillOpacity == null)
      {
        // user has specified null - set opacity to 0
        SvgElements.setFillOpacity(e, "0");
      }
      else
      {
        SvgElements.setFillOpacity(e, Float.toString(((Number) fillOpacity).floatValue()));
      }
    }
  }

  /**
   * Same rule as the fill opacity: defaults are skipped for a null rendition, and a missing value
   * on an explicit rendition becomes 0.
   */
  private void applyStrokeOpacity(org.jdom.Element e,
                                  Rendition.Property property, Rendition r) throws Exception
  {
    if (r == null)
    {
      Object opacity = lookupRendition(property, r);
      if (opacity != null)
      {
        Number defaultOpacity = (Number) getDefaultValue(Rendition.STROKE_OPACITY);
        if (!MathUtil.equivalent((Number) opacity, defaultOpacity))
          SvgElements.setStrokeOpacity(e, Float.toString(((Number) opacity).floatValue()));
      }
    }
    else
    {
      Object opacity = lookupRendition(property, r);
      if (opacity == null)
      {
        // user has specified null - set opacity to 0
        SvgElements.setStrokeOpacity(e, "0");
      }
      else
      {
        SvgElements.setStrokeOpacity(e, Float.toString(((Number) opacity).floatValue()));
      }
    }
  }

  /**
   * The looked-up property may be a background or foreground colour for text effects, but the
   * default it is compared with is always the plain stroke.
   */
  private void applyStroke(org.jdom.Element e, Rendition.Property property, Rendition r) throws Exception
  {
    if (r == null)
    {
      // default rendition
      Object stroke = lookupRendition(property, r);
      if ((stroke != null) && !stroke.equals(getDefaultValue(Rendition.STROKE)))
        SvgElements.setStroke(e, paintToCss(stroke));
    }
    else
    {
      Object stroke = lookupRendition(property, r);
      if (stroke == null)
        SvgElements.setStroke(e, "none");
      else
        SvgElements.setStroke(e, paintToCss(stroke));
    }
  }
  
  /**
   * Takes effect only for attributes written after the call; elements already built keep their
   * family names.
   */
  public void setUseJavaFontNames(boolean f)
  {
    useJavaFontNames = f;
  }

  /**
   * A missing width on an explicit rendition is written as 0.
   */
  private void applyStrokeWidth(org.jdom.Element e, Rendition r)
  {
    Object width = lookupRendition(Rendition.STROKE_WIDTH, r);
    if (r == null)
    {
      if ((width != null)
          && !MathUtil.equivalent((Number) width, (Number) getDefaultValue(Rendition.STROKE_WIDTH)))
      {
        SvgElements.setStrokeWidth(e, Float.toString(((Number) width).floatValue()));
      }
    }
    else
    {
      if (width == null)
      {
        SvgElements.setStrokeWidth(e,"0");
      }
      else
      {
        SvgElements.setStrokeWidth(e, Float.toString(((Number) width).floatValue()));
      }
    }
  }

  /**
   * DASHARRAY_NONE is a sentinel compared by identity and written as none. Real arrays are
   * compared by content with Arrays.equals, so an equal copy of the default dash writes nothing
   * for a null rendition.
   */
  private void applyStrokeDashArray(org.jdom.Element e, Rendition r)
  {
    Object dash = lookupRendition(Rendition.STROKE_DASHARRAY, r);
    if (r == null)
    {
      // default rendition
      if (dash != null)
      {
        Object defaultDash = getDefaultValue(Rendition.STROKE_DASHARRAY);
        if (dash == Rendition.DASHARRAY_NONE)
        {
          if (defaultDash != Rendition.DASHARRAY_NONE)
            SvgElements.setStrokeDashArray(e,"none");
        }
        else
        {
          if ((defaultDash == Rendition.DASHARRAY_NONE) ||
                  !Arrays.equals((float[]) dash, (float[]) defaultDash))
          {
            SvgElements.setStrokeDashArray(e,(float[]) dash);
          }
        }
      }
    }
    else
    {
      if ((dash == null) || (dash == Rendition.DASHARRAY_NONE))
        SvgElements.setStrokeDashArray(e,"none");
      else
        SvgElements.setStrokeDashArray(e,(float[])dash);
    }
  }

  /**
   * A missing offset on an explicit rendition is written as the text none.
   */
  private void applyStrokeDashOffset(org.jdom.Element e, Rendition r)
  {
    Object offset = lookupRendition(Rendition.STROKE_DASHOFFSET, r);
    if (r == null)
    {
      if (offset != null)
      {
        Object defaultOffset = getDefaultValue(Rendition.STROKE_DASHOFFSET);
        if (!MathUtil.equivalent((Number) offset, (Number) defaultOffset))
        {
          SvgElements.setStrokeDashOffset(e, Float.toString(((Number) offset).floatValue()));
        }
      }
    }
    else
    {
      if (offset == null)
      {
        SvgElements.setStrokeDashOffset(e,"none");
      }
      else
      {
        SvgElements.setStrokeDashOffset(e, Float.toString(((Number) offset).floatValue()));
      }
    }
  }

  /**
   * Caps are compared with the default by identity. For a null rendition, a null cap that differs
   * from the default reaches setLineCap, which ignores null.
   */
  private void applyStrokeLineCap(org.jdom.Element e, Rendition r)
  {
    Object cap = lookupRendition(Rendition.STROKE_LINECAP, r);
    if (r == null)
    {
      if (cap != getDefaultValue(Rendition.STROKE_LINECAP))
        setLineCap(e, (Rendition.LineCap) cap);
    }
    else
    {
      if (cap == null)
        SvgElements.setStrokeLineCap(e,LineCap.NONE);
      else
        setLineCap(e, (Rendition.LineCap) cap);
    }
  }

  /**
   * Maps the rendition cap to its SVG value; null writes nothing, and an unrecognised cap throws.
   */
  private static final void setLineCap(org.jdom.Element e, Rendition.LineCap cap)
  {
    if (cap == Rendition.LineCap.BUTT)
      SvgElements.setStrokeLineCap(e,LineCap.BUTT);
    else if (cap == Rendition.LineCap.ROUND)
      SvgElements.setStrokeLineCap(e,LineCap.ROUND);
    else if (cap == Rendition.LineCap.SQUARE)
      SvgElements.setStrokeLineCap(e,LineCap.SQUARE);
    else if (cap != null)
      throw new RuntimeException("Unknown Rendition." + "LineCap: " + cap);
  }

  /**
   * Same identity comparison and null handling as applyStrokeLineCap.
   */
  private final void applyStrokeLineJoin(org.jdom.Element e, Rendition r)
  {
    Object join = lookupRendition(Rendition.STROKE_LINEJOIN, r);
    if (r == null)
    {
      if (join != getDefaultValue(Rendition.STROKE_LINEJOIN))
        setLineJoin(e, (Rendition.LineJoin) join);
    }
    else
    {
      if (join == null)
        SvgElements.setStrokeLineJoin(e,LineJoin.NONE);
      else
        setLineJoin(e, (Rendition.LineJoin) join);
    }
  }

  /**
   * Null writes nothing; unrecognised joins throw.
   */
  private static final void setLineJoin(org.jdom.Element e, Rendition.LineJoin join)
  {
    if (join == Rendition.LineJoin.BEVEL)
      SvgElements.setStrokeLineJoin(e,LineJoin.BEVEL);
    else if (join == Rendition.LineJoin.MITER)
      SvgElements.setStrokeLineJoin(e,LineJoin.MITER);
    else if (join == Rendition.LineJoin.ROUND)
      SvgElements.setStrokeLineJoin(e,LineJoin.ROUND);
    else if (join != null)
      throw new RuntimeException("Unknown Rendition." + "LineJoin: " + join);
  }

  /**
   * A missing limit on an explicit rendition is written as none.
   */
  private final void applyStrokeMiterLimit(org.jdom.Element e, Rendition r)
  {
    Object miterLimit = lookupRendition(Rendition.STROKE_MITERLIMIT, r);
    if (r == null)
    {
      if ((miterLimit != null)
              && !MathUtil.equivalent((Number) miterLimit,
                                      (Number) getDefaultValue(Rendition.STROKE_MITERLIMIT)))
      {
        SvgElements.setStrokeMiterLimit(e, Float.toString(((Number) miterLimit).floatValue()));
      }
    }
    else
    {
      if (miterLimit == null)
      {
        SvgElements.setStrokeMiterLimit(e,"none");
      }
      else
      {
        SvgElements.setStrokeMiterLimit(e, Float.toString(((Number) miterLimit).floatValue()));
      }
    }
  }

  /**
   * The default is what renditionStack reports with no explicit rendition, so pushing onto
   * renditionStack shifts what later null-rendition helpers treat as the default.
   */
  private Object getDefaultValue(Rendition.Property property)
  {
    return renditionStack.getRenditionValue(property, null);
  }

  /**
   * The value written comes from getFontSizeInPoints(r), while the default test compares the raw
   * looked-up values with equals.
   */
  private void applyFontSize(org.jdom.Element e, Rendition r)
  {
    Object fontSize = lookupRendition(Rendition.FONT_SIZE, r);
    if (r == null)
    {
      if (fontSize != null)
      {
        Object defaultFontSize = getDefaultValue(Rendition.FONT_SIZE);
        if (!fontSize.equals(defaultFontSize))
        {
          SvgElements.setFontSize(e, getFontSizeInPoints(r));
        }
      }
    }
    else
    {
      if (fontSize == null)
      {
        SvgElements.setFontSize(e,0.0);
      }
      else
      {
        SvgElements.setFontSize(e, getFontSizeInPoints(r));
      }
    }
  }

  /**
   * Substitutions happen before the default comparison. A family of sansserif, in any case, maps
   * to the fixed name. Otherwise the flag selects mapFontName, and only when the flag is off is
   * the one named family replaced.
   */
  private void applyFontFamily(org.jdom.Element e, Rendition r)
  {
    String fontFamily = (String) lookupRendition(Rendition.FONT_FAMILY, r);
    if (fontFamily != null)
    {
      if (fontFamily.equalsIgnoreCase("sansserif"))
      {
        fontFamily = "Arial";
      }
      else if (useJavaFontNames)
      {
        fontFamily = mapFontName(fontFamily);
      }
      else if ("mapinfo 3.0 compatible".equalsIgnoreCase(fontFamily))
      {
        fontFamily = "MapInfo Symbols";
      }
    }

    if (r == null)
    {
      if ((fontFamily != null)
          && !fontFamily.equals(getDefaultValue(Rendition.FONT_FAMILY)))
      {
        SvgElements.setFontFamily(e, fontFamily);
      }
    }
    else
    {
      if (fontFamily == null)
      {
        SvgElements.setFontFamily(e,"none");
      }
      else
      {
        SvgElements.setFontFamily(e, fontFamily);
      }
    }
  }

  /**
   * Styles are compared with the default by identity; an explicit rendition with no style gets
   * normal.
   */
  private void applyFontStyle(org.jdom.Element e, Rendition r)
  {
    Object fontStyle = lookupRendition(Rendition.FONT_STYLE, r);
    if (r == null)
    {
      if ((fontStyle != null)
           && (fontStyle != getDefaultValue(Rendition.FONT_STYLE)))
      {
        setSvgFontStyle(e, (Rendition.FontStyle) fontStyle);
      }
    }
    else
    {
      if (fontStyle == null)
      {
        setSvgFontStyle(e, Rendition.FontStyle.NORMAL);
      }
      else
      {
        setSvgFontStyle(e, (Rendition.FontStyle) fontStyle);
      }
    }
  }

  /**
   * The comparison is on mapped levels, so two raw weights that map to the same level write
   * nothing.
   */
  private void applyFontWeight(org.jdom.Element e, Rendition r)
  {
    Number fontWeight = (Number) lookupRendition(Rendition.FONT_WEIGHT, r);
    if (r == null)
    {
      if (fontWeight != null)
      {
        FontWeight newWeight
                = toFontWeight(fontWeight);
        FontWeight defaultWeight
                = toFontWeight((Number) getDefaultValue(Rendition.FONT_WEIGHT));
        if (newWeight != defaultWeight)
          SvgElements.setFontWeight(e, newWeight);
      }
    }
    else
    {
      if (fontWeight == null)
      {
        SvgElements.setFontWeight(e,FontWeight.NORMAL);
      }
      else
      {
        SvgElements.setFontWeight(e, toFontWeight(fontWeight));
      }
    }
  }

  /**
   * Maps a weight onto the nine SVG levels as 1 + (int)(weight * 3), capped at 9.
   */
  private static final FontWeight toFontWeight(Number fontWeight)
  {
    FontWeight result;
    if (fontWeight == null)
    {
      result = FontWeight.NORMAL;
    }
    else
    {
      // convert from float to one of 9 possible enum values
      int newWeight = 1 + (int)(fontWeight.floatValue()*3);
      // Worked values: 0 gives level 1 (W100), 1.0 gives 4 (NORMAL), 2.0 gives 7 (BOLD), and
      // anything from about 2.67 up is capped at 9. -0.5 gives 1 + (int)(-1.5) = 0 and throws.
      switch (Math.min(newWeight,9))
      {
        case 1:
          result = FontWeight.W100;
          break;
        case 2:
          result = FontWeight.W200;
          break;
        case 3:
          result = FontWeight.W300;
          break;
        case 4:
          result = FontWeight.NORMAL;
          break;
        case 5:
          result = FontWeight.W500;
          break;
        case 6:
          result = FontWeight.W600;
          break;
        case 7:
          result = FontWeight.BOLD;
          break;
        case 8:
          result = FontWeight.W800;
          break;
        case 9:
          result = FontWeight.W900;
          break;
        default:
          throw new RuntimeException("Illegal font weight: " + fontWeight);
      }
    }
    return result;
  }

  /**
   * Always writes an attribute, even for a null rendition; the looked-up value must be a non-null
   * Integer.
   */
  private void applyTextDecoration(org.jdom.Element e, Rendition r)
  {
    SvgElements.setTextDecoration(e,toTextDecorations((Integer)lookupRendition(Rendition.TEXT_DECORATIONS, r)));
  }

  /**
   * Only the lowest bit is read: 1 or 3 give underline, while 2 or 0 give inherit.
   */
  private static Set toTextDecorations(Integer d)
  {
    Set result = new HashSet();
    // bit 1 marks underline
    if ((d.intValue() & 1) != 0)
      result.add(TextDecoration.UNDERLINE);
    if (result.isEmpty())
      result.add(TextDecoration.INHERIT);
    return result;
  }

  /**
   * Public so other code can map a rendition font style; null or any style other than normal and
   * italic throws.
   */
  public static void setSvgFontStyle(org.jdom.Element e, Rendition.FontStyle fs)
  {
    if (fs == Rendition.FontStyle.NORMAL)
      SvgElements.setFontStyle(e,FontStyle.NORMAL);
    else if (fs == Rendition.FontStyle.ITALIC)
      SvgElements.setFontStyle(e,FontStyle.ITALIC);
    else
      throw new IllegalArgumentException("Unknown Rendition.FontStyle: " + fs);
  }


  // -- Special Rendering Methods --------------------------------------------

  public void setBackground(Color color, double width, double height)
            throws Exception
  {
    // The rectangle stays at the origin and takes the given size, with stroke and fill both set to
    // the colour.
    SvgElements.setWidth(backgroundRect,width);
    SvgElements.setHeight(backgroundRect,height);
    SvgElements.setStroke(backgroundRect, XMLUtils.createCssColor(color, false));
    SvgElements.setFill(backgroundRect, XMLUtils.createCssColor(color, false));
  }


  /**
   * Runs only when EvalWatermark.isRegistered() is false. It adds an orange message, horizontally
   * centred near the bottom of the bounds, to the content group after the layers and labels
   * groups, so it paints over them.
   */
  public void drawEvalWaterMark(com.zalberio.util.DoubleRect bounds)  throws Exception
  {
    if (!EvalWatermark.isRegistered())
    {
      String evalMessage = EvalWatermark.getEvalMessage();
      Font defaultFont = EvalWatermark.getDefaultFont();
      BufferedImage image = null;
      Graphics2D g2 = null;
      try
      {
        image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        g2 = image.createGraphics();

        FontMetrics fm = g2.getFontMetrics(defaultFont);
        // The ratio of the bounds width to the message width at the default font is passed to
        // EvalWatermark.getFont; e.g. 800 over 200 pixels gives 4.
        double fontSize = bounds.width() / fm.stringWidth(evalMessage);
        Font f = EvalWatermark.getFont(fontSize);
        fm = g2.getFontMetrics(f);
        int x = (int)(bounds.width() / 2.0);
        // x is the horizontal centre, used with a middle text anchor. y sits half an ascent above
        // the bottom edge, using integer halving of the ascent.
        int y = (int)(bounds.height() - fm.getAscent() / 2);
        org.jdom.Element t = SvgElements.createText();
        SvgElements.setX(t,x);
        SvgElements.setY(t,y);
        SvgElements.setFontFamily(t,f.getFamily());
        SvgElements.setFontSize(t,f.getSize());
        SvgElements.setStrokeOpacity(t,"0");
        SvgElements.setFill(t,XMLUtils.createCssColor(Color.ORANGE,false));
        SvgElements.setFillOpacity(t,"1");
        SvgElements.setTextAnchor(t,TextAnchor.MIDDLE);
        t.addContent(evalMessage);
        contentGroup.addContent(t);
      }
      finally
      {
        // Cleanup failures are swallowed so they cannot hide an exception from the body.
        if (g2 != null)
        {
          try
          {
            g2.dispose();
          }
          catch (Exception exc)
          {
            // ignore
          }
          g2 = null;
        }
        if (image != null)
        {
          try
          {
            image.flush();
          }
          catch (Exception exc)
          {
            // ignore
          }
          image = null;
        }
      }
    }
  }


  /**
   * Writes each line of a multi-line label as its own text element in labelsGroup. Each line is
   * positioned by alignment and line metrics, styled by r's filter effect, and placed by at
   * combined with SYMBOL_TRANSFORM.
   */
  public void draw(String labelName, MultiLineText mlText,
                   AffineTransform at, Integer horiz_align, Integer vert_align,
                   Rendition r) throws Exception
  {
    String[] labelStrings = mlText.getTextLines();
    double[] labelWidths = mlText.getWidths();

    double overallWidth = mlText.getWidth();
    double ascent = mlText.getAscent();
    double descent = mlText.getDescent();
    double leading = mlText.getLeading();

    Font fontUsed = mlText.getFont();
    Graphics2D g = null;
    Color foreground = null;
    double justify_x = 0.0;
    double justify_y = 0.0;

    double x,y;

    for (int i = 0; i < labelStrings.length; i++)
    {
      // Worked case: an overall width of 100 and a 60-wide line give x 20 when centred and 40
      // (truncated) when right-aligned; any other alignment starts at 0.
      if (horiz_align == LabelProperties.HORIZ_ALIGN_CENTER)
        x = (overallWidth - labelWidths[i]) / 2.0;
      else if (horiz_align == LabelProperties.HORIZ_ALIGN_RIGHT)
        x = (int) (overallWidth - labelWidths[i]);
      else
        x = 0.0;

      // Baselines accumulate one line height each: with ascent 10, descent 3 and leading 2, lines
      // sit at y 15, 30 and 45. The first line therefore also carries descent and leading.
      y = justify_y + ascent + (descent + leading);
      justify_y = y;

      StringBuffer svg_x = new StringBuffer(Double.toString(x));
                   svg_x.append(' ');

      StringBuffer svg_y = new StringBuffer(Double.toString(y));
                   svg_y.append(' ');

      org.jdom.Element text = SvgElements.createText();
      text.addContent(labelStrings[i]);

      applyTextProperties(text, r);
      applyTextDecoration(text, r);
      applyTextProperties(text, r);
      applyTextDecoration(text, r);

      text.setAttribute("x", svg_x.toString());
      text.setAttribute("y", svg_y.toString());

      Rendition copy = null;

      Object filterEffects = getFilterEffects(r);

      org.jdom.Element elt;

      if ((filterEffects == null) ||
              (filterEffects == Rendition.FilterEffects.NONE))
      {
        SvgElements.setStroke(text, "none");
        applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,Rendition.SYMBOL_FOREGROUND_OPACITY,Color.BLACK);
        elt = text;
      }
      else if (filterEffects == Rendition.FilterEffects.HALO)
      {
        // This halo puts the stroke and fill styling on the wrapping group and lets each use
        // element zero one opacity, instead of styling the uses as drawString does.
        org.jdom.Element g2 = SvgElements.createGroup();

        // halo stroke from the background, fill from the foreground
        applyRenditionStyle(g2, r, Rendition.SYMBOL_BACKGROUND, Rendition.SYMBOL_BACKGROUND_OPACITY);
        applyFillAndOpacity(g2, r, Rendition.SYMBOL_FOREGROUND,
                  Rendition.SYMBOL_FOREGROUND_OPACITY, Color.BLACK);

        org.jdom.Element defs = SvgElements.createDefs();
        String id = Integer.toString((int) (Math.random() * Integer.MAX_VALUE));
        ElementIds.setId(text, id);
        defs.addContent(text);
        g2.addContent(defs);
        org.jdom.Element use = SvgElements.createUse(id);
        use.setAttribute("fill-opacity", "0");
        g2.addContent(use);
        use = SvgElements.createUse(id);
        use.setAttribute("stroke-opacity", "0");
        g2.addContent(use);
        elt = g2;
      }
      else if (filterEffects == Rendition.FilterEffects.OUTLINE)
      {
        applyStroke(text, Rendition.SYMBOL_FOREGROUND, r);
        applyStrokeOpacity(text, Rendition.SYMBOL_FOREGROUND_OPACITY, r);
        SvgElements.setStrokeWidth(text,"1");
        SvgElements.setStrokeDashArray(text,"none");
        SvgElements.setFill(text,"none");
        elt = text;
      }
      else if (filterEffects == Rendition.FilterEffects.BOX)
      {
         //compute box
        Map copyAttributes = createFontAttributes(r);
        // The box is measured with a TextLayout built from r's font attributes. It is then
        // positioned at the line's x, with its top at the baseline minus two thirds of the font
        // size in integer arithmetic, e.g. 30 - 12*2/3 = 22.
        copyAttributes.put(TextAttribute.FONT, FontCache.getFont(copyAttributes));
        Rectangle2D bounds = new TextLayout(labelStrings[i],copyAttributes,getFontRenderContext()).getBounds();
        org.jdom.Element background = SvgElements.createRect(bounds);
        background.setAttribute("x",svg_x.toString());
        background.setAttribute("y",String.valueOf(y - fontUsed.getSize() * 2/3));
        background.setAttribute("width", String.valueOf(bounds.getWidth()));
        applyFillAndOpacity(background, r, Rendition.SYMBOL_BACKGROUND,
              Rendition.SYMBOL_BACKGROUND_OPACITY, null);
        applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,
                Rendition.SYMBOL_FOREGROUND_OPACITY, null);

        org.jdom.Element group = SvgElements.createGroup();
        SvgElements.setStroke(group,"none");
        group.addContent(background);
        group.addContent(text);
        elt = group;
      }
      else
      {
        throw new RuntimeException("Unknown FilterEffect: " + filterEffects);
      }

      // apply transform if necessary
      AffineTransform transform = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM,r);
      // Every line receives the same combined transform, so the lines keep their relative offsets.
      if (at == null)
      {
        if (transform != null)
          setSvgTransform(elt, transform, true);
      }
      else
      {
        if (transform == null)
        {
          setSvgTransform(elt, at, true);
        }
        else
        {
          AffineTransform newTransform = (AffineTransform) at.clone();
          newTransform.concatenate(transform);
          setSvgTransform(elt, newTransform, true);
        }
      }

      // Each line of a named label gets its own id from the shared counter.
      if (labelName != null)
        nameLabel(elt,labelName);

      labelsGroup.addContent(elt);
    }
  }

  /**
   * Measured on the shared scratch graphics, not on the output document.
   */
  public FontMetrics getFontMetrics(Font font) {
    return scratchGraphics.getFontMetrics(font);
  }

  public FontRenderContext getFontRenderContext()
  {
    return fontRenderContext;
  }

  // draw label along segment
  public void draw(PathLayout layout, String labelName, Rendition r) throws Exception
  {
    // get text decoration
    Integer d = (Integer) lookupRendition(Rendition.TEXT_DECORATIONS, r);
    // Lays out a label along a path as one text element, with per-glyph x, y and rotate lists
    // taken from the layout's per-character transforms. Only bit 1 of the decorations matters; it
    // is read here to size the box background.
    boolean hasUnderline = (d == null) ? false : ((d.intValue() & 1) != 0);

    Point2D p = new Point2D.Double();
    StringBuffer xBuffer = new StringBuffer();
    StringBuffer yBuffer = new StringBuffer();
    StringBuffer angleBuffer = new StringBuffer();
    StringBuffer charBuffer = new StringBuffer();


    // Only characters from the first to the last index on the path are written; angles and
    // transforms are indexed by the same absolute position.
    int f = layout.getFirstCharIndexOnPath();
    int l = layout.getLastCharIndexOnPath();

    java.util.List tforms = layout.getRotationTransforms();
    List rotAngles = layout.getRotationAngles();
    for (int j = f; j <= l; j++)
    {
      char c = layout.getChar(j);
      Double angle = (Double) rotAngles.get(j);
      AffineTransform curTform = (AffineTransform)tforms.get(j);
      curTform.transform(originPoint, p);
      charBuffer.append(c);

      // Glyph positions are truncated to integers.
      xBuffer.append(Integer.toString((int) p.getX()));
      xBuffer.append(' ');
      yBuffer.append(Integer.toString((int) p.getY()));
      yBuffer.append(' ');

      // Svg needs the angle in degrees, written to tenths
      int temp = (int) (MathUtil.radiansToDegrees(angle) * 10.0);
      // Written by hand with the sign kept separately, because integer division loses it for small
      // angles. For example, -12.37 degrees gives temp -123 and "-12.3", while -0.5 gives temp -5,
      // whose quotient is 0, yielding "-0.5".
      angleBuffer.append((temp < 0) ? "-" : "").append(Integer.toString(Math.abs(temp / 10))).append(".").append(Integer.toString(Math.abs(temp % 10)));
      angleBuffer.append(' ');
      
    }

    org.jdom.Element text = SvgElements.createText();
    applyTextProperties(text, r);
    applyTextDecoration(text,r);
    // The space-separated lists give SVG one position and one rotation per character.
    text.setAttribute("x", xBuffer.toString());
    text.setAttribute("y", yBuffer.toString());
    text.setAttribute("rotate",angleBuffer.toString());
    text.addContent(charBuffer.toString());

    org.jdom.Element result;
    Object filterEffects = getFilterEffects(r);
    if ((filterEffects == null) ||
           (filterEffects == Rendition.FilterEffects.NONE))
    {
      SvgElements.setStroke(text, "none");
      applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,
                Rendition.SYMBOL_FOREGROUND_OPACITY, Color.BLACK);
      result = text;
    }
    else if (filterEffects == Rendition.FilterEffects.HALO)
    {
      org.jdom.Element g = SvgElements.createGroup();

      // halo stroke from the background, fill from the foreground
      applyRenditionStyle(g, r, Rendition.SYMBOL_BACKGROUND, Rendition.SYMBOL_BACKGROUND_OPACITY);
      applyFillAndOpacity(g, r, Rendition.SYMBOL_FOREGROUND,
                Rendition.SYMBOL_FOREGROUND_OPACITY, Color.BLACK);
      org.jdom.Element defs = SvgElements.createDefs();
      String id = Integer.toString((int) (Math.random() * Integer.MAX_VALUE));
      ElementIds.setId(text, id);
      defs.addContent(text);
      g.addContent(defs);

      // create the use for the halo stroke
      org.jdom.Element use = SvgElements.createUse(id);
      use.setAttribute("fill-opacity", "0");
      g.addContent(use);

      // create the use for fill
      use = SvgElements. createUse(id);
      use.setAttribute("stroke-opacity", "0");
      g.addContent(use);
      result = g;
    }
    else if (filterEffects == Rendition.FilterEffects.OUTLINE)
    {
      applyStroke(text, Rendition.SYMBOL_FOREGROUND, r);
      applyStrokeOpacity(text, Rendition.SYMBOL_FOREGROUND_OPACITY, r);
      SvgElements.setStrokeWidth(text,"1");
      SvgElements.setStrokeDashArray(text,"none");
      SvgElements.setFill(text,"none");
      result = text;
    }
    else if (filterEffects == Rendition.FilterEffects.BOX)
    {
      SvgElements.setStroke(text,"none");
      applyFillAndOpacity(text, r, Rendition.SYMBOL_FOREGROUND,
                Rendition.SYMBOL_FOREGROUND_OPACITY, Color.BLACK);
      // The box follows the layout's bounding shape, which is taller when underlined. Its outline
      // styling is stripped and replaced by an unstroked background fill, and it is added before
      // the text so it paints behind.
      Shape shape = layout.getBoundingBoxShape(hasUnderline);
      org.jdom.Element group = SvgElements.createGroup();

      // create the shape
      org.jdom.Element shapeElt = createOutlineShapeElement(shape,r);
		group.addContent(shapeElt);
		shapeElt.removeAttribute("stroke");
		shapeElt.removeAttribute("fill");
		SvgElements.setStroke(shapeElt,"none");
		applyFill(shapeElt,Rendition.SYMBOL_BACKGROUND,r,null);
		applyFillOpacity(shapeElt,Rendition.SYMBOL_BACKGROUND_OPACITY,r);

      group.addContent(text);
      result = group;
    }
    else
    {
      throw new RuntimeException("Unknown FilterEffect: " + filterEffects);
    }

    // apply the symbol transform
    AffineTransform at = (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
    if (at != null)
      setSvgTransform(result, at, true);

    if (labelName != null)
      nameLabel(result,labelName);
    labelsGroup.addContent(result);
  }

  // -- Geometry Creation Methods --------------------------------------------

  private org.jdom.Element createPathElement(Shape shape)
  {
    // Builds the d attribute from the flattened shape with integer-truncated coordinates and drops
    // points that repeat the previous one. Runs of horizontal or vertical segments collapse into
    // one H or V command, written only when the direction changes, a subpath starts or closes, or
    // the path ends. The element is returned unstyled.
    StringBuffer buffer = new StringBuffer(1024);
    double[] coords = new double[6];
    // Starting at Integer.MIN_VALUE makes the first move differ from the previous point.
    int x0 = Integer.MIN_VALUE;
    int y0 = Integer.MIN_VALUE;
    boolean needV = false;
    boolean needH = false;
    // needM means the next diagonal point needs an explicit L: after H, V or Z, bare coordinate
    // pairs would not be read as line-to.
    boolean needM = true;

    PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(identityTransform),1.0);
    while (!pi.isDone())
    {
      int type = pi.currentSegment(coords);
      switch (type)
      {
        case FlatteningPathIterator.SEG_MOVETO:
          int x = (int)coords[0];
          int y = (int)coords[1];
          if ((x != x0) || (y != y0))
          {
            // A pending run is written out before a new move, so it ends at the last point of the
            // old subpath.
            if (needH)
            {
              buffer.append('H');
              buffer.append(Integer.toString(x0));
              needH = false;
            }
            else if (needV)
            {
              buffer.append('V');
              buffer.append(Integer.toString(y0));
              needV = false;
            }
            buffer.append('M');
            buffer.append(Integer.toString(x));
            buffer.append(' ');
            buffer.append(Integer.toString(y));
            needM = false;
            x0 = x;
            y0 = y;
          }
          break;
        case FlatteningPathIterator.SEG_LINETO:
          x = (int)coords[0];
          y = (int)coords[1];
          if ((x != x0) || (y != y0))
          {
            if (needH)
            {
              // The run is flushed only when this segment leaves the horizontal line; a further
              // horizontal step just extends it.
              if (y != y0)
              {
                buffer.append('H');
                buffer.append(Integer.toString(x0));
                needH = false;
                needM = true;
              }
            }
            else if (needV)
            {
              if (x != x0)
              {
                buffer.append('V');
                buffer.append(Integer.toString(y0));
                needV = false;
                needM = true;
              }
            }
            // Worked case: the rectangle (0,0), (10,0), (10,5), (0,5), close yields M0 0H10V5H0Z.
            if (x0 == x && y0 != y)
            {
              needV = true;
            }
            else if (x0 != x && y0 == y)
            {
              needH = true;
            }
            // Axis-aligned steps only set needH or needV and write nothing yet; diagonal steps
            // write both coordinates.
            if (!needH && !needV)
            {
              if (needM)
              {
                buffer.append('L');
                needM = false;
              }
              else
              {
                buffer.append(' ');
              }
              
              if (x != x0 && y != y0)
              {
                // diagonal segment: output both coordinates
                buffer.append(Integer.toString(x));
                buffer.append(' ');
                buffer.append(Integer.toString(y));
              }
            }
            x0 = x;
            y0 = y;
          }
          break;
       case FlatteningPathIterator.SEG_CLOSE: // z
          if (needH)
          {
            buffer.append('H');
            buffer.append(Integer.toString(x0));
            needH = false;
          }
          else if (needV)
          {
            buffer.append('V');
            buffer.append(Integer.toString(y0));
            needV = false;
          }
          // After Z, the next diagonal point restarts with an explicit L.
          needM = true;
          buffer.append('Z');
          break;
        default:
          throw new RuntimeException("Unknown type: " + type);
      }
      pi.next();
    }
    // A run still pending at the end is written here, so the last horizontal or vertical stretch
    // is not lost.
    if (needH)
    {
      // output over trailing horizontal value
      buffer.append('H');
      buffer.append(Integer.toString(x0));
    }
    else if (needV)
    {
      // output over trailing vertical value
      buffer.append('V');
      buffer.append(Integer.toString(y0));
    }
    
    org.jdom.Element path = SvgElements.createPath();
    SvgElements.setD(path, buffer.toString());
    return path;
  }

  /**
   * Returns null when fewer than two distinct points remain, rather than an empty polygon.
   */
  public static org.jdom.Element createSvgPolygon(int[] x, int[] y, int numCoords)
  {
    String pointsStr = buildPolygonPoints(x, y, numCoords);
    if (pointsStr == null)
      return null;
    org.jdom.Element result = SvgElements.createPolygon();
    SvgElements.setPoints(result,pointsStr);
    return result;
  }

  /**
   * Only the first numCoords entries are read, and a point equal to the previous one is skipped: x
   * {0, 0, 5} with y {0, 0, 5} gives "0 0 5 5 " with count 2.
   */
  private static final String buildPolygonPoints(int[] x0, int[] y0,
                                                 int numCoords)
  {
    int count;
    StringBuffer buffer;
    int x, y, last_x;
    int last_y;

    count = 0;
    last_x = Integer.MIN_VALUE;
    last_y = Integer.MIN_VALUE;
    buffer = new StringBuffer(1024);

    for (int i = 0; i < numCoords; i++)
    {
      x = x0[i];
      y = y0[i];
      if ((x != last_x) || (y != last_y))
      {
        buffer.append(Integer.toString(x0[i]));
        buffer.append(' ');
        buffer.append(Integer.toString(y0[i]));
        buffer.append(' ');
        last_x = x;
        last_y = y;
        count++;
      }
    }

    if (count < 2)
      return null;
    else
      return buffer.toString();
  }

  /**
   * The image is embedded as a base64 PNG data URI sized to its pixels. Position is left to
   * callers, as draw(MIRaster) sets x and y.
   */
  public static org.jdom.Element createSvgImage(BufferedImage bi) throws IOException
  {
    // fill the byte array with the png data
    ByteArrayOutputStream byte_array = new ByteArrayOutputStream(2048);

    ImageUtil.toStreamAsMime(byte_array,bi,"image/png");

    // close the output stream
    byte_array.close();

    String data = "data:image/png;base64," + Base64.encode(byte_array.toByteArray());

    org.jdom.Element image = SvgElements.createImage();
    SvgElements.setWidth(image,bi.getWidth());
    SvgElements.setHeight(image,bi.getHeight());
    XLinkAttributes.setHref(image,data);
    return image;
  }
  //----------------------------------------------
  // Svg Utilities
  //----------------------------------------------

  public static void setSvgTransform(org.jdom.Element e, AffineTransform t, boolean f)
  {
    StringBuffer transform;
    // Pure translations are written as translate(), truncated toward zero when the flag is true;
    // e.g. 3.7 and -3.7 become 3 and -3. Every other transform, including the identity, whose type
    // is not TYPE_TRANSLATION, is written as matrix() in getMatrix order, which matches SVG's a b
    // c d e f.
    if (t.getType() != AffineTransform.TYPE_TRANSLATION)
    {
      double[] matrix = new double[6];
      t.getMatrix(matrix);
      transform = new StringBuffer("matrix(");
      for (int i = 0; i < matrix.length; i++)
      {
        transform.append(Double.toString(matrix[i])).append(' ');
      }
      transform.append(')');
    }
    else //this just reduces file bulk somewhat
    {
      transform = new StringBuffer("translate(");
      if (f)
      {
        transform.append(Integer.toString((int) t.getTranslateX()));
        transform.append(' ');
        transform.append(Integer.toString((int) t.getTranslateY()));
      }
      else
      {
        transform.append(Double.toString(t.getTranslateX()));
        transform.append(' ');
        transform.append(Double.toString(t.getTranslateY()));
      }
      transform.append(')');
    }
    SvgElements.setTransform(e,transform.toString());

  }
  
  // -- gradient support -----------------------------
  private String getGradientRef(Gradient gradient)
  {
    String id;
    // Dispatches on the gradient type; any type other than linear or radial throws.
    Gradient.Type type = gradient.getType();
    if (type == Gradient.Type.LINEAR)
      id = getLinearGradientRef((LinearGradient)gradient);
    else if (type == Gradient.Type.RADIAL)
      id = getRadialGradientRef((RadialGradient)gradient);
    else
      throw new RuntimeException("Unknown gradient: " + gradient);
    return id;
  }
    
  /**
   * Cached by the gradient's equals and hashCode; the first request writes the element to defs
   * with the id radialGradient_n.
   */
  private String getRadialGradientRef(RadialGradient gradient)
  {
    String id = (String)radialGradientIds.get(gradient);
    if (id == null)
    {
      id = "radialGradient_" + ++radialGradientCount;
      org.jdom.Element gradElt = SvgElements.createRadialGradient(gradient);
      ElementIds.setId(gradElt,id);
      radialGradientIds.put(gradient,id);
      defsGroup.addContent(gradElt);
    }
    return id;
  }
    
  /**
   * Cached by the gradient's equals and hashCode; the first request writes the element to defs
   * with the id linearGradient_n.
   */
  private String getLinearGradientRef(LinearGradient gradient)
  {
    String id = (String)linearGradientIds.get(gradient);
    if (id == null)
    {
      id = "linearGradient_" + ++linearGradientCount;
      org.jdom.Element gradElt = SvgElements.createLinearGradient(gradient);
      ElementIds.setId(gradElt,id);
      linearGradientIds.put(gradient,id);
      defsGroup.addContent(gradElt);
    }
    return id;
  }
  
  /**
   * Each map entry becomes an attribute on the root element, with the key as the attribute name
   * and the value as its handler text; a null map does nothing.
   */
  public void setEvents(Map events)
  {
    if (events != null)
    {
      for (Iterator itr = events.entrySet().iterator();itr.hasNext();)
      {
        Map.Entry entry = (Map.Entry)itr.next();
        String evName = (String)entry.getKey();
        String handler = (String)entry.getValue();
        SvgElements.setAttribute(svgRoot,evName,handler);
      }
    }
  }
  
}
