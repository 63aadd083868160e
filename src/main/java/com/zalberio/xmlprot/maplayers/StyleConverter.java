/*
 * Converts map style objects to and from XML. Reading picks the style kind from the root element's
 * name and builds a Rendition, NamedRendition or TABRendition. Writing turns a Rendition into a
 * Style, NamedStyle, VersionedStyle or TABStyle element, or into a UTF-8 string. Inside a
 * rendition element, plain properties are attributes of one style child, while patterns, symbols,
 * markers, parallel lines and gradients become sibling elements with generated ids, referenced as
 * url(#id). Writing passes one NumberCounter through all recursion so ids stay distinct. Reading
 * caches the siblings by id and replaces each with its parsed object on first use.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.graphics.AbstractGradient;
import com.zalberio.graphics.ColorStop;
import com.zalberio.graphics.Gradient;
import com.zalberio.graphics.LinearGradient;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.RadialGradient;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.SpreadMethod;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.BrushStyle;
import com.zalberio.tab.styles.FontPenStyle;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.PenStyle;
import com.zalberio.tab.styles.SymbolStyle;
import com.zalberio.tab.styles.TABStyle;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.Verify;
import com.zalberio.xmlprot.MIMEToJava;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no instance state. Per-call state lives in the cache map used while reading and in the
 * NumberCounter used while writing.
 */
public class StyleConverter
{
  /**
   * Default gradient end points, fetched once. writeLinearGradient compares against them so x1,
   * y1, x2 and y2 are written only when they differ, and lookupGradient falls back to the same
   * defaults when an attribute is absent.
   */
  private static final DoublePoint DEFAULT_START_POINT =
    LinearGradient.getDefaultStartPoint();
  private static final DoublePoint DEFAULT_END_POINT =
    LinearGradient.getDefaultEndPoint();

  /**
   * Accepted values of the Version attribute on a VersionedStyle element, compared as exact
   * strings.
   */
  private static final String VERSION_4_5 = "MI_XML_Protocol_MapStyle_4_5";
  private static final String VERSION_4_7 = "MI_XML_Protocol_MapStyle_4_7";
  private static final String VERSION_4_7_1 = "MI_XML_Protocol_MapStyle_4_7_1";
  /**
   * The version written on every VersionedStyle element this class creates.
   */
  private static final String CURRENT_VERSION = VERSION_4_7_1;
  /**
   * Filled in the static block with the three accepted version names. readVersionedStyle rejects
   * any other value, including a missing attribute, because contains(null) is false for this set.
   */
  private static final HashSet SUPPORTED_VERSIONS = new HashSet(7);

  private static final String JOIN_BEVEL = "bevel";
  private static final String JOIN_MITER = "miter";
  /**
   * Shared by line joins and line caps, since both attributes use the same word for their round
   * value.
   */
  private static final String ROUND = "round";
  private static final String CAP_BUTT = "butt";
  private static final String CAP_SQUARE = "square";
  private static final String FILTER_BOX = "box";
  private static final String FILTER_HALO = "halo";
  private static final String FILTER_OUTLINE = "outline";
  private static final String MODE_FONT = "font";
  private static final String MODE_IMAGE = "image";
  private static final String MODE_SHAPE = "shape";
  private static final String ELEMENT_PATH = "path";
  private static final String STYLE_ITALIC = "italic";
  private static final String DECORATION_UNDERLINE = "underline";
  private static final String MODE_OVERLAY_IMAGE = "overlay-image";
  private static final String ELEMENT_USE = "use";
  private static final String ATTR_HREF = "href";
  private static final String ATTR_ID = "id";
  private static final String LINEAR_GRADIENT_TAG = "linearGradient";
  private static final String RADIAL_GRADIENT_TAG = "radialGradient";
  private static final String SPREAD_REFLECT = "reflect";
  private static final String SPREAD_REPEAT = "repeat";
  private static final String ATTR_SPREAD_METHOD = "spreadMethod";

  static
  {
    SUPPORTED_VERSIONS.add(VERSION_4_5);
    SUPPORTED_VERSIONS.add(VERSION_4_7);
    SUPPORTED_VERSIONS.add(VERSION_4_7_1);
  }

  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private StyleConverter(){}

  /**
   * Creates a <code>Rendition</code> from an xml string in the specified charset.
   * @param s Stream containing the XML; must not be null.
   * @return Resulting Rendition; never null.
   * @param charsetName
   */
  public static final Rendition createRendition(InputStream s, String charsetName)
  {
    // Any checked failure, such as an unsupported charset name or a parse error from the Reader
    // overload, is rethrown as an unchecked RuntimeException wrapping the cause.
    try
    {
      return createRendition(new InputStreamReader(s,charsetName));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  /**
   * Constructs a <code>Rendition</code> from an xml string.
   * @param xml Rendition XML; must not be null.
   * @return Resulting Rendition; never null.
   */
  public static final Rendition createRendition(String xml)
  {
    // Wraps the string in a reader so all text input goes through the same parsing path.
    return createRendition(new StringReader(xml));
  }

  /**
   * Constructs a <code>Rendition</code> a <code>Reader</code> that contains
   * the XML.
   * @param r Reader containing the XML; must not be null.
   * @return Resulting Rendition; never null.
   */
  public static final Rendition createRendition(Reader r)
  {
    try
    {
      // Non-validating parser: the document is checked for well-formedness only, not against a
      // DTD.
      SAXBuilder builder = new SAXBuilder(false);
      // External entities are never resolved.
      builder.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          // Answering every request with an empty reader makes each external entity or DTD
          // reference expand to nothing, so its content is never loaded.
          return new InputSource(new StringReader(""));
        }
      });
      Document doc = builder.build(r);
      Element rootElement = doc.getRootElement();
      // The root element's name decides which kind of style is built; see the Element overload.
      return createRendition(rootElement);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * The XML <code>Element</code> can be a <code>NamedRendition</code>,
   * <code>TABRendition</code>, or a <code>Rendition</code>.
   * @param styleElement Represents a style, rendition, or named rendition; must not be null.
   * @return Resulting Rendition; never null.
   */
  public static final Rendition createRendition(Element styleElement)
  {
    // Null is rejected up front because getStyleType would otherwise fail on getName.
    if (styleElement == null) throw new IllegalArgumentException("styleElement cannot be null.");

    // Dispatches on the element name. rendition and Style build a plain Rendition, NamedStyle
    // builds a NamedRendition, VersionedStyle unwraps to its inner style, and TABStyle builds a
    // TABRendition. UNKNOWN falls through to the final RuntimeException.
    StyleType styleType = getStyleType(styleElement);
    if (styleType == StyleType.RENDITION)
      return readRendition(styleElement);
    if (styleType == StyleType.STYLE)
      return readStyle(styleElement);
    if (styleType == StyleType.NAMED_STYLE)
    {
      try
      {
        return readNamedStyle(styleElement);
      }
      catch (NamingException e)
      {
        // readNamedStyle declares NamingException; wrapping it means callers only ever see
        // unchecked exceptions.
        throw new RuntimeException(e);
      }
    }
    if (styleType == StyleType.VERSIONED_STYLE)
      return readVersionedStyle(styleElement);
    if (styleType == StyleType.TAB_STYLE)
      return readTabStyle(styleElement);
    else
      throw new RuntimeException("Unknown style element: "+styleElement.getName());

  }

  /**
   *
   * @param rend
   * @return The new rendition.
   */
  private static final Rendition readRendition(Element rend)
  {
    // A fresh RenditionImpl receives the properties. The cache exists only for this one rendition
    // element, so ids need to be unique only within it.
    Rendition rendition = new RenditionImpl();
    // Starts out mapping each id to its Element. lookupRendition, lookupMarkers and
    // lookupParallelLines later replace entries with their parsed objects, so a definition
    // referenced twice is parsed once and both references share the result.
    final Map cache = new HashMap();
    Element styleElem = null;
    // One pass splits the children. The child named style carries the attributes; every other
    // child is a referenced definition, keyed by its id attribute without a leading '#'. If
    // several style children exist, the last one wins.
    for (Iterator i = rend.getChildren().iterator(); i.hasNext(); )
    {
      Element child = (Element)i.next();
      if (child.getName().equals("style"))
      {
        styleElem = child;
      }
      else
      {
        // Each non-style child must carry an id attribute, because getValue is called directly on
        // the result of getAttribute.
        cache.put(child.getAttribute(ATTR_ID).getValue(), child);
      }
    }

    try
    {
      // The cache is complete before any attribute is read, so a reference may point to a sibling
      // that appears earlier or later in the document.
      readRenditionProperties(styleElem, rendition, cache);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    return rendition;
  }

  private static final Rendition readStyle(Element styleElem)
  {
    // Only the first child named rendition is read.
    Element renditionElem = styleElem.getChild("rendition");
    return readRendition(renditionElem);
  }

  private static final Rendition readVersionedStyle(Element versionedStyle)
  {
    String version = versionedStyle.getAttributeValue("Version");
    if (SUPPORTED_VERSIONS.contains(version) == false)
      throw new RuntimeException("Unknown version: "+version);

    // The version is only checked for membership, so every accepted version is parsed the same
    // way, through the first Style, NamedStyle or TABStyle child.
    return createRenditionFromParent(versionedStyle);
  }

  /**
   * @param namedStyle
   * @return A NamedRendition wrapping the resource.
   * @throws NamingException
   */
  private static final NamedRendition readNamedStyle(Element namedStyle) throws NamingException
  {
    // Expects a ResourceID child whose ProviderURL, ResourcePath and ResourceName child texts
    // identify the resource; getChildText returns null for any of them that is missing.
    Element namedResourceElem = namedStyle.getChild("ResourceID");
    String url = namedResourceElem.getChildText("ProviderURL");
    String path = namedResourceElem.getChildText("ResourcePath");
    String name = namedResourceElem.getChildText("ResourceName");

    // ResourcePath is optional. When it is absent, the two-argument constructor is used instead of
    // passing a null path.
    NamedRendition rendition = path != null ?
      new NamedRendition(url, path, name) :
      new NamedRendition(url, name);

    return rendition;
  }

  /**
   * Identifies the type of style wrapping the given style <code>Element</code>;
   * never returns null.
   *
   * @param styleElement Represents a style, rendition, or named rendition; must not be null.
   * @return <code>StyleType</code> that identifies the type of style.
   */
  public static final StyleType getStyleType(Element styleElement)
  {
    // Matching is exact and case-sensitive: rendition is lowercase, while the other four names are
    // capitalised. Any other name maps to UNKNOWN rather than null.
    String e = styleElement.getName();
    if (e.equals("rendition"))
      return StyleType.RENDITION;
    if (e.equals("Style"))
      return StyleType.STYLE;
    if (e.equals("NamedStyle"))
      return StyleType.NAMED_STYLE;
    if (e.equals("VersionedStyle"))
      return StyleType.VERSIONED_STYLE;
    if (e.equals("TABStyle"))
      return StyleType.TAB_STYLE;
    else
      return StyleType.UNKNOWN;
  }

  /**
   * Id sequences for the generated definition elements of one rendition element. Each starts at 1
   * and is increased right after use, giving ids such as pat1, pat2, sym1, mark1 and parallel1.
   * Patterns and gradients both draw from the pattern number, so they never share an id.
   */
  private static class NumberCounter
  {
    public int m_patternNumber = 1;
    public int m_markerNumber = 1;
    public int m_symbolNumber = 1;
    public int m_parallelNumber = 1;
  }
  /**
   * Writes the properties of a rendition as attributes and child elements of elem;
   * referenced patterns, symbols, markers, parallel lines and gradients are added to root.
   */
  private static final void writeRenditionProperties(Rendition rend, Element elem,
    Element root, NumberCounter counter)
  {
    // Reused for each property lookup. Every block below writes its attribute only when the
    // rendition holds a non-null value, so unset properties are simply absent from the XML.
    Object value;
    // FILL -- Color, Rendition or Gradient
    if ((value = rend.getValue(Rendition.FILL)) != null)
      elem.setAttribute("fill", writePaint(value, root, counter, Rendition.FILL));

    // FILL_OPACITY, Float
    if ((value = rend.getValue(Rendition.FILL_OPACITY)) != null)
      elem.setAttribute("fill-opacity", String.valueOf(value));

    // STROKE -- Color or Rendition
    if ((value = rend.getValue(Rendition.STROKE)) != null)
      elem.setAttribute("stroke", writePaint(value, root, counter, Rendition.STROKE));

    // STROKE_OPACITY -- Float
    if ((value = rend.getValue(Rendition.STROKE_OPACITY)) != null)
      elem.setAttribute("stroke-opacity", String.valueOf(value));

    // STROKE_WIDTH -- Float
    if ((value = rend.getValue(Rendition.STROKE_WIDTH)) != null)
      elem.setAttribute("stroke-width", String.valueOf(value));

    // STROKE_LINEJOIN, LineJoin
    if ((value = rend.getValue(Rendition.STROKE_LINEJOIN)) != null)
    {
      // Values are matched by identity against the known constants. An unrecognised value aborts
      // the whole write with a RuntimeException instead of producing an attribute the reader would
      // reject.
      String s = null;
      if (value == Rendition.LineJoin.BEVEL)
        s = JOIN_BEVEL;
      else
      if (value == Rendition.LineJoin.MITER)
        s = JOIN_MITER;
      else
      if (value == Rendition.LineJoin.ROUND)
        s = ROUND;
      else
        throw new RuntimeException("Illegal Rendition.STROKE_LINEJOIN property value: "+value);
      elem.setAttribute("stroke-linejoin", s);
    }

    // STROKE_LINECAP, LineCap
    if ((value = rend.getValue(Rendition.STROKE_LINECAP)) != null)
    {
      String s = null;
      if (value == Rendition.LineCap.BUTT)
        s = CAP_BUTT;
      else
      if (value == Rendition.LineCap.SQUARE)
        s = CAP_SQUARE;
      else
      if (value == Rendition.LineCap.ROUND)
        s = ROUND;
      else
        throw new RuntimeException("Illegal Rendition.STROKE_LINECAP property value: "+value);
      elem.setAttribute("stroke-linecap", s);
    }

    // STROKE_MITERLIMIT -- Float
    if ((value = rend.getValue(Rendition.STROKE_MITERLIMIT)) != null)
      elem.setAttribute("stroke-miterlimit", String.valueOf(value));

    // STROKE_DASHOFFSET -- Float
    if ((value = rend.getValue(Rendition.STROKE_DASHOFFSET)) != null)
      elem.setAttribute("stroke-dashoffset", String.valueOf(value));

    // STROKE_DASHARRAY -- float[]
    if ((value = rend.getValue(Rendition.STROKE_DASHARRAY)) != null)
    {
      // DASHARRAY_NONE is a sentinel matched by identity and written as none. Any other array is
      // written value by value.
      if (value != Rendition.DASHARRAY_NONE)
      {
        // Each value is followed by a space, so {4.0, 2.0} becomes "4.0 2.0 ". The trailing space
        // is ignored by the reader's space tokenizer.
        StringBuffer buf = new StringBuffer();
        float array[] = (float[])value;
        for (int i = 0; i < array.length; i++)
        {
          buf.append(array[i]);
          buf.append(' ');
        }
        elem.setAttribute("stroke-dasharray", buf.toString());
      }
      else
        elem.setAttribute("stroke-dasharray", "none");
    }

    // STROKE_MARKERARRAY -- Marker[]
    if ((value = rend.getValue(Rendition.STROKE_MARKERARRAY)) != null)
    {
      if (value == Rendition.MARKERARRAY_NONE)
        elem.setAttribute("marker-continuous", "none");
      else
      {
        // The markers become a separate marker element under root. This attribute only refers to
        // it through the returned #markN id.
        String href = addMarkers((Rendition.Marker[])value, root, counter);
        elem.setAttribute("marker-continuous", "url(" + href + ")");
      }
    }

    // STROKE_PARALLELARRAY -- ParallelLine[]
    if ((value = rend.getValue(Rendition.STROKE_PARALLELARRAY)) != null)
    {
      if (value == Rendition.PARALLELARRAY_NONE)
        elem.setAttribute("parallel-line", "none");
      else
      {
        // Uses the same scheme as markers: a parallel element under root, referenced by its
        // #parallelN id, with each line's offset stored on its use element.
        String href = addParallelLines((Rendition.ParallelLine[])value, root, counter);
        elem.setAttribute("parallel-line", "url(" + href + ")");
      }
    }

    // FONT_FAMILY -- String
    final Object fontFamObj = rend.getValue(Rendition.FONT_FAMILY);
    // Kept in a local because the SYMBOL_STRING block further down needs the font family to decide
    // how to write the placeholder character.
    if (fontFamObj != null)
    {
      elem.setAttribute("font-family", (String) fontFamObj);
    }

    // FONT_WEIGHT -- Float
    if ((value = rend.getValue(Rendition.FONT_WEIGHT)) != null)
      elem.setAttribute("font-weight", String.valueOf(value));

    // FONT_SIZE -- Distance
    Distance d = rend.getDistance(Rendition.FONT_SIZE);
    // Read through getDistance rather than getValue. formatDistance writes the number and appends
    // the unit abbreviation unless the unit is points.
    if (d != null)
      elem.setAttribute("font-size", formatDistance(d));

    // FONT_STYLE, FontStyle
    if ((value = rend.getValue(Rendition.FONT_STYLE)) != null)
    {
      // Any value other than ITALIC, including NORMAL, is written as normal.
      String s = value == Rendition.FontStyle.ITALIC ?
          STYLE_ITALIC : "normal";
      elem.setAttribute("font-style", s);
    }

    // TEXT_DECORATIONS -- Integer
    if ((value = rend.getValue(Rendition.TEXT_DECORATIONS)) != null)
    {
      // We currently only recognize one decoration -- underline.
      String s = ((Number)value).intValue() == 1 ?
        DECORATION_UNDERLINE : "none";
      // Example: a value of 1 writes underline, while 0 or any other number writes none. The
      // reader maps underline back to 1 and everything else to 0.
      elem.setAttribute("text-decoration", s);
    }

    // FILTER_EFFECTS -- FilterEffects
    if ((value = rend.getValue(Rendition.FILTER_EFFECTS)) != null)
    {
      String s = null;
      if (value == Rendition.FilterEffects.NONE)
        s  = "none";
      else
      if (value == Rendition.FilterEffects.BOX)
        s  = FILTER_BOX;
      else
      if (value == Rendition.FilterEffects.HALO)
        s  = FILTER_HALO;
      else
      if (value == Rendition.FilterEffects.OUTLINE)
        s = FILTER_OUTLINE;
      else
        throw new RuntimeException("Illegal Rendition.FILTER_EFFECTS property value: "+value);
      elem.setAttribute("filter", s);
    }

    // SYMBOL_MODE, SymbolMode
    if ((value = rend.getValue(Rendition.SYMBOL_MODE)) != null)
    {
      String s = null;
      if (value == Rendition.SymbolMode.NONE)
        s = "none";
      else
      if (value == Rendition.SymbolMode.FONT)
        s = MODE_FONT;
      else
      if (value == Rendition.SymbolMode.IMAGE)
        s = MODE_IMAGE;
      else
      if (value == Rendition.SymbolMode.SHAPE)
        s = MODE_SHAPE;
      else
      if (value == Rendition.SymbolMode.OVERLAY_IMAGE)
        s = MODE_OVERLAY_IMAGE;
      else
        throw new RuntimeException("Illegal Rendition.SYMBOL_MODE property value: "+value);

      elem.setAttribute("symbol-mode", s);
    }

    // SYMBOL_SIZE, Size
    if ((value = rend.getValue(Rendition.SYMBOL_SIZE)) != null)
    {
      // Width and height are written as two distances separated by one space, for example 12.0 8.0
      // for point sizes. The reader splits them again at that space.
      Size size = (Size)value;
      String width = formatDistance(size.getWidth());
      String height = formatDistance(size.getHeight());
      elem.setAttribute("symbol-size", width + " " + height);
    }

    // SYMBOL_TRANSFORM, AffineTransform
    if ((value = rend.getValue(Rendition.SYMBOL_TRANSFORM)) != null)
    {
      // The six matrix entries come out in getMatrix order and are read back with the
      // AffineTransform(double[]) constructor, which takes the same order. For example, the
      // identity is written as matrix(1.0 0.0 0.0 1.0 0.0 0.0 ).
      StringBuffer buf = new StringBuffer();
      AffineTransform t = (AffineTransform) value;
      double p[] = new double[6];
      t.getMatrix(p);
      buf.append("matrix(");
      for (int i = 0; i < p.length; i++)
      {
        buf.append(p[i]);
        buf.append(' ');
      }
      buf.append(')');
      elem.setAttribute("transform", buf.toString());
    }


    // SYMBOL_FOREGROUND -- Color or Rendition
    if ((value = rend.getValue(Rendition.SYMBOL_FOREGROUND)) != null)
      elem.setAttribute("symbol-foreground", writePaint(value, root, counter, Rendition.SYMBOL_FOREGROUND));

    // SYMBOL_FOREGROUND_OPACITY -- Float
    if ((value = rend.getValue(Rendition.SYMBOL_FOREGROUND_OPACITY)) != null)
      elem.setAttribute("symbol-foreground-opacity", String.valueOf(value));

    // SYMBOL_BACKGROUND -- Color or Rendition
    if ((value = rend.getValue(Rendition.SYMBOL_BACKGROUND)) != null)
      elem.setAttribute("symbol-background", writePaint(value, root, counter, Rendition.SYMBOL_BACKGROUND));

    // SYMBOL_BACKGROUND_OPACITY -- Float
    if ((value = rend.getValue(Rendition.SYMBOL_BACKGROUND_OPACITY)) != null)
      elem.setAttribute("symbol-background-opacity", String.valueOf(value));


    // SYMBOL_URL -- String
    if ((value = rend.getValue(Rendition.SYMBOL_URL)) != null)
    {
      // The symbol URL is stored in the href of an image child element rather than as an
      // attribute; the reader picks it up from that child.
      Element image = new Element("image");
      elem.addContent(image);
      image.setAttribute(ATTR_HREF, (String) value);
    }

    // SYMBOL_STRING -- String
    if ((value = rend.getValue(Rendition.SYMBOL_STRING)) != null)
    {
      /*
        A lone newline placeholder character is only allowed in a SansSerif or
        MapInfo compatible font and is written as a newline character.
      */
      String strValue = (String)value;
      // The placeholder substitution applies only when the whole string is that single character;
      // longer strings are written unchanged.
      if(strValue.length() == 1)
      {
        char ch = strValue.charAt(0);
        if(ch == '\u001f')
        {
          // A lone placeholder with no font family is rejected, because the font decides whether
          // the substitution is allowed.
          if(fontFamObj == null)
            throw new IllegalArgumentException("SYMBOL_FONT not set.");
          // The name is lower-cased first, so the comparison ignores case. Any other font makes
          // the write fail instead of emitting the placeholder.
          String fontName = ((String)fontFamObj).toLowerCase();
          if(fontName.equals("sansserif") || fontName.equals("mapinfo 3.0 compatible"))
            strValue = "\n";
          else
            throw new IllegalArgumentException("Illegal character in SYMBOL_FONT "+fontFamObj+":"+Integer.toHexString((int)ch));
        }
      }

      Element text = new Element("text");
      elem.addContent(text);
      text.setText(strValue);
    }

    // SYMBOL_SHAPE -- SymbolShape
    if ((value = rend.getValue(Rendition.SYMBOL_SHAPE)) != null)
    {
      // A vector symbol becomes a path child. Its own rendition properties are written onto it
      // recursively, with the same root and counter, so any patterns it references get fresh ids
      // in the same document.
      Element shape = new Element("path");
      elem.addContent(shape);
      Rendition.SymbolShape symShape = (Rendition.SymbolShape)value;
      writeRenditionProperties(symShape.getRendition(), shape, root, counter);

      Shape vectorShape = symShape.getShape();
      // createPath flattens the shape into straight segments before it is stored in the d
      // attribute.
      shape.setAttribute("d", createPath(vectorShape));
    }

    // COLOR_REPLACEMENT_MODE -- ColorReplacmentMode
    if ((value = rend.getValue(Rendition.COLOR_REPLACEMENT_MODE)) != null)
    {
      // NONE produces no attribute, and reading an absent attribute leaves the property unset.
      // Only the other known mode gets an attribute; any unknown value is rejected.
      if (value == Rendition.ColorReplacmentMode.MAPXTREME)
        elem.setAttribute
        ("color-replacement-mode", "mapxtreme");
      else
      if (value != Rendition.ColorReplacmentMode.NONE)
        throw new IllegalArgumentException("Unknown COLOR_REPLACEMENT_MODE: "+value);
    }
  }

  /**
   * Reads the style attributes and child elements of elem into rend, resolving
   * references through the cache.
   *
   * @param elem
   * @param rend
   * @param cache
   * @throws Exception
   */
  private static final void readRenditionProperties(Element elem, Rendition rend, Map cache) throws Exception
  {
    // Mirror of writeRenditionProperties. Each recognised attribute is parsed and set on rend,
    // absent attributes leave the property untouched, and a malformed number or unknown keyword
    // throws.
    String s;
    // Remembered for the text-child handling below. All attributes are read before the children
    // loop, so the value is already known there.
    String tempFontFamily = null;

    // Fill is trimmed before parsing; the other paint attributes are passed as they are. A value
    // starting with url is looked up in the cache, and anything else is parsed as a colour.
    if ((s = elem.getAttributeValue("fill")) != null)
      rend.setValue(Rendition.FILL, parsePaint(s.trim(), cache));

    if ((s = elem.getAttributeValue("fill-opacity")) != null)
      rend.setValue(Rendition.FILL_OPACITY, Float.valueOf(s));

    if ((s = elem.getAttributeValue("stroke")) != null)
      rend.setValue(Rendition.STROKE, parsePaint(s, cache));

    if ((s = elem.getAttributeValue("stroke-opacity")) != null)
      rend.setValue(Rendition.STROKE_OPACITY, Float.valueOf(s));

    if ((s = elem.getAttributeValue("stroke-width")) != null)
      rend.setValue(Rendition.STROKE_WIDTH, Float.valueOf(s));

    // STROKE_LINEJOIN, LineJoin
    if ((s = elem.getAttributeValue("stroke-linejoin")) != null)
    {
      Rendition.LineJoin value = null;
      if (s.equals(JOIN_BEVEL))
        value = Rendition.LineJoin.BEVEL;
      else
      if (s.equals(JOIN_MITER))
        value = Rendition.LineJoin.MITER;
      else
      if (s.equals(ROUND))
        value = Rendition.LineJoin.ROUND;
      else
        throw new RuntimeException("Illegal stroke-linejoin attribute value: "+s);

      rend.setValue(Rendition.STROKE_LINEJOIN, value);
    }

    // STROKE_LINECAP, LineCap
    if ((s = elem.getAttributeValue("stroke-linecap")) != null)
    {
      Rendition.LineCap value = null;
      if (s.equals(CAP_BUTT))
        value = Rendition.LineCap.BUTT;
      else
      if (s.equals(CAP_SQUARE))
        value = Rendition.LineCap.SQUARE;
      else
      if (s.equals(ROUND))
        value = Rendition.LineCap.ROUND;
      else
        throw new RuntimeException("Illegal stroke-linecap attribute value: "+s);

      rend.setValue(Rendition.STROKE_LINECAP, value);
    }

    // STROKE_MITERLIMIT -- Float
    if ((s = elem.getAttributeValue("stroke-miterlimit")) != null)
      rend.setValue(Rendition.STROKE_MITERLIMIT, Float.valueOf(s));

    // STROKE_DASHOFFSET -- Float
    if ((s = elem.getAttributeValue("stroke-dashoffset")) != null)
      rend.setValue(Rendition.STROKE_DASHOFFSET, Float.valueOf(s));

    // STROKE_DASHARRAY -- float[]
    if ((s = elem.getAttributeValue("stroke-dasharray")) != null)
    {
      // Parses a space-separated list of floats; for example, "4.0 2.0 " gives {4.0, 2.0}.
      float dash[] = null;
      if (s.equals("none") == false)
      {
        StringTokenizer tok = new StringTokenizer(s, " ");
        int n = tok.countTokens();
        dash = new float[n];
        for (int i = 0; i < n; i++)
        {
          dash[i] = Float.parseFloat(tok.nextToken());
        }
        // The pair 1 0 (a dash of length 1 with no gap) is read as a solid line and replaced by
        // the DASHARRAY_NONE sentinel, the same result as the literal none.
        if (n == 2 && dash[0] == 1 && dash[1] == 0)
          dash = Rendition.DASHARRAY_NONE;
      }
      else
        dash = Rendition.DASHARRAY_NONE;

      rend.setValue(Rendition.STROKE_DASHARRAY, dash);
    }

    // STROKE_MARKERARRAY -- Marker[]
    if ((s = elem.getAttributeValue("marker-continuous")) != null)
    {
      // none maps to the sentinel. Otherwise the url(#id) value is reduced to its id and the
      // marker definitions are resolved from the cache.
      if (s.equals("none"))
        rend.setValue(Rendition.STROKE_MARKERARRAY, Rendition.MARKERARRAY_NONE);
      else
        rend.setValue(Rendition.STROKE_MARKERARRAY, lookupMarkers(extractUrlId(s), cache));
    }

    // STROKE_PARALLELARRAY -- ParallelLine[]
    if ((s = elem.getAttributeValue("parallel-line")) != null)
    {
      if (s.equals("none"))
        rend.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
      else
        rend.setValue(Rendition.STROKE_PARALLELARRAY, lookupParallelLines(extractUrlId(s), cache));
    }

    // FONT_FAMILY -- String
    if ((s = elem.getAttributeValue("font-family")) != null)
    {
      rend.setValue(Rendition.FONT_FAMILY, s);
      tempFontFamily = s;
    }

    // FONT_WEIGHT -- Float
    if ((s = elem.getAttributeValue("font-weight")) != null)
      rend.setValue(Rendition.FONT_WEIGHT, Float.valueOf(s));

    // FONT_SIZE -- Distance
    if ((s = elem.getAttributeValue("font-size")) != null)
      rend.setValue(Rendition.FONT_SIZE, parseDistance(s));

    // FONT_STYLE, FontStyle
    if ((s = elem.getAttributeValue("font-style")) != null)
    {
      // Only the exact word italic gives ITALIC; any other value falls back to NORMAL rather than
      // failing.
      Rendition.FontStyle value = s.equals(STYLE_ITALIC) ?
          Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL;
      rend.setValue(Rendition.FONT_STYLE, value);
    }

    // TEXT_DECORATIONS -- Integer
    if ((s = elem.getAttributeValue("text-decoration")) != null)
    {
      // Stored as an autoboxed Integer, which the writer reads back through Number.intValue.
      int value = s.equals(DECORATION_UNDERLINE) ?
        1 : 0;
      rend.setValue(Rendition.TEXT_DECORATIONS, value);
    }

    // FILTER_EFFECTS -- FilterEffects
    if ((s = elem.getAttributeValue("filter")) != null)
    {
      Rendition.FilterEffects value = null;
      if (s.equals("none"))
        value = Rendition.FilterEffects.NONE;
      else
      if (s.equals(FILTER_BOX))
        value = Rendition.FilterEffects.BOX;
      else
      if (s.equals(FILTER_HALO))
        value = Rendition.FilterEffects.HALO;
      else
      if (s.equals(FILTER_OUTLINE))
        value = Rendition.FilterEffects.OUTLINE;
      else
        throw new RuntimeException("Illegal filter attribute value: "+s);

      rend.setValue(Rendition.FILTER_EFFECTS, value);
    }

    // SYMBOL_MODE, SymbolMode
    if ((s = elem.getAttributeValue("symbol-mode")) != null)
    {
      Rendition.SymbolMode value = null;
      if (s.equals("none"))
        value = Rendition.SymbolMode.NONE;
      else
      if (s.equals(MODE_FONT))
        value = Rendition.SymbolMode.FONT;
      else
      if (s.equals(MODE_IMAGE))
        value = Rendition.SymbolMode.IMAGE;
      else
      if (s.equals(MODE_SHAPE))
        value = Rendition.SymbolMode.SHAPE;
      else
      if (s.equals(MODE_OVERLAY_IMAGE))
        value = Rendition.SymbolMode.OVERLAY_IMAGE;
      else
        throw new RuntimeException("Illegal symbol-mode attribute value: "+s);

      rend.setValue(Rendition.SYMBOL_MODE, value);
    }

    // SYMBOL_SIZE, Size
    if ((s = elem.getAttributeValue("symbol-size")) != null)
    {
      // Splits the pair at the last space before the height's number. Trace for "12.0 8.0": sep
      // starts at 8. The first loop stops at once because '0' is a digit. The second loop walks
      // back to 5, where character 4 is the space. Width is substring(0, 4) = "12.0" and height is
      // substring(5) = "8.0".
      int sep = s.length();
      while (!Character.isDigit(s.charAt(sep - 1)))
        sep--;
      while (s.charAt(sep - 1) != ' ')
        sep--;
      Distance w = parseDistance(s.substring(0, sep - 1));
      // Any unit suffix on either part is handled by parseDistance, which uses points when there
      // is none.
      Distance h = parseDistance(s.substring(sep));
      Size size = new Size(w, h);
      rend.setValue(Rendition.SYMBOL_SIZE, size);
    }

    // SYMBOL_TRANSFORM, AffineTransform
    if ((s = elem.getAttributeValue("transform")) != null)
    {
      // Keeps only the text between the first '(' and the last ')', dropping the leading matrix
      // keyword. Exactly six numbers must follow, or nextToken throws.
      s = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'));
      StringTokenizer tok = new StringTokenizer(s, " ");
      double p[] = new double[6];
      for (int i = 0; i < 6; i++)
        p[i] = Double.parseDouble(tok.nextToken());

      rend.setValue(Rendition.SYMBOL_TRANSFORM, new AffineTransform(p));
    }

    // Shorthand that sets both symbol opacities. The specific foreground and background attributes
    // are read after it, so they override this value when present.
    if ((s = elem.getAttributeValue("symbol-opacity")) != null)
    {
      Float value = Float.valueOf(s);
      rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, value);
      rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, value);
    }

    // SYMBOL_FOREGROUND_OPACITY -- Float
    if ((s = elem.getAttributeValue("symbol-foreground-opacity")) != null)
      rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, Float.valueOf(s));

    // SYMBOL_FOREGROUND -- Color or Rendition
    if ((s = elem.getAttributeValue("symbol-foreground")) != null)
      rend.setValue(Rendition.SYMBOL_FOREGROUND, parsePaint(s, cache));

    // SYMBOL_BACKGROUND -- Color or Rendition
    if ((s = elem.getAttributeValue("symbol-background")) != null)
      rend.setValue(Rendition.SYMBOL_BACKGROUND, parsePaint(s, cache));
    // SYMBOL_BACKGROUND_OPACITY -- Float
    if ((s = elem.getAttributeValue("symbol-background-opacity")) != null)
      rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, Float.valueOf(s));

    // Child elements carry the symbol content: image holds a URL, text holds a string and path
    // holds a vector shape. If several children of one kind appear, the last one read wins.
    for (Iterator i = elem.getChildren().iterator(); i.hasNext(); )
    {
      Element child = (Element)i.next();
      String name = child.getName();
      if (name.equals("image"))
      {
        // SYMBOL_URL -- String
        rend.setValue(Rendition.SYMBOL_URL, child.getAttribute("href").getValue());
      }
      else
      if (name.equals("text"))
      {
        // A lone newline in a SansSerif or MapInfo compatible font maps back to the placeholder character.
        String text = child.getText();
        // Reverses the writer's substitution. A single newline under either of the two listed
        // fonts, compared ignoring case, becomes the placeholder character again. A null font
        // family fails both equalsIgnoreCase checks.
        if(text.length() == 1 && text.charAt(0) == '\n'
          && ("sansserif".equalsIgnoreCase(tempFontFamily) || "mapinfo 3.0 compatible".equalsIgnoreCase(tempFontFamily)))
          text = String.valueOf('\u001f');


        // SYMBOL_STRING -- String
        rend.setValue(Rendition.SYMBOL_STRING, text);
      }
      else
      if (name.equals(ELEMENT_PATH))
      {
        // The path element carries its own style attributes. They are read recursively into a
        // separate rendition using the same cache, so its paint references resolve against the
        // same definitions.
        Rendition shapeRend = new RenditionImpl();
        String pathStr = child.getAttributeValue("d");
        readRenditionProperties(child, shapeRend, cache);
        // createShape expects the format createPath produces: M, L and Z tokens followed by
        // space-separated coordinates.
        Shape shape = createShape(pathStr);
        rend.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(shape, shapeRend));
      }
    }

    // COLOR_REPLACEMENT_MODE -- ColorReplacmentMode
    if ((s = elem.getAttributeValue("color-replacement-mode")) != null)
    {
      // none is accepted and leaves the property unset.
      if ("mapxtreme".equals(s))
        rend.setValue(Rendition.COLOR_REPLACEMENT_MODE, Rendition.ColorReplacmentMode.MAPXTREME);
      else if(!"none".equals(s))
        throw new RuntimeException("Unknown color-replacement-mode attribute value: "+s);
    }
  }

  /**
   * Writes a Rendition used as paint. The pattern gets its id first; then addSymbol writes the
   * rendition as a symbol under serialRoot. The pattern element itself is added last, after the
   * symbol. Returns the href with a leading '#', for example #pat1, whose use child refers to
   * #sym1.
   */
  private static final String addPattern(Rendition rend, Element serialRoot,
    NumberCounter counter)
  {
    Element patternElem = new Element("pattern");
    String patternHref = "pat"+counter.m_patternNumber;
    counter.m_patternNumber++;
    patternElem.setAttribute(ATTR_ID, patternHref);
    Element useElem = new Element(ELEMENT_USE);
    patternElem.addContent(useElem);

    String href = addSymbol(rend, serialRoot, counter);
    useElem.setAttribute(ATTR_HREF, href);


    serialRoot.addContent(patternElem);

    return "#" + patternHref;
  }

  /**
   * The symbol element is attached and numbered before its properties are written. Symbols nested
   * inside it therefore get higher numbers and appear after it among serialRoot's children.
   */
  private static final String addSymbol(Rendition rend, Element serialRoot,
    NumberCounter counter)
  {
    Element symElem = new Element("symbol");
    serialRoot.addContent(symElem);
    String symHref = "sym"+counter.m_symbolNumber;
    counter.m_symbolNumber++;
    symElem.setAttribute(ATTR_ID, symHref);

    writeRenditionProperties(rend, symElem, serialRoot, counter);
    return "#"+symHref;
  }

  /**
   * One parallel element is written per array. Each line gets its own use element, which refers to
   * a newly written symbol and stores the line's offset as a decimal string.
   */
  private static final String addParallelLines(
    Rendition.ParallelLine lines[],
    Element serialRoot,
    NumberCounter counter)
  {
    Element linesElem = new Element("parallel");
    serialRoot.addContent(linesElem);
    String linesHref = "parallel"+counter.m_parallelNumber;
    counter.m_parallelNumber++;
    linesElem.setAttribute(ATTR_ID, linesHref);

    for (int i = 0; i < lines.length; i++)
    {
      Rendition symRend = lines[i].getRendition();
      float offset = lines[i].getOffset();

      Element useElem = new Element(ELEMENT_USE);
      linesElem.addContent(useElem);
      String href = addSymbol(symRend, serialRoot, counter);
      useElem.setAttribute(ATTR_HREF, href);
      useElem.setAttribute("offset", String.valueOf(offset));
    }
    return "#"+linesHref;
  }

  /**
   * Works like addParallelLines but without offsets: one use element per marker, each pointing at
   * its own symbol written by addSymbol.
   */
  private static final String addMarkers(Rendition.Marker markers[],
    Element serialRoot, NumberCounter counter)
  {
    Element markElem = new Element("marker");
    serialRoot.addContent(markElem);
    String markHref = "mark"+counter.m_markerNumber;
    counter.m_markerNumber++;
    markElem.setAttribute(ATTR_ID, markHref);

    for (int i = 0; i < markers.length; i++)
    {
      Rendition symRend = markers[i].getRendition();
      Element useElem = new Element(ELEMENT_USE);
      markElem.addContent(useElem);
      String href = addSymbol(symRend, serialRoot, counter);
      useElem.setAttribute(ATTR_HREF, href);
    }

    return "#"+markHref;
  }

  /**
   * Cache values start as Elements and are replaced by the parsed Marker array on first lookup, so
   * repeated references share one array. The leading '#' is stripped from each use child's href
   * before the symbol lookup.
   */
  private static final Rendition.Marker[] lookupMarkers(String href, Map cache)
    throws Exception
  {
    Rendition.Marker markers[] = null;
    Object obj = cache.get(href);
    if (obj instanceof Rendition.Marker[])
      markers =  (Rendition.Marker[])obj;
    else
    {
      Element markElem = (Element) obj;
      ArrayList arr = new ArrayList(2);
      for (Iterator i = markElem.getChildren().iterator(); i.hasNext(); )
      {
        Element useElem = (Element)i.next();
        String refId = useElem.getAttribute("href").getValue().substring(1);
        Rendition symRend = lookupRendition(refId, cache);
        arr.add(new Rendition.Marker(symRend));
      }

      markers = (Rendition.Marker[])arr.toArray(new Rendition.Marker[arr.size()]);
      cache.put(href, markers);
    }
    return markers;
  }

  /**
   * Uses the same lazy parse-and-cache scheme as lookupMarkers. Each use element must carry a
   * numeric offset attribute; otherwise getFloatValue throws a DataConversionException.
   */
  private static final Rendition.ParallelLine[] lookupParallelLines(String href, Map cache)
    throws Exception
  {
    Rendition.ParallelLine parallelLines[] = null;
    Object obj = cache.get(href);
    if (obj instanceof Rendition.ParallelLine[])
      parallelLines = (Rendition.ParallelLine[])obj;
    else
    {
      Element parallelElem = (Element) obj;
      ArrayList arr = new ArrayList(2);
      for (Iterator i = parallelElem.getChildren().iterator(); i.hasNext(); )
      {
        Element useElem = (Element)i.next();
        float offset = useElem.getAttribute("offset").getFloatValue();
        String refId = useElem.getAttribute("href").getValue().substring(1);
        Rendition symRend = lookupRendition(refId, cache);
        arr.add(new Rendition.ParallelLine(offset, symRend));
      }

      parallelLines =
        (Rendition.ParallelLine[])arr.toArray(new Rendition.ParallelLine[arr.size()]);
      cache.put(href, parallelLines);
    }
    return parallelLines;
  }

  /**
   * Resolves a symbol id to a Rendition. The parsed result is stored back under the same key, so
   * two references to one symbol share a single Rendition object.
   */
  private static final Rendition lookupRendition(String href, Map cache) throws Exception
  {
    Rendition symRend = null;
    Object symObj = cache.get(href);
    if (symObj instanceof Rendition)
      symRend = (Rendition)symObj;
    else
    {
      Element symElem = (Element)symObj;
      symRend = new RenditionImpl();
      readRenditionProperties(symElem, symRend, cache);
      cache.put(href, symRend);
    }

    return symRend;
  }

  /**
   * Turns a paint reference into an object. linearGradient and radialGradient elements build
   * gradients. Any other element is treated as a pattern whose first child refers to a symbol,
   * which is returned as a Rendition. Unlike the other lookups, gradients are rebuilt on each call
   * and never stored back in the cache.
   */
  private static final Object lookupGradient(String id, Map cache)
    throws Exception
  {
    Element gradElem = (Element) cache.get(id);
    if (gradElem.getName().equals(LINEAR_GRADIENT_TAG))
    {
      // Absent coordinates keep the defaults, matching writeLinearGradient, which omits
      // coordinates equal to them.
      DoublePoint start = LinearGradient.getDefaultStartPoint();
      DoublePoint end = LinearGradient.getDefaultEndPoint();
      SpreadMethod spread = SpreadMethod.PAD;
      String attr = gradElem.getAttributeValue("x1");
      if (attr != null)
        start.x = Double.parseDouble(attr);

      attr = gradElem.getAttributeValue("y1");
      if (attr != null)
        start.y = Double.parseDouble(attr);

      attr = gradElem.getAttributeValue("x2");
      if (attr != null)
        end.x = Double.parseDouble(attr);

      attr = gradElem.getAttributeValue("y2");
      if (attr != null)
        end.y = Double.parseDouble(attr);

      spread = readSpreadMethod(gradElem);
      ArrayList colorStops = readColorStops(gradElem);

      return new LinearGradient(colorStops, spread, start, end);
    }
    else
    if (gradElem.getName().equals(RADIAL_GRADIENT_TAG))
    {
      DoublePoint center = RadialGradient.getDefaultCenter();
      String attr = gradElem.getAttributeValue("cx");
      if (attr != null)
        center.x = Double.parseDouble(attr);

      attr = gradElem.getAttributeValue("cy");
      if (attr != null)
        center.y = Double.parseDouble(attr);

      // 0.5 is the radius that writeRadialGradient leaves out, so an absent r attribute reads back
      // as that same radius.
      double radius = 0.5;
      attr = gradElem.getAttributeValue("r");
      if (attr != null)
        radius = Double.parseDouble(attr);

      SpreadMethod spread = readSpreadMethod(gradElem);
      ArrayList colorStops = readColorStops(gradElem);
      return new RadialGradient(colorStops, spread, center, radius);
    }
    else
    {
      // Pattern branch: the first child is the use element written by addPattern. Its href, for
      // example #sym1, loses the '#' before the lookup.
      Element child = (Element)gradElem.getChildren().get(0);
      String id2 = child.getAttribute("href").getValue().substring(1);
      Object result = lookupRendition(id2, cache);
      return result;
    }
  }

  /**
   * Every stop needs a numeric offset and a stop-color. Fewer than two stops is rejected before
   * any are parsed, and stops keep their document order.
   */
  private static ArrayList readColorStops(Element gradElem)
    throws Exception
  {
    List stops = gradElem.getChildren("stop");
    int size = stops.size();
    if (size < 2)
      throw new RuntimeException("Need at least two color stops");

    ArrayList colorStops = new ArrayList(size);
    for (Iterator i = stops.iterator(); i.hasNext(); )
    {
      Element e = (Element)i.next();
      double offset = Double.parseDouble(e.getAttributeValue("offset"));
      Color color = XMLUtils.createColor(e.getAttributeValue("stop-color"));
      colorStops.add(new ColorStop(color, offset));
    }
    return colorStops;
  }

  /**
   * An absent attribute and pad both mean PAD, the value writeSpreadMethod leaves out. reflect and
   * repeat map to their constants, and anything else throws.
   */
  private static SpreadMethod readSpreadMethod(Element gradElem)
  {
    String attr = gradElem.getAttributeValue(ATTR_SPREAD_METHOD);
    if (attr == null || "pad".equals(attr))
      return SpreadMethod.PAD;
    if (SPREAD_REFLECT.equals(attr))
      return SpreadMethod.REFLECT;
    if (SPREAD_REPEAT.equals(attr))
      return SpreadMethod.REPEAT;

    throw new RuntimeException("Unknown spreadMethod attribute value: "+attr);
  }

  /**
   * @param value
   * @param cache
   * @return A Color, Gradient or Rendition.
   * @throws Exception
   */
  private static final Object parsePaint(String value, Map cache) throws Exception
  {
    // A url(...) value is a reference into the cache, which may yield a gradient or, for a
    // pattern, a Rendition. Any other text is handed to XMLUtils.createColor.
    Object paint = null;
    if (value.startsWith("url"))
    {
      String id = extractUrlId(value);
      paint = lookupGradient(id, cache);
    }
    else
      paint = XMLUtils.createColor(value);

    return paint;
  }

  private static final String extractUrlId(String value)
  {
    // Skips the "(#" and stops at the last ')'. For url(#pat1), indexOf('(') is 3, so the id
    // starts at index 5 and the result is pat1.
    return value.substring(value.indexOf('(') + 2, value.lastIndexOf(')'));
  }

  /**
   * A distance in points is written as the bare number. Any unit not equivalent to points gets its
   * abbreviation appended directly, with no space.
   */
  private static final String formatDistance(Distance d)
  {
    String result = String.valueOf(d.getScalarValue());
    LinearUnit unit = d.getLinearUnit();
    if (!unit.equivalent(LinearUnit.point))
    {
      String abbr = unit.getAbbreviation();
      result += abbr;
    }
    return result;
  }

  /**
   * Inverse of formatDistance. Walks back from the end over non-digit characters to find where the
   * number stops. If none were skipped the unit is points; otherwise the trailing text,
   * lower-cased, names the unit.
   */
  private static final Distance parseDistance(String size)
  {
    size = size.trim();
    int unitPtr = size.length();

    // For example, "10.5" leaves unitPtr at 4, so the unit is points and 10.5 is parsed. A text
    // with no digits walks unitPtr down to 0, so no number remains and parseDouble throws
    // NumberFormatException.
    while (unitPtr > 0 && !Character.isDigit(size.charAt(unitPtr - 1)))
      unitPtr--;

    LinearUnit unit = null;
    if (unitPtr == size.length())
      unit = LinearUnit.point;
    else
    {
      // The characters after the number form the unit name.
      String name = size.substring(unitPtr).toLowerCase();
      unit = UnitFactory.createLinearUnit(name);
      // An unrecognised unit name is reported rather than being treated as points.
      if (unit == null)
        throw new RuntimeException("Unknown linear unit: "+name);
    }

    double value = Double.parseDouble(size.substring(0, unitPtr));
    return new Distance(value, unit);
  }

  /**
   * Constructs a version and xmlns neutral <code>Element</code> wrapping a
   * <code>Rendition</code> or <code>NamedRendition</code>.
   * @param rendition Rendition to be represented; must not be null.
   * @return Resulting Element; never null.
   */
  public static final Element createXmlElement(Rendition rendition)
  {
    // An unmodified NamedRendition is written as a reference. A dirty one is written in full as a
    // Style built from its resolved rendition, which keeps the local changes. TABRenditions go
    // through TAB_STYLE, which itself falls back to Style when dirty.
    Element elem;
    if (rendition instanceof NamedRendition)
    {
      NamedRendition named = (NamedRendition)rendition;
      if (named.isDirty() == false)
        elem = createTypedElement(StyleType.NAMED_STYLE, named);
      else
        elem = createTypedElement(StyleType.STYLE, named.getResolvedRendition());
    }
    else
      if (rendition instanceof TABRendition)
        elem = createTypedElement(StyleType.TAB_STYLE, rendition);
        else
          elem = createTypedElement(StyleType.STYLE, rendition);
    return elem;
  }

  /**
   *
   * @param styleType
   * @param rendition
   * @return A rendition XML element.
   */
  private static final Element createTypedElement(StyleType styleType, Rendition rendition)
  {
    // Both arguments are checked here as well, because this is the shared path for
    // createXmlElement, createXmlString and createVersionedStyleElement.
    if (styleType == null) throw new IllegalArgumentException("styleType cannot be null.");
    if (rendition == null) throw new IllegalArgumentException("rendition cannot be null.");

    // An unmodified TABRendition keeps its compact TABStyle form. Once dirty, its general
    // rendition is written as an ordinary Style, handled below as STYLE.
    if (styleType == StyleType.TAB_STYLE)
    {
      TABRendition tabrendition = (TABRendition)rendition;
      if (tabrendition.isDirty() == false)
        return createTabStyleElement(tabrendition);

      rendition = tabrendition.getRendition();
      styleType = StyleType.STYLE;
    }

    Element styleElement;
    if (styleType == StyleType.RENDITION)
      styleElement = createRenditionElement(rendition);
    else
    if (styleType == StyleType.STYLE)
      styleElement = createStyleElement(rendition);
    else
    if (styleType == StyleType.NAMED_STYLE)
    {
      // A NamedStyle stores only the resource reference, so it can hold neither a plain rendition
      // nor unsaved changes; both cases throw.
      if (rendition instanceof NamedRendition == false)
        throw new RuntimeException("Unable to save a non-NamedRendition as a NamedStyle.");

      if (((NamedRendition)rendition).isDirty())
        throw new RuntimeException("Unable to save a modified NamedRendition as a NamedStyle.");

      NamedRendition named = (NamedRendition)rendition;
      styleElement = createNamedStyleElement(named);
    }
    else
    if (styleType == StyleType.VERSIONED_STYLE)
    {
      // createXmlElement chooses the inner style form, so a clean NamedRendition inside a
      // versioned element becomes a NamedStyle.
      styleElement = createVersionedStyleElement(rendition);
    }
    else
      throw new IllegalArgumentException("Unable to convert Renditions to Style elements of type UNKNOWN.");

    return styleElement;
  }

  /**
   * Constructs an XML string representation of the given <code>Rendition</code>
   * or <code>NamedRendition</code>.
   * @param rendition Rendition to be represented; must not be null.
   * @return Resulting String; never null.
   */
  public static final String createXmlString(Rendition rendition)
  {
    // Makes the same choice as createXmlElement for NamedRenditions. Every other rendition is
    // requested as STYLE.
    if (rendition == null) throw new IllegalArgumentException("rendition cannot be null.");

    String result = null;
    if (rendition instanceof NamedRendition)
    {
      NamedRendition rend = (NamedRendition)rendition;
      if (rend.isDirty() == false)
        result = createXmlString(StyleType.NAMED_STYLE, rend);
      else
        result = createXmlString(StyleType.STYLE, rend.getResolvedRendition());
    }
    else
      result = createXmlString(StyleType.STYLE, rendition);

    return result;
  }
  /**
   * Creates the XML string defined by the <code>styleType</code> for the
   * given <code>Rendition</code>.  Valid <code>StyleType</code>s are
   * <code>StyleType.STYLE</code>, <code>StyleType.RENDITION</code>,
   * <code>StyleType.NAMED_STYLE</code>, <code>StyleType.VERSIONED_STYLE</code> and
   * <code>StyleType.TAB_STYLE</code>; <code>StyleType.UNKNOWN</code> is
   * never valid.
   *
   * @param styleType Value representing the StyleType; must not be null.
   * @param rendition Value representing the Rendition; must not be null.  Must
   * be a NamedRendition if <code>styleType</code> is <code>StyleType.NAMED_STYLE</code>
   * and a TABRendition if it is <code>StyleType.TAB_STYLE</code>.
   * @return Resulting XML string; never null.
   */
  public static final String createXmlString(StyleType styleType, Rendition rendition)
  {
    if (styleType == null) throw new IllegalArgumentException("styleType cannot be null.");
    if (rendition == null) throw new IllegalArgumentException("rendition cannot be null.");

    // The element is built first, so argument problems surface as exceptions before any output is
    // set up.
    Element elem = createTypedElement(styleType, rendition);

    try
    {
      String indent = "";
      String encoding = "UTF-8";
      // Maps the MIME charset name to the Java encoding name. Both the writer and the final
      // byte-to-string decoding use that name, so the two sides agree.
      String javaEncoding = MIMEToJava.getJavaEncoding(encoding);
      ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
      Writer w = new OutputStreamWriter(bout, javaEncoding);
      // No indentation and no newlines, which gives compact single-line XML.
      XMLOutputter outputter = new XMLOutputter(indent, false, encoding);

      outputter.output(elem, w);
      // The flush is required: OutputStreamWriter buffers characters, so without it bout could
      // lack the end of the document when it is decoded.
      w.flush();
      return bout.toString(javaEncoding);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   *
   * @param rendition
   * @return An element wrapping the rendition.
   */
  private static final Element createRenditionElement(Rendition rendition)
  {
    // A NamedRendition carries only a reference, so it cannot be expanded into style attributes
    // here; callers pass its resolved rendition instead.
    if (rendition == null)
      throw new IllegalArgumentException("null rend found but not expected.");
    if (rendition instanceof NamedRendition)
      throw new IllegalArgumentException("Cannot convert NamedRenditions to XML Renditions.");

    // The style element holds the properties, and the rendition element is the root for generated
    // definitions. Patterns, symbols and gradients therefore become siblings of style, the layout
    // readRendition expects.
    Element styleElem = new Element("style");
    Element renditionElem = new Element("rendition");
    renditionElem.addContent(styleElem);

    // A fresh counter per rendition element restarts ids at 1. This is enough because ids are only
    // looked up within that element.
    writeRenditionProperties(rendition, styleElem, renditionElem, new NumberCounter());
    return renditionElem;
  }

  /**
   * Wraps the rendition element in Style, the form readStyle reads back.
   */
  public static final Element createStyleElement(Rendition rendition)
  {
    Element renditionElem = createRenditionElement(rendition);
    Element styleElem = new Element("Style");
    styleElem.addContent(renditionElem);

    return styleElem;
  }

  /**
   * Writes only the provider URL, path and name, from which readNamedStyle rebuilds the
   * NamedRendition.
   */
  public static final Element createNamedStyleElement(NamedRendition namedRendition)
  {
    Element namedResourceElem =
      MapCommonElements.createNamedResource(namedRendition.getProviderUrl(),
      namedRendition.getPath(), namedRendition.getName());
    Element namedStyleElem = new Element("NamedStyle");
    namedStyleElem.addContent(namedResourceElem);

    return namedStyleElem;
  }

  public static final Element createVersionedStyleElement(Rendition rendition)
  {
    // createXmlElement chooses the inner element, so it is a Style, NamedStyle or TABStyle: the
    // three children createRenditionFromParent searches for when reading.
    Element styleParentElement = createXmlElement(rendition);
    Element versionedStyleElem = new Element("VersionedStyle");
    versionedStyleElem.setAttribute("Version", CURRENT_VERSION);
    versionedStyleElem.addContent(styleParentElement);

    return versionedStyleElem;
  }

  /**
   * Constructs a <code>Rendition</code> from the first <Style/>, <NamedStyle/>
   * or <TABStyle/> child of the given element.
   * @param element
   * @return Resulting Rendition.
   */
  public static final Rendition createRenditionFromParent(Element element)
  {
    // Children are tried in a fixed order: Style, then NamedStyle, then TABStyle. Only the first
    // child with the first name found is used, and having none of them is an error.
    Verify.notNull(element, "styleParentElement");

    Element styleElement = element.getChild("Style");
    if (styleElement == null)
    {
      styleElement = element.getChild("NamedStyle");
      if (styleElement == null)
      {
        styleElement = element.getChild("TABStyle");
        if (styleElement == null)
          throw new RuntimeException("Cannot find style for element: "+element.getName());
      }
    }

    return createRendition(styleElement);
  }

  /**
   * Flattens the shape and writes each segment as a letter followed by its end point. For example,
   * a path moved to (0,0), lined to (1,0) and (1,1), then closed becomes "M 0.0 0.0 L 1.0 0.0 L
   * 1.0 1.0 Z ".
   */
  public static String createPath(Shape s)
  {
    double point[] = new double[6];
    StringBuffer buf = new StringBuffer();
    // A flattening iterator with flatness 1.0 replaces curves with line segments, so only move,
    // line and close segments reach the switch. The null argument applies no transform.
    PathIterator i = s.getPathIterator(null, 1.0);
    while (i.isDone() == false)
    {
      int segment = i.currentSegment(point);
      switch (segment)
      {
        case PathIterator.SEG_MOVETO:
          buf.append("M ");
          break;

        case PathIterator.SEG_CLOSE:
          buf.append("Z ");
          break;

        case PathIterator.SEG_LINETO:
          buf.append("L ");
          break;

        default:
          throw new RuntimeException("Unknown PathIterator type: "+segment);
      }
      // A close segment carries no coordinates, so only its letter is written; the reader likewise
      // reads no numbers after Z.
      if (segment != PathIterator.SEG_CLOSE)
      {
        buf.append(point[0]);
        buf.append(' ');
        buf.append(point[1]);
        buf.append(' ');
      }

      i.next();
    }

    return buf.toString();
  }

  /**
   * Reads the token stream from createPath. Z closes the current subpath, M and L must each be
   * followed by two numbers, and any letter other than Z or M is treated as L.
   */
  public static Shape createShape(String path)
  {
    StringTokenizer tok = new StringTokenizer(path, " ");
    GeneralPath shape = new GeneralPath();
    while (tok.hasMoreTokens())
    {
      String segType = tok.nextToken();
      if (segType.equals("Z"))
        shape.closePath();
      else
      {
        // Coordinates are parsed as floats, so doubles written by createPath lose precision on the
        // way back. A missing coordinate makes nextToken throw NoSuchElementException.
        float x = Float.parseFloat(tok.nextToken());
        float y = Float.parseFloat(tok.nextToken());
        if (segType.equals("M"))
          shape.moveTo(x, y);
        else
          shape.lineTo(x, y);
      }
    }
    return shape;
  }

  /**
   * Dispatches on the gradient's declared type and casts to match. writePaint wraps the returned
   * href in url(...).
   */
  private static String writeGradient(Gradient grad, Element root, NumberCounter counter)
  {
    Gradient.Type type = grad.getType();
    if (type == Gradient.Type.LINEAR)
      return writeLinearGradient((LinearGradient)grad, root, counter);
    else
    if (type == Gradient.Type.RADIAL)
      return writeRadialGradient((RadialGradient)grad, root, counter);
    else
      throw new RuntimeException("Unknown gradient: "+grad.getType());
  }

  private static String writeRadialGradient(RadialGradient grad, Element root, NumberCounter counter)
  {
    // Gradients take their ids from the pattern sequence, so a gradient and a pattern in one
    // document never collide.
    String gradientHref = "pat"+counter.m_patternNumber;
    counter.m_patternNumber++;

    Element gradElem = new Element(RADIAL_GRADIENT_TAG);
    gradElem.setAttribute(ATTR_ID, gradientHref);
    DoublePoint defaultCenter = RadialGradient.getDefaultCenter();
    DoublePoint center = grad.getCenter();
    // Only values that differ from the defaults are written. lookupGradient restores the defaults
    // when the attributes are absent, and the 0.5 here matches the radius it assumes.
    if (center.x != defaultCenter.x)
      gradElem.setAttribute("cx", Double.toString(center.x));

    if (center.y != defaultCenter.y)
      gradElem.setAttribute("cy", Double.toString(center.y));

    double radius = grad.getRadius();
    if (radius != 0.5)
      gradElem.setAttribute("r", Double.toString(radius));

    SpreadMethod spread = grad.getSpreadMethod();
    writeSpreadMethod(spread, gradElem);
    writeColorStops(gradElem, grad);
    // The gradient is added to root only after all its attributes and stops are set.
    root.addContent(gradElem);
    return "#"+gradientHref;
  }

  private static String writeLinearGradient(LinearGradient grad, Element root, NumberCounter counter)
  {
    String gradientHref = "pat"+counter.m_patternNumber;
    counter.m_patternNumber++;

    Element gradElem = new Element(LINEAR_GRADIENT_TAG);
    gradElem.setAttribute(ATTR_ID, gradientHref);
    DoublePoint start = grad.getStartPoint();
    // Coordinates equal to the cached defaults are omitted and come back as those defaults when
    // read.
    if (start.x != DEFAULT_START_POINT.x)
      gradElem.setAttribute("x1", Double.toString(start.x));

    if (start.y != DEFAULT_START_POINT.y)
      gradElem.setAttribute("y1", Double.toString(start.y));

    DoublePoint end = grad.getEndPoint();
    if (end.x != DEFAULT_END_POINT.x)
      gradElem.setAttribute("x2", Double.toString(end.x));

    if (end.y != DEFAULT_END_POINT.y)
      gradElem.setAttribute("y2", Double.toString(end.y));

    SpreadMethod spread = grad.getSpreadMethod();
    writeSpreadMethod(spread, gradElem);
    writeColorStops(gradElem, grad);
    root.addContent(gradElem);
    return "#"+gradientHref;
  }

  /**
   * Writes one stop per ColorStop, in list order, with its offset and a CSS colour string;
   * readColorStops needs at least two of them.
   */
  private static void writeColorStops(Element gradElem, AbstractGradient grad)
  {
    List colorStops = grad.getColorStops();
    for (Iterator i = colorStops.iterator(); i.hasNext(); )
    {
      ColorStop stop = (ColorStop)i.next();
      Element e = new Element("stop");
      e.setAttribute("offset", Double.toString(stop.getOffset()));
      e.setAttribute("stop-color", XMLUtils.createCssColor(stop.getColor(), false));
      gradElem.addContent(e);
    }
  }

  /**
   * PAD writes nothing, because an absent spreadMethod reads back as PAD.
   */
  private static void writeSpreadMethod(SpreadMethod method, Element gradElem)
  {
    if (method == SpreadMethod.PAD)
      return;
    if (method == SpreadMethod.REFLECT)
      gradElem.setAttribute(ATTR_SPREAD_METHOD, SPREAD_REFLECT);
    else
    if (method == SpreadMethod.REPEAT)
      gradElem.setAttribute(ATTR_SPREAD_METHOD, SPREAD_REPEAT);
    else
      throw new RuntimeException("Unknown spread method: "+method);
  }

  /**
   * Colours are written inline as CSS colour text. Renditions and gradients are written as
   * separate definitions under serialRoot and referenced by url(#id). prop is used only in the
   * error message.
   */
  private static String writePaint(Object value, Element serialRoot,
    NumberCounter counter, Rendition.Property prop)
  {
    if (value instanceof Color)
    {
      return XMLUtils.createCssColor((Color)value, false);
    }
    else
      if (value instanceof Rendition)
      {
        // Need to write out the rendition as a pattern.
        return "url(" + addPattern((Rendition) value, serialRoot, counter) + ")";
      }
      else
        if (value instanceof Gradient)
        {
          // Write out the gradient and refer to it.
          return "url(" + writeGradient((Gradient) value, serialRoot, counter) + ")";
        }
        else
          throw new RuntimeException("Illegal "+prop+" property value: "+value);

  }

  /**
   * Writes each present part of a TABRendition as a child element, in the order Pen, Brush, Font,
   * FontPen, Symbol. Attributes that hold the reader's default value (pattern 2, width 1, black
   * colours, false flags) are left out.
   */
  public static final Element createTabStyleElement(TABRendition rendition)
  {
    Element rootElement = new Element("TABStyle");

    PenStyle pen = rendition.getPen();
    if (pen != null)
    {
      Element e = new Element("Pen");
      // 2 is the pattern readTabStyle assumes when the attribute is missing; a width of 1 is
      // handled the same way.
      if (pen.getPattern() != 2)
        e.setAttribute("pattern", Integer.toString(pen.getPattern()));

      if (pen.getWidth() != 1)
        e.setAttribute("width", Float.toString(pen.getWidth()));

      writeColorAttribute(pen.getColor(), e, "color");
      rootElement.addContent(e);
    }

    BrushStyle brush = rendition.getBrush();
    if (brush != null)
    {
      Element brushElem = new Element("Brush");
      if (brush.getPattern() != 2)
        brushElem.setAttribute("pattern", Integer.toString(brush.getPattern()));

      writeColorAttribute(brush.getForegroundColor(), brushElem, "foreground");
      writeColorAttribute(brush.getBackgroundColor(), brushElem, "background");
      if (brush.isTransparentBackground())
        brushElem.setAttribute("transparentBackground", "true");

      rootElement.addContent(brushElem);
    }

    FontStyle font = rendition.getFont();
    if (font != null)
    {
      Element fontElem = new Element("Font");
      // Only the font name is kept.
      fontElem.setAttribute("name", font.getName());
      rootElement.addContent(fontElem);
    }

    FontPenStyle fontPen = rendition.getFontPen();
    if (fontPen != null)
    {
      Element fontPenElem = new Element("FontPen");
      if (fontPen.getChar() != 0) // char 0 (text) is no legal XML character; absent reads back as 0
        fontPenElem.setAttribute("character", Character.toString(fontPen.getChar()));
      // Size is always written, because readTabStyle parses it with no default.
      fontPenElem.setAttribute("size",
        Integer.toString(fontPen.getPointSize()));

      writeColorAttribute(fontPen.getForegroundColor(), fontPenElem, "foreground");
      writeColorAttribute(fontPen.getBackgroundColor(), fontPenElem, "background");
      // Each flag is written only when true; absent flags read back as false.
      if (fontPen.isBold())
        fontPenElem.setAttribute("isBold", "true");

      if (fontPen.hasHalo())
        fontPenElem.setAttribute("hasHalo", "true");

      if (fontPen.hasDropShadow())
        fontPenElem.setAttribute("hasDropShadow", "true");

      if (fontPen.getBorder())
        fontPenElem.setAttribute("hasBorder", "true");

      if (fontPen.getItalics())
        fontPenElem.setAttribute("italics", "true");

      if (fontPen.getUnderline())
        fontPenElem.setAttribute("underline", "true");

      if (fontPen.isAllCaps())
        fontPenElem.setAttribute("allcaps", "true");

      if (fontPen.isDoubleSpace())
        fontPenElem.setAttribute("expanded", "true");

      rootElement.addContent(fontPenElem);
    }

    SymbolStyle symbol = rendition.getSymbol();
    if (symbol != null)
    {
      Element symbolElem = new Element("Symbol");
      // Character and size are always written, because readTabStyle requires both.
      symbolElem.setAttribute("character", Character.toString(symbol.getChar()));
      symbolElem.setAttribute("size", Integer.toString(symbol.getPointSize()));
      writeColorAttribute(symbol.getColor(), symbolElem, "color");
      rootElement.addContent(symbolElem);
    }

    return rootElement;
  }

  /**
   * Null and black are both omitted. readTabStyle defaults a missing colour to black, so a null
   * colour reads back as black.
   */
  private static void writeColorAttribute(Color color, Element e, String attrName)
  {
    if (color != null && color.equals(Color.BLACK) == false)
      e.setAttribute(attrName, XMLUtils.createCssColor(color, false));
  }

  /**
   * Reads the Pen, Brush, Font, FontPen and Symbol children into a list of styles and builds a
   * TABRendition from it, using the same defaults that createTabStyleElement leaves out. Any parse
   * failure is wrapped in a RuntimeException.
   */
  private static Rendition readTabStyle(Element styleElement)
  {
    try
    {
      ArrayList list = new ArrayList();
      Element subElement = styleElement.getChild("Pen");
      if (subElement != null)
      {
        String attr = subElement.getAttributeValue("pattern");
        // Pattern 2 and width 1 match the values the writer omits.
        int pattern = attr == null ? 2 : Integer.parseInt(attr);
        attr = subElement.getAttributeValue("width");
        float width = attr == null ? 1 : Float.parseFloat(attr);
        attr = subElement.getAttributeValue("color");
        Color color = attr == null ? Color.BLACK: XMLUtils.createColor(attr);
        list.add(new PenStyle(width, pattern, color));
      }

      subElement = styleElement.getChild("Brush");
      if (subElement != null)
      {
        String attr = subElement.getAttributeValue("pattern");
        short pattern = attr == null ? 2 : Short.parseShort(attr);
        attr = subElement.getAttributeValue("foreground");
        Color foreground = attr == null ? Color.BLACK : XMLUtils.createColor(attr);
        attr = subElement.getAttributeValue("background");
        Color background = attr == null ? Color.BLACK : XMLUtils.createColor(attr);
        attr = subElement.getAttributeValue("transparentBackground");
        // Boolean.valueOf accepts true in any letter case; any other text gives false.
        boolean transBackground = attr == null ? false :  Boolean.valueOf(attr).booleanValue();
        list.add(new BrushStyle(foreground, background, transBackground, pattern));

        TABStyle styles[] = new TABStyle[list.size()];
        return new TABRendition((TABStyle[])list.toArray(styles));
      }

      subElement = styleElement.getChild("Font");
      if (subElement != null)
      {
        String name = subElement.getAttributeValue("name");
        list.add(new FontStyle(name));
      }

      subElement = styleElement.getChild("FontPen");
      if (subElement != null)
      {
        String attr = subElement.getAttributeValue("character");
        // Only the first character of the attribute is used.
        char ch = attr == null ? (char)0 : attr.charAt(0);
        attr = subElement.getAttributeValue("size");
        int size = Integer.parseInt(attr);
        Color foreground,background;
        attr = subElement.getAttributeValue("foreground");
        foreground = attr == null ? Color.BLACK : XMLUtils.createColor(attr);
        attr = subElement.getAttributeValue("background");
        background = attr == null ? Color.BLACK : XMLUtils.createColor(attr);

        // Each true flag adds a fixed bit value. The sum is then split into a low byte and a
        // shifted high part for the constructor.
        int flags = 0;
        attr = subElement.getAttributeValue("isBold");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags++;
        attr = subElement.getAttributeValue("hasHalo");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=256;
        attr = subElement.getAttributeValue("hasDropShadow");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=32;
        attr = subElement.getAttributeValue("hasBorder");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=16;
        attr = subElement.getAttributeValue("italics");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=2;
        attr = subElement.getAttributeValue("underline");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=4;
        attr = subElement.getAttributeValue("allcaps");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=512;
        attr = subElement.getAttributeValue("expanded");
        if (attr != null && Boolean.valueOf(attr).booleanValue())
          flags+=1024;

        // Worked example: isBold and hasHalo give flags = 1 + 256 = 257. The low byte, 257 & 0xFF,
        // is 1, and (257 & 0xFF00) >> 7 is 256 >> 7 = 2. With allcaps as well, flags is 769; the
        // low byte stays 1 and the second value is 768 >> 7 = 6.
        list.add(new FontPenStyle(ch, size, flags&0x00FF, (flags&0xFF00) >> 7, foreground, background));

        TABStyle styles[] = new TABStyle[list.size()];
        return new TABRendition((TABStyle[])list.toArray(styles));
      }

      subElement = styleElement.getChild("Symbol");
      if (subElement != null)
      {
        String attr = subElement.getAttributeValue("character");
        // The character attribute is required here, and only its first character is used.
        char ch = attr.charAt(0);
        attr = subElement.getAttributeValue("size");
        int size = Integer.parseInt(attr);
        Color color;
        attr = subElement.getAttributeValue("color");
        color = attr == null ? Color.BLACK : XMLUtils.createColor(attr);
        list.add(new SymbolStyle(ch, size, color));
      }

      // An element with none of the known children yields a TABRendition built from an empty
      // array.
      TABStyle styles[] = new TABStyle[list.size()];
      return new TABRendition((TABStyle[])list.toArray(styles));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
