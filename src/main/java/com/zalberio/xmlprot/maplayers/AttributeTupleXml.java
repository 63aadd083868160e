/*
 * Parses an AttNameTypedTuple into two index-aligned arrays, in document order. Column names come
 * from each AttName's trimmed text, and integer type codes come from its Type attribute.
 */
package com.zalberio.xmlprot.maplayers;

import java.util.List;

import org.jdom.Element;

/**
 * Reads an AttNameTypedTuple: AttName[@Type]* as MapCommonElements.createAnnotationTableInfo writes it.
 */
public class AttributeTupleXml
{
  private final String[] names;
  private final int[] types;

  public AttributeTupleXml(Element attNameTypedTuple)
  {
    List atts = attNameTypedTuple.getChildren("AttName");
    names = new String[atts.size()];
    types = new int[atts.size()];
    for (int i = 0; i < names.length; i++) {
      Element a = (Element) atts.get(i);
      names[i] = a.getTextTrim();
      // A missing or non-numeric Type makes parseInt throw, so the whole tuple fails.
      types[i] = Integer.parseInt(a.getAttributeValue("Type"));
    }
  }

  public String[] getColumnNames()
  {
    // The field array itself is returned, so a caller that changes it changes this tuple.
    return names;
  }

  public int[] getColumnTypes()
  {
    return types;
  }
}
