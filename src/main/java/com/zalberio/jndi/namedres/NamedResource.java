package com.zalberio.jndi.namedres;

import com.zalberio.xmlprot.maplayers.StyleConverter;
import com.zalberio.xmlprot.maplayers.StyleType;

import java.io.Serializable;
import java.util.Calendar;

import javax.naming.NamingException;

import org.jdom.Element;

/**
 * An item of a named-resource repository: a resource (an XML element, with its DTD version,
 * metadata and info) or a context, at a path under a name.
 * <p>
 * XML form (toXML / set), inside the given parent: @Path, @Name, @Context="true" for a context;
 * Metadata &gt; element; ResourceDTD (text); ResourceXML &gt; element; ResourceInfo[@Timestamp ms].
 */
public class NamedResource implements Serializable
{
  private static final int NAME = 1, METADATA = 2, DTD = 4, XML = 8, KIND = 0x10, INFO = 0x20;

  private String path = "";
  private String name;
  private boolean context;
  private Element element;
  private String version;
  private Element metadata;
  private NamedResourceInfo info;

  public NamedResource() {}

  /**
   * A resource holding element, with the system id of its DTD and its metadata (both nullable).
   */
  public NamedResource(Element element, String version, Element metadata)
  {
    this.element = element;
    this.version = version;
    this.metadata = metadata;
  }

  /** A context, for repositories. */
  public NamedResource(String path, String name, boolean context)
  {
    setPath(path);
    this.name = name;
    this.context = context;
  }

  /**
   * The parts toXML writes: name always (1), metadata 2, DTD 4, XML 8, kind 0x10 (whether it is
   * a context; set for responses), info 0x20.
   */
  public static int computeConstraints(boolean metadata, boolean dtd, boolean xml, boolean info, boolean kind)
  {
    return NAME | (metadata ? METADATA : 0) | (dtd ? DTD : 0) | (xml ? XML : 0) | (info ? INFO : 0) | (kind ? KIND : 0);
  }

  public Element getElement()
  {
    return element;
  }

  /** The DTD system id of the element. */
  public String getVersion()
  {
    return version;
  }

  /** A Rendition for a style element, else the element itself. */
  public Object getObject()
  {
    if (element != null && StyleConverter.getStyleType(element) != StyleType.UNKNOWN)
      return StyleConverter.createRendition(element);
    return element;
  }

  public boolean isContext()
  {
    return context;
  }

  public String getPath()
  {
    return path;
  }

  public String getName()
  {
    return name;
  }

  /** composeName(path, name). */
  public String getFullName()
  {
    try {
      return NamedResourceUtil.composeName(path, name);
    }
    catch (NamingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public void setPath(String path)
  {
    this.path = path == null ? "" : path;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public NamedResourceInfo getInfo()
  {
    return info;
  }

  public void setInfo(NamedResourceInfo info)
  {
    this.info = info;
  }

  /** Reads what toXML wrote into the given element. */
  public void set(Element e)
  {
    setPath(e.getAttributeValue("Path"));
    name = e.getAttributeValue("Name");
    context = "true".equals(e.getAttributeValue("Context"));
    Element m = e.getChild("Metadata");
    metadata = (m == null || m.getChildren().isEmpty()) ? null : (Element) ((Element) m.getChildren().get(0)).clone();
    version = e.getChildText("ResourceDTD");
    Element x = e.getChild("ResourceXML");
    element = (x == null || x.getChildren().isEmpty()) ? null : (Element) ((Element) x.getChildren().get(0)).clone();
    Element i = e.getChild("ResourceInfo");
    info = null;
    if (i != null) {
      Calendar ts = null;
      if (i.getAttributeValue("Timestamp") != null) {
        ts = Calendar.getInstance();
        ts.setTimeInMillis(Long.parseLong(i.getAttributeValue("Timestamp")));
      }
      info = new NamedResourceInfo(ts);
    }
  }

  /** Writes the parts chosen by constraints (see computeConstraints) into parent. */
  public void toXML(Element parent, int constraints)
  {
    parent.setAttribute("Path", path);
    if (name != null)
      parent.setAttribute("Name", name);
    if ((constraints & KIND) != 0 && context)
      parent.setAttribute("Context", "true");
    if ((constraints & METADATA) != 0 && metadata != null)
      parent.addContent(new Element("Metadata").addContent((Element) metadata.clone()));
    if ((constraints & DTD) != 0 && version != null)
      parent.addContent(new Element("ResourceDTD").setText(version));
    if ((constraints & XML) != 0 && element != null)
      parent.addContent(new Element("ResourceXML").addContent((Element) element.clone()));
    if ((constraints & INFO) != 0 && info != null) {
      Element i = new Element("ResourceInfo");
      if (info.getTimestamp() != null)
        i.setAttribute("Timestamp", Long.toString(info.getTimestamp().getTimeInMillis()));
      parent.addContent(i);
    }
  }
}
