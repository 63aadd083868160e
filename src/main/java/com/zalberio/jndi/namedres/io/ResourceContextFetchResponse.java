/*
 * Carries the items of one repository context to and from XML: the five-argument constructor fills
 * it on the sending side and toXML writes it, while set rebuilds the context name and items from a
 * received element. The three include flags only shape what toXML writes; set does not read them
 * back, since they are not in the XML.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * The response to a ResourceContextFetchRequest: the items of a context,
 * ResourceContextFetchResponse[@ContextName] &gt; ResourceData*.
 */
public class ResourceContextFetchResponse implements XMLSerializable
{
  private String m_context;
  private List m_resources;
  private boolean m_bIncludeMetadata;
  private boolean m_bIncludeDTD;
  private boolean m_bIncludeXML;

  public ResourceContextFetchResponse()
  {
  }

  public ResourceContextFetchResponse(String contextFullName, List namedResources, boolean metadata, boolean dtd, boolean xml)
  {
    m_context = contextFullName;
    m_resources = namedResources;
    m_bIncludeMetadata = metadata;
    m_bIncludeDTD = dtd;
    m_bIncludeXML = xml;
  }

  public void set(Element elem)
  {
    m_context = elem.getAttributeValue("ContextName");
    // Each ResourceData child becomes one NamedResource, in document order; with no such children
    // the list is empty rather than null.
    m_resources = new ArrayList();
    for (Iterator it = elem.getChildren("ResourceData").iterator(); it.hasNext();) {
      NamedResource nr = new NamedResource();
      nr.set((Element) it.next());
      m_resources.add(nr);
    }
  }

  public Element toXML()
  {
    Element e = new Element("ResourceContextFetchResponse");
    if (m_context != null)
      e.setAttribute("ContextName", m_context);
    // The three flags choose which parts of each resource go into its ResourceData element; the
    // last two arguments are fixed as false and true.
    int constraints = NamedResource.computeConstraints(m_bIncludeMetadata, m_bIncludeDTD, m_bIncludeXML, false, true);
    // m_resources must be set before toXML is called, through the constructor or set.
    for (Iterator it = m_resources.iterator(); it.hasNext();) {
      Element rd = new Element("ResourceData");
      ((NamedResource) it.next()).toXML(rd, constraints);
      e.addContent(rd);
    }
    return e;
  }

  /** The NamedResource items of the context. */
  public List getNamedResources()
  {
    return m_resources;
  }
}
