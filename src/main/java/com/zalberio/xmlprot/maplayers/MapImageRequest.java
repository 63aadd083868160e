package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.csys.UnitXmlCreator;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jdom.Element;

/** This class encapsulates a MapImageRequest element.
 */
public class MapImageRequest
{
  /** the bits used to represent double zero. */
  private static final long zeroBits = Double.doubleToLongBits(0.0);
  /** keeps a reference to the map layer list to avoid creating the
   * list many times. */
  private List layers = null;
  /** keeps the image height. */
  private int imageHeight = -1;
  /** keeps the image width. */
  private int imageWidth = -1;
  /** keeps the number of colors to draw. */
  private int numberOfColors = -1;
  /** keeps the image background color. */
  private Color backgroundColor = null;
  /** keeps the image format. */
  private String imageFormat = null;
  /** keeps the map coord sys. */
  private CoordSys mapCoordSys = null;
  /** keeps the image coord sys. */
  private CoordSys imageCoordSys = null;
  /** keeps the map bounds. */
  private DoubleRect mapBounds = null;
  /** keeps meters per pixel. */
  private LinearUnit metersPerPixel = null;
  /** keeps the given map bounds because mapBounds may be altered if it
   * is degenerate. */
  private DoubleRect rawMapBounds = null;
  /** keeps the zoom from map bounds, if present. */
  private Distance zoom = null;
  /** keeps the svg rendering data, if present. */
  private SvgConditions svgConditions;
  /** keeps the transparency. */
  private double transparency = -1.;
  /** keeps a record of whether the request is standard
   * behavior or WMS behavior. */
  private Boolean standardHandling = null;
  /** keeps a record of whether the handling is not WMS. */
  private Boolean notWmsHandling = null;
  /** keeps a record of whether there is at least one WMS layer in the request. */
  private Boolean wmsLayerPresent = null;
  /** keeps a record of whether the handling attribute has been set to WMS. */
  private Boolean wmsHandling = null;
  /** keeps the render speed. */
  private Rendering rendering = null;

  /** keeps the MapImageRequest element. */
  private Element mapImageRequest = null;
  /** keeps the ImageConditions element. */
  private Element imageConditions = null;
  /** keeps the ResponseConstraints element. */
  private Element responseConstraints = null;
  /** keeps the ImageSize element.*/
  private Element imageSize = null;
  /** keeps the MapBounds element.*/
  private Element mapBoundsElement = null;
  /** keeps the MapCoordSys element. */
  private Element mapCoordSysElement = null;
  /** keeps the ImageCoordSys element. */
  private Element imageCoordSysElement = null;

  /** creates a new MapImageRequest.
   * @param mapImageRequest the MapImageRequest element.
   */
  public MapImageRequest(Element mapImageRequest)
  {
    // Constructed without the flag, WMS layer presence stays null, so hasWmsLayer scans the layer
    // list on its first call.
    this.mapImageRequest = mapImageRequest;
  }

  /** creates a new MapImageRequest.
   * @param mapImageRequest the MapImageRequest element.
   * @param wmsLayerPresent whether there is at least one WMS layer in the request.
   */
  public MapImageRequest(Element mapImageRequest, boolean wmsLayerPresent)
  {
    // The given flag fills the cache up front, so hasWmsLayer does not scan the layer list unless
    // setMapLayerList replaces it.
    this.mapImageRequest = mapImageRequest;
    this.wmsLayerPresent = wmsLayerPresent;
  }

  /** returns the MapImageRequest element. */
  public Element getMapImageRequest()
  {
    return mapImageRequest;
  }

  /** sets the number of image colors in ther request.
   */
  public void setNumberOfColors(int numberOfColors)
  {
    // The element text is written before the cache, so the NumberOfColors child must already exist
    // or nothing is cached.
    getImageConditions().getChild("NumberOfColors").setText(String.valueOf(numberOfColors));
    this.numberOfColors = numberOfColors;
  }

  /**
   * Cached after the first lookup; null when the request has no ImageConditions child.
   */
  public Element getImageConditions()
  {
    if (imageConditions == null)
      imageConditions = mapImageRequest.getChild("ImageConditions");
    return imageConditions;
  }

  /**
   * Caches the child list of MapImageRequestLayerList, which must be present.
   */
  public List getMapLayerList()
  {
    if (layers == null)
      layers = mapImageRequest.getChild("MapImageRequestLayerList").getChildren("MapImageRequestLayer");
    return layers;
  }

  /** returns true if a particular map layer uses a WMS data provider, false otherwise.
   */
  public static boolean isWMSLayer(Element mapLayer)
  {
    Element connection = mapLayer.getChild("Connection");
    String dataProvider = null;
    if (connection != null)
      dataProvider = DataProviderFactory.getUrlScheme(connection);
    return "wms".equals(dataProvider);
  }

  /**
   * Replaces every MapImageRequestLayer under this request with clones from mapLayerList. The
   * cached list then holds the clones added here.
   */
  public void setMapLayerList(Element mapLayerList)
  {
    Element layerListElement = mapImageRequest.getChild("MapImageRequestLayerList");
    layerListElement.removeChildren("MapImageRequestLayer");
    List children = mapLayerList.getChildren("MapImageRequestLayer");
    for (Iterator itr = children.iterator(); itr.hasNext();)
    {
      Element mapImageRequestLayer = (Element)itr.next();
      layerListElement.addContent((Element)mapImageRequestLayer.clone());
    }
    layers = layerListElement.getChildren("MapImageRequestLayer");
    wmsLayerPresent = null;
    standardHandling = null;
  }

  /**
   * Returns the image height, in pixels.
   *
   * @return The image height, in pixels.
   */
  public int getImageHeight()
  {
    // -1 marks "not read yet". The text is parsed as a double and truncated, so "600.7" gives 600.
    if (imageHeight == -1)
      imageHeight = (int)Double.parseDouble(getImageSize().getChild("ImageHeight").getTextTrim());
    return imageHeight;
  }


  /**
   * Returns the image width, in pixels.
   *
   * @return The imaeg width, in pixels.
   */
  public int getImageWidth()
  {
    if (imageWidth == -1)
      imageWidth = (int)Double.parseDouble(getImageSize().getChild("ImageWidth").getTextTrim());
    return imageWidth;
  }

  /**
   * Returns maximum number of colors in a returned image.
   */
  public int getNumberOfColors()
  {
    if (numberOfColors == -1)
    {
      Element element = mapImageRequest.getChild("ImageConditions").getChild("NumberOfColors");
      // Unlike the image size, this is parsed as an integer, so "256.0" throws
      // NumberFormatException.
      numberOfColors = Integer.parseInt(element.getTextTrim());
    }
    return numberOfColors;
  }


  /**
   * Returns the background color of the map image.
   *
   * @return The desired background color of the map image.
   */
  public Color getBackgroundColor() throws Exception
  {
    if (backgroundColor == null)
    {
      String color = getImageConditions().getChild("BackgroundColor").getTextTrim();
      // The text is tried first as a color XMLUtils understands. If that throws, it is read as a
      // decimal packed RGB value, e.g. "16711680" (0xFF0000) gives opaque red. Text that fits
      // neither form throws NumberFormatException.
      try
      {
        backgroundColor = XMLUtils.createColor(color);
      }
      catch (Exception ex)
      {
        int rgb = Integer.parseInt(color);
        backgroundColor = new Color(rgb);
      }
    }
    return backgroundColor;
  }


  /**
   * Sets the background color of the map image request.
   *
   * @param color The desired background color of the map image.
   */
  public void setBackgroundColor(Color color)
  {
    // Written in the CSS form from createCssColor, while the Color object itself is cached.
    getImageConditions().getChild("BackgroundColor").setText(XMLUtils.createCssColor(color, true));
    backgroundColor = color;
  }

  /**
   * Returns the image format of the returned image.
   *
   * @return The image format of the returned image.
   */
  public String getImageFormat()
  {
    if (imageFormat == null)
      imageFormat = getImageConditions().getChild("ImageFormat").getTextTrim();
    return imageFormat;
  }


  /**
   * Sets the image format of the returned image.
   *
   * @param imageFormat The desired image format of the returned image.
   */
  public void setImageFormat(String imageFormat)
  {
    getImageConditions().getChild("ImageFormat").setText(imageFormat);
    this.imageFormat = imageFormat;
  }

  /** returns the map coordinate system element. */
  public Element getMapCoordSysElement()
  {
    if (mapCoordSysElement == null)
      mapCoordSysElement = mapImageRequest.getChild("MapCoordSys");
    return mapCoordSysElement;
  }

  /**
   * Returns the coordinate system of the map, with the raster transform
   * from the MapCoordSys element applied.
   *
   * @throws Exception if the coordinate system cannot be created.
   */
  public CoordSys getMapCoordSys() throws Exception
  {
    if (mapCoordSys == null)
    {
      Element mapCoordSysElement = getMapCoordSysElement();

      // The coordinate system is built from CoordinateReferenceSystem first; the raster transform
      // from MapCoordSys is applied to that result.
      Element coordSysElement = mapCoordSysElement.getChild("CoordinateReferenceSystem");
      mapCoordSys = CoordSysXMLCreator.createCoordSys(coordSysElement);
      mapCoordSys = LayerXmlUtils.applyRasterTransform(mapCoordSysElement, mapCoordSys);
    }
    return mapCoordSys;
  }

  /** returns the map bounds given in the query. */
  private DoubleRect getRawMapBounds() throws Exception
  {
    if (rawMapBounds == null)
    {
      Element mapBounds = getMapBoundsElement();
      // Kept apart from mapBounds so getImageCoordSys always sees the bounds as given, even after
      // getMapBounds replaced degenerate ones.
      rawMapBounds = LayerXmlUtils.getMapBounds(mapBounds, getMapCoordSys());
    }

    return rawMapBounds;
  }

  /**
   * Returns the map bounds. In some cases, the map bounds may need to be
   * altered, such as when a degenerate rectangle is given.
   */
  public DoubleRect getMapBounds() throws Exception
  {
    if (mapBounds == null)
    {
      mapBounds = getRawMapBounds();
      // Zero width or height: the image rectangle 0,0,width,height is mapped into map units.
      // getImageCoordSys uses the raw bounds, so calling it here does not loop back into
      // getMapBounds.
      if (isDegenerate(mapBounds))
      {
        // no bounds were given, or they were degenerate.
        // therefore calculate bounds based on the arbitrary image rectangle.
        DoubleRect imageRect = new DoubleRect(0, 0, getImageWidth(),
                                                         getImageHeight());
        // the mapCoordSys uses different units from the imageCoordSys.
        // convert the image rect units to the map units and set the bounds.
        mapBounds = new DoubleRect(imageRect);
        // The result is read from mapBounds, so forward is relied on to update the rectangle it is
        // given.
        new CoordTransform(getImageCoordSys(), getMapCoordSys()).forward(mapBounds);
      }
    }
    return mapBounds;
  }

  /** if the image coord sys is not explicitly set then we need to set it in this method. */
  public CoordSys getImageCoordSys() throws Exception
  {
    if (imageCoordSys == null)
    {
      // Called only to fill the imageCoordSysElement field tested below.
      getImageCoordSysElement();
      if (imageCoordSysElement == null)
      {
        DoubleRect bounds = null;
          DoubleRect imageRect = new DoubleRect(0, 0, getImageWidth(),
                                                         getImageHeight());
          // Pixel skew is requested unless Handling is WMS. With a WMS layer or WMS handling,
          // degenerate bounds turn it back on.
          boolean advisablySpecifyPixelSkew = isNotWmsHandling();
          bounds = getRawMapBounds();
          if (hasWmsLayer() || isWmsHandling())
          {
            if (isDegenerate(bounds))
              advisablySpecifyPixelSkew = true;
          }
          // Derived from the raw bounds mapped onto the image rectangle, using the vertical center
          // of those bounds.
          imageCoordSys =
            new CoordSys(getMapCoordSys(),
                         bounds,
                         imageRect,
                         4,
                         advisablySpecifyPixelSkew,
                         isStandardHandling(),
                         bounds.center().y,
                         1);
      }
      else
      {
        imageCoordSys = CoordSysXMLCreator.createCoordSys(imageCoordSysElement);
      }
    }

    return imageCoordSys;
  }

  /** returns true if the given rectangle is degenerate. */
  private final static boolean isDegenerate(DoubleRect rect)
  {
    // Compares bit patterns, so only exactly +0.0 counts: -0.0, NaN and tiny widths are not
    // degenerate.
    return (Double.doubleToLongBits(rect.height()) == zeroBits ||
            Double.doubleToLongBits(rect.width()) == zeroBits);
  }

  /**
   * Returns the element containing information about the desired language
   * to use for results returned in the image.
   */
  public Element getResponseConstraints()
  {
    if (responseConstraints == null)
      responseConstraints = mapImageRequest.getChild("MapImageResponseConstraints");
    return responseConstraints;
  }

  /**
   * Returns the locale that should be used for rendering an image.
   *
   * @return The locale to be used for rendering an image.
   */
  public Locale getResponseLocale()
  {
    Locale locale = null;
    // isResponseConstraintsPresent fills responseConstraints, so the field is non-null on the next
    // line.
    if (isResponseConstraintsPresent())
      locale = createLocale(responseConstraints.getAttributeValue("Locale"));
    // A missing element or Locale attribute falls back to the JVM default locale.
    if (locale == null)
    {
      locale = Locale.getDefault();
    }
    return locale;
  }

  /** create a locale from the given string.
   */
  public static final Locale createLocale(String localeString)
  {
    Locale locale = null;
    if (localeString != null)
    {
      // Splits on underscores: "en" gives a language only, "en_US" adds a country, and "en_US_X"
      // adds a variant. Tokens past the third are ignored, and empty tokens between repeated
      // underscores are skipped.
      StringTokenizer tokenizer = new StringTokenizer(localeString, "_");
      String items[] = new String[tokenizer.countTokens()];
      for (int index = 0; index < items.length; index++)
      {
         items[index] = tokenizer.nextToken();
      }
      if (items.length == 0)
        locale = null;
      else if (items.length == 1)
        locale = new Locale(items[0], "");
      else if (items.length == 2)
         locale = new Locale(items[0], items[1]);
      else
      {
        locale = new Locale(items[0], items[1], items[2]);
      }
    }
    return locale;
  }

  /** returns true if a query has response constraints.
   */
  public boolean isResponseConstraintsPresent()
  {
    return getResponseConstraints() != null;
  }

  /**
   * Returns the element containing information about the image size.
   */
  public Element getImageSize()
  {
    if (imageSize == null)
      imageSize = getImageConditions().getChild("ImageSize");
    return imageSize;
  }

  /** returns the MapBounds element. */
  public Element getMapBoundsElement()
  {
    if (mapBoundsElement == null)
      mapBoundsElement = mapImageRequest.getChild("MapBounds");
    return mapBoundsElement;
  }

  /** returns the meters per pixel in the image. */
  public LinearUnit getMetersPerPixel() throws Exception
  {
    if (metersPerPixel == null)
    {
      DoubleRect imageRect = new DoubleRect(0, 0, getImageWidth(),
                                                         getImageHeight());
      // Called for its side effect: it fills mapBounds and, through getMapCoordSys, mapCoordSys,
      // both read directly below.
      getMapBounds();
      double xOffset = this.mapBounds.width() / 2.0;
      double xCenter = this.mapBounds.xmin + xOffset;
      // Measures the vertical extent in meters along the horizontal center. For example, 30000 m
      // over a 600 pixel image gives 50 meters per pixel.
      double mapMeters = mapCoordSys.cartesianDistance(xCenter, this.mapBounds.ymin, xCenter, this.mapBounds.ymax, LinearUnit.meter);

      metersPerPixel = new LinearUnit("metersPerPixel", "mpp", mapMeters/imageRect.height());
    }
    return metersPerPixel;
  }

  /** returns the ImageCoordSys element. */
  public Element getImageCoordSysElement()
  {
    if (imageCoordSysElement == null)
    {
      imageCoordSysElement = mapImageRequest.getChild("ImageCoordSys");
    }
    return imageCoordSysElement;
  }

  /**
   * If mapBounds is specified as a zoom, then this method
   * returns the given zoom. Otherwise, it returns null.
   */
  public Distance getZoom()
  {
    if (zoom == null)
    {
      Element mapBoundsElement = getMapBoundsElement();
      // A zoom exists only when MapBounds has a Point child. Otherwise null is returned and the
      // check repeats on each call. With a Point, ZoomLevel needs LinearUnit and ZoomHeight
      // children.
      Element pointElement = mapBoundsElement.getChild("Point");
      if (pointElement != null)
      {
        Element zoomLevelElement = mapBoundsElement.getChild("ZoomLevel");
        Element linearUnitElement = zoomLevelElement.getChild("LinearUnit");
        String zoomString = zoomLevelElement.getChild("ZoomHeight").getText();
        double zoomValue = Double.parseDouble(zoomString);
        LinearUnit unit = UnitXmlCreator.createLinearUnit(linearUnitElement);
        zoom = new Distance(zoomValue, unit);
      }
    }
    return zoom;
  }

  /**
   * Returns svg conditions or null.
   *
   * @return The svg conditions or null.
   */
  public SvgConditions getSvgConditions()
  {
    if (svgConditions == null)
    {
      Element element = getImageConditions().getChild("SvgConditions");
      if (element != null)
        svgConditions = new SvgConditions(element);
    }
    return svgConditions;
  }

  /** returns the transparency. */
  public double getTransparency()
  {
    // -1 marks "not read yet"; Transparency must hold a number.
    if (transparency == -1.)
    {
      transparency = Double.parseDouble(getImageConditions().getChildTextTrim("Transparency"));
    }
    return transparency;
  }

  /** sets the transparency. */
  public void setTransparency(double transparency)
  {
    // Written with Double.toString, e.g. 0.5 becomes "0.5".
    getImageConditions().getChild("Transparency").setText(Double.toString(transparency));
    this.transparency = transparency;
  }

  /** returns true if this is a standard (non-WMS) server request. */
  private boolean isStandardHandling()
  {
    if (standardHandling == null)
    {
      // Standard only when neither the Handling attribute nor any layer is WMS.
      standardHandling = !(isWmsHandling() || hasWmsLayer()) ? Boolean.TRUE : Boolean.FALSE;
    }
    return standardHandling;
  }

  /** returns true if the handling is not WMS. */
  private boolean isNotWmsHandling()
  {
    if (notWmsHandling == null)
    {
      notWmsHandling = isWmsHandling() ? Boolean.FALSE : Boolean.TRUE;
    }
    return notWmsHandling;
  }

  /** returns true if this is a WMS HandlingMode specified in the request.
   */
  private boolean isWmsHandling()
  {
    if (wmsHandling == null)
    {
      // The Handling match ignores case; a missing attribute gives false.
      wmsHandling = "wms".equalsIgnoreCase(mapImageRequest.getAttributeValue("Handling")) ? Boolean.TRUE : Boolean.FALSE;
    }
    return wmsHandling;
  }

  /** returns true if there is at least one WMS layer to be rendered. */
  private boolean hasWmsLayer()
  {
    if (wmsLayerPresent == null)
    {
      boolean wmsLayerPresent = false;

      // Stops at the first WMS layer; an empty layer list gives false.
      for (Iterator itr = getMapLayerList().iterator(); itr.hasNext();)
      {
        Element layer = (Element)itr.next();
        wmsLayerPresent = isWMSLayer(layer);
        if (wmsLayerPresent)
          break;
      }
      this.wmsLayerPresent = wmsLayerPresent ? Boolean.TRUE : Boolean.FALSE;
    }
    return wmsLayerPresent;
  }

  /** returns the rendering mode. */
  public Rendering getRendering()
  {
    if (rendering == null)
    {
      Element element = getImageConditions().getChild("Rendering");
      // A missing Rendering element gives DEFAULT; the text is matched without regard to case.
      if (element == null)
        rendering = Rendering.DEFAULT;
      else
      {
        String speed = element.getTextTrim();
        if ("SPEED".equalsIgnoreCase(speed))
          rendering = Rendering.SPEED;
        else if ("QUALITY".equalsIgnoreCase(speed))
          rendering = Rendering.QUALITY;
        else if ("default".equalsIgnoreCase(speed))
          rendering = Rendering.DEFAULT;
      }
    }
    return rendering;
  }
}
