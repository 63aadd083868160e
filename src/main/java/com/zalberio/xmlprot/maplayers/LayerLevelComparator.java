package com.zalberio.xmlprot.maplayers;

import java.util.Comparator;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Orders MapImageRequestLayer elements by their int Level: ascending, or (false) highest first,
 * the drawing order. A Level that is not an int gives ClassCastException.
 */
public class LayerLevelComparator implements Comparator
{
  private final boolean ascending;

  public LayerLevelComparator(boolean ascending)
  {
    this.ascending = ascending;
  }

  public int compare(Object a, Object b)
  {
    int d = Integer.compare(level((Element) a), level((Element) b));
    return ascending ? d : -d;
  }

  private static int level(Element layer)
  {
    try {
      return layer.getAttribute("Level").getIntValue();
    }
    catch (DataConversionException ex) {
      throw new ClassCastException(ex.getMessage());
    }
  }
}
