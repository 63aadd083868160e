// Stand-in: the HTTP side of the remote hosts that the client code posts XML requests to (the
// render server and the named-resource repository). Test use only; listens on 127.0.0.1.
package com.zalberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.Document;

/**
 * An HTTP endpoint on 127.0.0.1 and a free port: each POSTed XML document is handed to
 * answer, whose servlet-style reply (status, headers, body) is sent back.
 */
public abstract class HttpHostStandIn implements HttpHandler
{
  private final HttpServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool();

  protected HttpHostStandIn() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this);
    server.setExecutor(threads);
    server.start();
  }

  /** Writes the reply to the request document. */
  protected abstract void answer(Document request, ServletResponseStandIn response) throws Exception;

  /** The URL the client code is pointed at. */
  public String getURL()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop()
  {
    server.stop(0);
    threads.shutdown();
  }

  public void handle(HttpExchange ex) throws IOException
  {
    ServletResponseStandIn response = new ServletResponseStandIn();
    try {
      answer(XMLUtils.createSAXBuilder(false).build(ex.getRequestBody()), response);
    }
    catch (Exception e) {
      response.sendError(500, e.toString());
    }
    for (Iterator it = response.getHeaders().entrySet().iterator(); it.hasNext();) {
      Map.Entry h = (Map.Entry) it.next();
      ex.getResponseHeaders().set((String) h.getKey(), (String) h.getValue());
    }
    byte[] body = response.getBody();
    ex.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }
}
