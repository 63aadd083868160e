package com.zalberio.xmlprot.maplayers;

import com.zalberio.util.DoublePoint;

import org.jdom.Element;

/**
 * Writes and reads a point as Point[@X, @Y].
 */
public final class PointXMLUtils
{
  private PointXMLUtils() {}

  /**
   * @param id optional Id attribute
   * @param name optional Name attribute
   */
  public static Element createPoint(DoublePoint p, String id, String name)
  {
    Element e = new Element("Point");
    e.setAttribute("X", Double.toString(p.x));
    e.setAttribute("Y", Double.toString(p.y));
    if (id != null)
      e.setAttribute("Id", id);
    if (name != null)
      e.setAttribute("Name", name);
    return e;
  }

  public static DoublePoint parsePoint(Element point)
  {
    return new DoublePoint(Double.parseDouble(point.getAttributeValue("X")),
                           Double.parseDouble(point.getAttributeValue("Y")));
  }
}
