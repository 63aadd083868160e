package com.zalberio.xmlprot;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Static helpers for the XML protocol: parsers, output, and CSS colors.
 */
public final class XMLUtils
{
  private static final String XML_ENCODING = "UTF-8";

  /** Resolves every external entity (DTD) to nothing, for non-validating parses. */
  private static final EntityResolver NO_DTD = new EntityResolver() {
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }
  };

  private XMLUtils() {}

  /**
   * Creates a parser; a non-validating one does not fetch the external DTDs named by DOCTYPEs.
   */
  public static SAXBuilder createSAXBuilder(boolean validate)
  {
    SAXBuilder builder = new SAXBuilder(validate);
    if (!validate)
      builder.setEntityResolver(NO_DTD);
    return builder;
  }

  /** The encoding used when none is given. */
  public static String getXmlEncoding()
  {
    return XML_ENCODING;
  }

  public static void output(Document doc, OutputStream os) throws IOException
  {
    output(doc, os, XML_ENCODING, false);
  }

  public static void output(Document doc, OutputStream os, String encoding) throws IOException
  {
    output(doc, os, encoding, false);
  }

  /** Writes the document with its XML declaration in the given encoding; the stream stays open. */
  public static void output(Document doc, OutputStream os, String encoding, boolean indent) throws IOException
  {
    XMLOutputter out = indent ? new XMLOutputter("  ", true, encoding) : new XMLOutputter("", false, encoding);
    out.output(doc, os);
    os.flush();
  }

  public static String outputString(Element e)
  {
    return new XMLOutputter().outputString(e);
  }

  public static String outputString(Document doc)
  {
    return outputString(doc, XML_ENCODING);
  }

  /** The document as text, its declaration naming the given encoding. */
  public static String outputString(Document doc, String encoding)
  {
    return new XMLOutputter("", false, encoding).outputString(doc);
  }

  /** A new list holding a clone of each element. */
  public static List copyChildren(List elements)
  {
    List copy = new ArrayList(elements.size());
    for (Iterator it = elements.iterator(); it.hasNext();)
      copy.add(((Element) it.next()).clone());
    return copy;
  }

  /**
   * A CSS color: with hex true "#rrggbb", else "rgb(r,g,b)". Alpha is not carried.
   */
  public static String createCssColor(Color c, boolean hex)
  {
    if (hex) {
      String s = Integer.toHexString(c.getRGB() & 0xFFFFFF);
      return "#000000".substring(0, 7 - s.length()) + s;
    }
    return "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
  }

  /**
   * Reads "#rgb", "#rrggbb" or "rgb(r,g,b)" (numbers or percentages).
   * @throws IllegalArgumentException on any other text.
   */
  public static Color createColor(String css)
  {
    String s = css.trim();
    if (s.startsWith("#")) {
      String h = s.substring(1);
      if (h.length() == 3)
        h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
      if (h.length() != 6)
        throw new IllegalArgumentException("Bad color: " + css);
      return new Color(Integer.parseInt(h, 16));
    }
    if (s.startsWith("rgb(") && s.endsWith(")")) {
      String[] parts = s.substring(4, s.length() - 1).split(",");
      if (parts.length != 3)
        throw new IllegalArgumentException("Bad color: " + css);
      int[] v = new int[3];
      for (int i = 0; i < 3; i++) {
        String p = parts[i].trim();
        v[i] = p.endsWith("%") ? (int) Math.round(Double.parseDouble(p.substring(0, p.length() - 1)) * 2.55)
                               : Integer.parseInt(p);
      }
      return new Color(v[0], v[1], v[2]);
    }
    throw new IllegalArgumentException("Bad color: " + css);
  }
}
