/*
 * Serialises one NamedResource as a request and applies it to a repository: subclasses give the
 * root tag, the action name and the edit itself, and process runs the edit and wraps the outcome
 * as a response. toXML passes true for every constraint flag, so the whole resource is written.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;

import javax.naming.NamingException;

import org.jdom.Element;

/**
 * A NamedResourceRequest that edits a NamedResource: root named by getRootTagName() &gt;
 * ResourceData holding the whole resource.
 */
public abstract class ResourceEditRequest implements NamedResourceRequest
{
  private NamedResource m_namedRes;

  protected ResourceEditRequest()
  {
  }

  protected ResourceEditRequest(NamedResource nr)
  {
    m_namedRes = nr;
  }

  public void set(Element elem)
  {
    m_namedRes = new NamedResource();
    m_namedRes.set(elem.getChild("ResourceData"));
  }

  public Element toXML()
  {
    Element e = new Element(getRootTagName());
    Element rd = new Element("ResourceData");
    m_namedRes.toXML(rd, NamedResource.computeConstraints(true, true, true, true, true));
    return e.addContent(rd);
  }

  /** Edits the repository; a failure comes back as a NamedResourceFaultResponse. */
  public XMLSerializable process(NamedResourceRepository server) throws Exception
  {
    // Any exception from editResource, not only a NamingException, becomes a fault response
    // carrying its message, so the caller gets a response instead of the exception.
    try {
      editResource(server);
      // The response names the resource by getName only, not by its path.
      return new NamedResourceEditResponse(m_namedRes.getName(), getAction());
    }
    catch (Exception e) {
      return new FaultResponse("NamedResourceFaultResponse", e.getMessage());
    }
  }

  public NamedResource getNamedResource()
  {
    return m_namedRes;
  }

  protected abstract String getRootTagName();

  protected abstract void editResource(NamedResourceRepository server) throws NamingException;

  protected abstract String getAction();
}
