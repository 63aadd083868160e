/*
 * Renders map layers into an SVG document through an SvgRenderer built by getMapGraphics, then
 * writes that document to a file or stream with JDOM. getDocument, toStream, toFile and the event
 * step in render all read mapGraphics, which only getMapGraphics assigns, so it must run first.
 * When EvalWatermark reports no registration, render draws down a counter shared by every instance
 * and refuses further renders once it reaches zero.
 */
package com.zalberio.graphics.svg;

import com.zalberio.graphics.AbstractLocalRenderer;
import com.zalberio.graphics.EvalWatermark;
import com.zalberio.graphics.Renderer2;
import com.zalberio.mapj.LogProvider;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.MapImageRequest;
import com.zalberio.xmlprot.maplayers.SvgConditions;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SvgRenderer2 extends AbstractLocalRenderer
{
  private static final Log log = LogProvider.getLog("com.zalberio.graphics.svg.SvgRenderer");
  private static final String xmlEncoding = XMLUtils.getXmlEncoding();
  private static final boolean debugEnabled=log.isDebugEnabled();
  /**
   * Indentation and newlines are written only when debug logging is on, so normal output is
   * compact.
   */
  private static final String indent=debugEnabled ? "  " : "";
  private static final ResourceBundle resourceBundle=ResourceBundle.getBundle("com.zalberio.graphics.svg.SvgRendererStrings");
  private static final String renderLimitMessage = resourceBundle.getString("svg_render_count_exceeded_message");
  /**
   * Static, so the count is shared by all instances in the class loader and is never reset here.
   */
  private static int remainingRenders = 250;

  private SvgRenderer mapGraphics=null;
  
  public SvgRenderer2() { }

  public String getImageType() { return "image/svg+xml"; }

  protected Renderer2 getMapGraphics(double minWidth, double minHeight) throws Exception
  {
    // Fractional sizes are truncated, e.g. 640.9 by 480.2 becomes 640 by 480.
    mapGraphics=new SvgRenderer((int)minWidth, (int)minHeight);
    return mapGraphics;
  }

  public void toFile(String outputFilename) throws Exception
  {
    FileOutputStream fileOutputStream=null;
    try
    {
      fileOutputStream=new FileOutputStream(outputFilename);
      toStream(fileOutputStream,false,false);
    }
    finally
    {
      // Close errors are ignored so they cannot replace an exception thrown while writing.
      if(fileOutputStream!=null) try { fileOutputStream.close(); } catch(Exception e) {}
    }
  }

  public void toStream(OutputStream outputStream, boolean omitEncoding, boolean omitDoctype) throws Exception
  {
    DocType docType=null;
    Document doc=getDocument();
    try
    {
      // The doctype is detached only for this output and put back in the finally block, leaving
      // the shared document unchanged.
      if(omitDoctype)
      {
        docType=doc.getDocType();
        doc.setDocType(null);
      }
      XMLOutputter outputter=new XMLOutputter(indent, debugEnabled, xmlEncoding);
      outputter.setOmitEncoding(omitEncoding);
      outputter.output(doc, outputStream);
    }
    finally { if(omitDoctype) doc.setDocType(docType); }
  }

  public Document getDocument()
  {
    return mapGraphics.getDocument();
  }

  public void render(Element jdomLayers) throws Exception
  {
    // unregistered installations may only render a limited number of times
    if (!EvalWatermark.isRegistered())
    {
      // Starting at 250, the first 250 calls take the counter from 250 down to 0; the 251st finds
      // 0 and throws.
      if (remainingRenders < 1)
      {
        log.error(renderLimitMessage);
        RuntimeException e = new RuntimeException(renderLimitMessage);
        // The thrown exception carries an empty stack trace.
        e.setStackTrace(new StackTraceElement[0]);
        throw e;
      }
      remainingRenders--;
    }
    super.render(jdomLayers);
    Element jdomMapImageRequest=jdomLayers.getChild("MapImageRequest");
    SvgConditions svgConds=(new MapImageRequest(jdomMapImageRequest)).getSvgConditions();
    // Events are set only when the request carries SVG conditions, after super.render has drawn
    // the layers.
    if(svgConds!=null) mapGraphics.setEvents(svgConds.getEvents());
  }
}
