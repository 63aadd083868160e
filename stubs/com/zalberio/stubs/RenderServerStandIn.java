// Stand-in: the remote render server at the URL given to MapXtremeImageRenderer,
// EncodedImageRenderer, CompositeRenderer, ServerCapability and CacheManager.clearServerCache.
// Test use only: an HTTP endpoint on 127.0.0.1 (getURL) in front of RenderServletStandIn.
package com.zalberio.stubs;

import java.io.IOException;

import org.jdom.Document;

public class RenderServerStandIn extends HttpHostStandIn
{
  /** The servlet that does the work. */
  public final RenderServletStandIn servlet = new RenderServletStandIn();

  public RenderServerStandIn() throws IOException
  {
  }

  protected void answer(Document request, ServletResponseStandIn response) throws Exception
  {
    servlet.answer(request, response);
  }
}
