/*
 * Converts coordinate systems, rectangles, raster renditions, attributes and renditions to and
 * from ParamList key/value lists. Each writer has a matching reader that uses the same private key
 * constants, so a list built by one method can be turned back into the object by its partner.
 * Raster settings are written only when they differ from their defaults, and the reader supplies
 * those same defaults for missing keys. Attributes travel as a type code, a string value and a
 * null flag, and are parsed back according to the type code.
 */
package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.UnsupportedTypeException;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.text.DateFormat;
import java.util.Date;

/**
 * Utility class to convert common data types to ParamLists, and vice-versa.
 */
public class ParamConverter
{
  /**
   * These key strings are shared by each writer and its reader, so renaming one changes both sides
   * together.
   */
  private static final String COORDSYS_KEY = "coordsys";
  private static final String XMIN_KEY = "xmin";
  private static final String YMIN_KEY = "ymin";
  private static final String XMAX_KEY = "xmax";
  private static final String YMAX_KEY = "ymax";
  private static final String BRIGHTNESS_KEY = "brightness";
  private static final String CONTRAST_KEY = "contrast";
  private static final String GRAYSCALE_KEY = "grayscale";
  private static final String TRANSPARENCY_TOGGLE_KEY = "transparency_toggle";
  private static final String TRANSPARENCY_BGR_KEY = "transparency_bgr";
  private static final String TRANSLUCENCY_KEY = "translucency";
  private static final String TYPE_KEY = "type";
  private static final String VALUE_KEY = "value";
  private static final String IS_NULL_KEY = "is_null";
  
  /**
   * Private so the class is never instantiated; every member is static.
   */
  private ParamConverter() 
  {}

  public static ParamList createParamList(CoordSys coordsys)
  {
    ParamList l = new ParamList();
    // The coordsys is stored as a single string, and createCoordSys hands that same string to
    // CoordSys.createFromPRJ.
    l.put(COORDSYS_KEY, coordsys.computeMapInfoString(false));
    return l;
  }

  public static CoordSys createCoordSys(ParamList l)
    throws Exception
  {
    return CoordSys.createFromPRJ(l.getString(COORDSYS_KEY));
  }

  public static ParamList createParamList(DoubleRect rect)
  {
    ParamList l = new ParamList();
    l.put(XMIN_KEY, rect.xmin);
    l.put(YMIN_KEY, rect.ymin);
    l.put(XMAX_KEY, rect.xmax);
    l.put(YMAX_KEY, rect.ymax);
    return l;
  }

  public static DoubleRect createDoubleRect(ParamList l)
    throws Exception
  {
    return new DoubleRect(l.getDouble(XMIN_KEY), l.getDouble(YMIN_KEY),
                          l.getDouble(XMAX_KEY), l.getDouble(YMAX_KEY));
  }

  public static final ParamList createParamList(RasterRendition rr)
  {
    ParamList params = new ParamList() ;
    int n;
    boolean b;
    
    // Each setting is skipped when the rendition holds null and also when it equals its default.
    // For example, brightness 50 adds no key, while brightness 70 stores 70. The casts require
    // Integer or Boolean values, or a ClassCastException is thrown.
    Object obj = rr.getValue(RasterRendition.BRIGHTNESS);
    if (obj != null)
    {
      n = ((Integer) obj).intValue();
      if (n != 50)
        params.put(BRIGHTNESS_KEY, n);
    }
    obj = rr.getValue(RasterRendition.CONTRAST);
    if (obj != null)
    {
      n = ((Integer) obj).intValue();
      if (n != 50)
        params.put(CONTRAST_KEY, n);
    }
    obj = rr.getValue(RasterRendition.GRAYSCALE);
    if (obj != null)
    {
      b = ((Boolean) obj).booleanValue();
      if (b)
        params.put(GRAYSCALE_KEY, b);
    }
    obj = rr.getValue(RasterRendition.TRANSPARENCY_TOGGLE);
    if (obj != null)
    {
      b = ((Boolean) obj).booleanValue();
      if (b)
        params.put(TRANSPARENCY_TOGGLE_KEY, b);
    }
    obj = rr.getValue(RasterRendition.TRANSPARENCY);
    if (obj != null)
    {
      n = ((Integer) obj).intValue();
      if (n != -1)
        params.put(TRANSPARENCY_BGR_KEY, n);
    }
    obj = rr.getValue(RasterRendition.TRANSLUCENCY);
    if (obj != null)
    {
      n = ((Integer) obj).intValue();
      if (n != 255)
        params.put(TRANSLUCENCY_KEY, n);
    }
    return params;
  }

  public static final RasterRendition createRasterRendition(ParamList pl)
  {
    RasterRendition r = new RasterRendition();
    // These defaults match the values the writer omits. For example, a list holding only
    // contrast=80 yields brightness 50, no grayscale, transparency -1 and translucency 255.
    r.setValue(RasterRendition.BRIGHTNESS, pl.getInt(BRIGHTNESS_KEY, 50));
    r.setValue(RasterRendition.CONTRAST, pl.getInt(CONTRAST_KEY, 50));
    r.setValue(RasterRendition.GRAYSCALE, pl.getBoolean(GRAYSCALE_KEY, false));
    r.setValue(RasterRendition.TRANSPARENCY_TOGGLE, 
               pl.getBoolean(TRANSPARENCY_TOGGLE_KEY, false));
    r.setValue(RasterRendition.TRANSPARENCY, pl.getInt(TRANSPARENCY_BGR_KEY, -1));
    r.setValue(RasterRendition.TRANSLUCENCY, pl.getInt(TRANSLUCENCY_KEY, 255));
    return r;
  }

  public static final ParamList getParamList(Attribute obj)
  {
    ParamList pl = new ParamList();
    // The value is stored as its string form, and getAttribute parses it back using the type code.
    pl.put(TYPE_KEY, obj.getType());
    pl.put(VALUE_KEY, obj.getString());
    pl.put(IS_NULL_KEY, obj.isNull());
    return pl;
  }

  public static final Attribute getAttribute(ParamList pl)
    throws Exception
  {
    int attrType = pl.getInt(TYPE_KEY);
    // A true is_null flag makes the value null whatever the value key holds; a missing flag counts
    // as false.
    String strValue = pl.getBoolean(IS_NULL_KEY, false) ? null :
      pl.getString(VALUE_KEY);

    Attribute dpobj = null;
    // attribute type codes: boolean, integer, double, string, date
    switch (attrType)
    {
      case Attribute.TYPE_BOOLEAN:
        // new Boolean(null) yields false, whereas Integer.parseInt and Double.parseDouble throw on
        // a null string.
        dpobj = new Attribute(new Boolean(strValue).booleanValue());
        break;
      case Attribute.TYPE_INT:
        dpobj = new Attribute(Integer.parseInt(strValue));
        break;
      case Attribute.TYPE_DOUBLE:
        dpobj = new Attribute(Double.parseDouble(strValue));
        break;
      case Attribute.TYPE_STRING:
        dpobj = new Attribute(strValue);
        break;
      case Attribute.TYPE_DATE:
      {
        // Dates are parsed with the default locale's date format, so parse throws ParseException
        // when the text does not match it.
        Date date = strValue != null ? DateFormat.getDateInstance().parse(strValue) :
          null;
        dpobj = new Attribute(date);
        break;
      }

      default:
        // A type code outside the five handled cases ends in UnsupportedTypeException.
        throw new UnsupportedTypeException();
    }
    return dpobj;
  }

  public static final ParamList createParamList(Rendition rendition)
  {
    ParamList l = new ParamList();
    try
    {
      l.put("rendition", StyleConverter.createXmlString(rendition));
    }
    catch (Exception ex)
    {
      // If XML conversion fails, an empty string is stored, so createRendition later receives ""
      // for this key.
      l.put("rendition", "");
    }
    return l;
  }

  public static final Rendition createRendition(ParamList pl)
    throws Exception
  {
    return StyleConverter.createRendition(pl.getString("rendition"));
  }
}
