// Stand-in: the named-resource repository server at the Context.PROVIDER_URL of the JNDI context
// from com.zalberio.jndi.namedres.NamedResourceContextFactory. Test use only: an HTTP endpoint on
// 127.0.0.1 (getURL) that runs each posted io request on a repository (an in-memory one by default).
package com.zalberio.stubs;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.jndi.namedres.NamedResourceUtil;
import com.zalberio.jndi.namedres.io.NamedResourceRequest;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;

import org.jdom.Document;

public class NamedResourceServerStandIn extends HttpHostStandIn
{
  private final NamedResourceRepository repository;

  public NamedResourceServerStandIn() throws IOException
  {
    this(new InMemoryNamedResourceRepository());
  }

  public NamedResourceServerStandIn(NamedResourceRepository repository) throws IOException
  {
    this.repository = repository;
  }

  /** The request is the document root; the reply is its response or fault. */
  protected void answer(Document request, ServletResponseStandIn response) throws Exception
  {
    NamedResourceRequest r = (NamedResourceRequest) NamedResourceUtil.createPersistable(request.getRootElement(), "Request");
    response.setContentType("text/xml");
    XMLUtils.output(new Document(r.process(repository).toXML()), response.getOutputStream(), "UTF-8");
  }
}
