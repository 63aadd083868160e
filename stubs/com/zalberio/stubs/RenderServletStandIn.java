// Stand-in: the render server's servlet that the remote renderers of
// com.zalberio.mapxtreme.client (and util.CacheManager.clearServerCache) talk to, reached over
// HTTP through RenderServerStandIn or forwarded to inside a container (IntraServletContainerRenderer).
// Test use only. It does the server's work with this library: LocalRenderer draws the request,
// ImageUtil encodes it, and this library's server-side composers write the replies.
package com.zalberio.stubs;

import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.util.CacheManager;
import com.zalberio.util.CacheType;
import com.zalberio.util.MultiPartImageMimeType;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.EnvelopeComposer;
import com.zalberio.xmlprot.maplayers.JDOMComposer;
import com.zalberio.xmlprot.maplayers.MapCommonElements;
import com.zalberio.xmlprot.maplayers.MapImageRequest;
import com.zalberio.xmlprot.maplayers.MapImageResponseComposer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Answers the RequestEnvelope of a map image, server capabilities or cache-clear request; a
 * request it cannot serve gets the request type's fault reply.
 */
public class RenderServletStandIn extends HttpServlet
{
  private static final ProtocolRequestType[] TYPES =
    {ProtocolRequestType.mapImage, ProtocolRequestType.serverCapabilities, ProtocolRequestType.clearCache};
  private static final String ENCODED = "application/encodedimage+xml";

  /** The cache types this server was asked to clear, in order. */
  public final List clearedCaches = new ArrayList();

  /** A request forwarded within the container: the request document is in req_data. */
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    Object data = req.getAttribute("com.zalberio.mapxtreme.req_data");
    try {
      answer(data instanceof Document ? (Document) data
             : XMLUtils.createSAXBuilder(false).build(new StringReader((String) data)), resp);
    }
    catch (IOException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public void answer(Document doc, HttpServletResponse resp) throws Exception
  {
    Element request = (Element) doc.getRootElement().getChildren().get(0);
    ProtocolRequestType type = null;
    for (int i = 0; i < TYPES.length; i++)
      if (TYPES[i].getTypeHeader().equals(request.getName()))
        type = TYPES[i];
    try {
      if (type == null) {
        type = ProtocolRequestType.mapImage; // its fault reply
        throw new IllegalArgumentException("Unknown request " + request.getName());
      }
      Element reply;
      if (type == ProtocolRequestType.mapImage) {
        reply = mapImage(doc.getRootElement(), new MapImageRequest(request), resp);
        if (reply == null)
          return;
      }
      else if (type == ProtocolRequestType.serverCapabilities)
        reply = new Element(type.getResponseTypeHeader()).addContent(new Element("XMLEncoding").setText("UTF-8"));
      else {
        CacheType cache = CacheType.getCacheType(request.getAttributeValue("CacheType"));
        CacheManager.clearLocalCache(cache);
        clearedCaches.add(cache);
        reply = new Element(type.getResponseTypeHeader());
      }
      ProtocolUtils.outputResponseDoc(resp, EnvelopeComposer.createResponse(type, reply), type, null, "UTF-8", false);
    }
    catch (Exception e) {
      resp.reset();
      JDOMComposer fault = EnvelopeComposer.createFaultResponse(type, e.getClass().getName(), String.valueOf(e.getMessage()));
      if (type == ProtocolRequestType.clearCache) // its client reads the root element as the fault
        fault = bare(MapCommonElements.createFaultResponse(type.getFaultResponseTypeHeader(), e.getClass().getName(), String.valueOf(e.getMessage())));
      ProtocolUtils.outputResponseDoc(resp, fault, type, null, "UTF-8", true);
    }
  }

  /** Draws the map; writes the image itself, or returns the MapImageResponse of an encoded image. */
  private Element mapImage(Element envelope, MapImageRequest request, HttpServletResponse resp) throws Exception
  {
    String format = request.getImageFormat();
    BufferedImage image = new BufferedImage(request.getImageWidth(), request.getImageHeight(), BufferedImage.TYPE_INT_ARGB);
    new LocalRenderer(image).render(envelope);
    if (format.startsWith(ENCODED)) {
      int t = format.indexOf("type=");
      String mime = t < 0 ? "image/png" : format.substring(t + 5).split(";")[0].trim();
      return new MapImageResponseComposer(encode(image, mime), mime).build();
    }
    if (format.startsWith("multipart")) {
      String mime = MultiPartImageMimeType.valueOf(format).getImageType();
      byte[] bytes = encode(image, mime);
      resp.setContentType("multipart/x-mixed-replace;boundary=imagesection");
      OutputStream out = resp.getOutputStream();
      out.write(("--imagesection\r\nContent-type: " + mime + "\r\nlength: " + bytes.length + "\r\n\r\n").getBytes("US-ASCII"));
      out.write(bytes);
      out.write("--imagesection--\r\n".getBytes("US-ASCII"));
      out.close();
      return null;
    }
    byte[] bytes = encode(image, format);
    resp.setContentType(format);
    resp.getOutputStream().write(bytes);
    return null;
  }

  private static byte[] encode(BufferedImage image, String mime) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageUtil.toStreamAsMime(bytes, image, mime);
    return bytes.toByteArray();
  }

  private static JDOMComposer bare(final Element root)
  {
    return new JDOMComposer() {
      public DocType getDocType() { return null; }
      public Element build() { return root; }
    };
  }
}
