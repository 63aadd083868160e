/*
 * Base for renderers that post an XML RequestEnvelope to a server URL and read the XML reply over
 * a single ServletConnection. The connection is opened lazily by the first stream or content-type
 * call and reused, so the reply is read from the same connection the request was written to.
 * sendRequest serializes the envelope using the encoding the server reports, and it wraps the
 * write in begin and end render events. readResponseDocument parses the reply, and isFaultResponse
 * detects a fault envelope. set() swaps the URL and drops the connection, so the next I/O call
 * reconnects to the new address.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.beans.vmapj.RendererParams;
import com.zalberio.graphics.AbstractRenderer;
import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class AbstractRemoteRenderer extends AbstractRenderer  {

  // BEGIN FIELDS ///////////////////////////////////////////////////////////

  private String urlString;
  /**
   * Null until a stream or content type is first requested, and null again after closeConnection;
   * it is shared by getInputStream, getOutputStream and getContentType.
   */
  private ServletConnection connection;

  // END FIELDS /////////////////////////////////////////////////////////////

  /*****************************************************************************
   CONSTRUCTORS	
  *****************************************************************************/

  protected AbstractRemoteRenderer() {
  }


  /**
   * The protected no-arg constructor leaves the URL null; this one rejects a null URL up front.
   */
  public AbstractRemoteRenderer(String urlString) {
    this();
    if (urlString == null) {
      throw new IllegalArgumentException("urlString cannot be null.");
    }
    this.urlString = urlString;
    return;
  }



  protected void sendRequest(Element request)
   throws Exception {
    // verify that this is a RequestEnvelope
    if (!request.getName().equals("RequestEnvelope")) {
      // This check runs before fireBegin, so a wrong element produces no render events at all.
      throw new IllegalArgumentException("RequestEnvelope not found.");
    }

    boolean errorOccurred = false;
    try {
      fireBegin();

      // The encoding is looked up on every call, for the current URL.
      String encoding = ServerCapability.getXMLEncoding(urlString);

      OutputStream outputStream = getOutputStream();
      // The JDOM Document constructor makes the request its root and throws if the request already
      // has a parent; because this happens inside the try, the end event is still fired.
      Document doc = new Document(request);
      XMLUtils.output(doc, outputStream, encoding);
      outputStream.flush();

    } catch (Exception e) {
      errorOccurred = true;
      // On any failure the connection is dropped, so the next call opens a fresh one instead of
      // reusing a half-written stream.
      closeConnection();
      throw e;
    } finally {
      // The end event is fired on both success and failure, and the second flag reports whether an
      // exception occurred.
      fireEnd(false, errorOccurred);
    }

    return;
  }


  /**
   * If no connection is open, getInputStream opens a new one, so this should follow sendRequest on
   * the same connection.
   */
  protected Document readResponseDocument()
   throws JDOMException, IOException {
    // Validation is turned off.
    Document returnedDocument = XMLUtils.createSAXBuilder(false).build(getInputStream());
    return returnedDocument;
  };


  /**
   * Returns true only when the root is ResponseEnvelope and has a MapImageFaultResponse child; any
   * other root gives false, and a null document throws.
   */
  protected static final boolean isFaultResponse(Document responseDocument) {
    if (responseDocument == null) {
      throw new IllegalArgumentException("document cannot be null.");
    }
    Element elem = responseDocument.getRootElement();
    if (elem == null) return false;
    if (!elem.getName().equals("ResponseEnvelope")) {
      return false;
    }
    if (elem.getChild("MapImageFaultResponse") != null) {
      return true;
    }
    return false;
  }

  /**
   * Set a new set of connection parameters. An existing connection
   * to the server within this object will be closed.
   */

  public void set(RendererParams params) {
    // close existing connection, opening will be lazily done
    // when an i/o call is made
    closeConnection();
    // No null check is made here; the new URL takes effect at the next lazy open.
    urlString = params.getURL();
    return;
  }

  /**
   * Open a new ServletConnection after closing the existing one if required.
   */

  private void openConnection() {
    closeConnection();
    // Each open uses the mapImage request type, whatever the subclass.
    connection = new ServletConnection(urlString, ProtocolRequestType.mapImage);
    return;
  }

  /**
   * Close an existing ServletConnection if one is open.
   */

  private void closeConnection() {
    if (connection != null) {
      connection.close();
      connection = null;
    }
    return;
  }

  /**
   * Abstract methods
   */

  public abstract String getProtocolVersion();

  public final String getUrlString() {
    return urlString;
  }

  public InputStream getInputStream() throws IOException {
    if (connection == null) {
      openConnection();
    }
    return connection.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    if (connection == null) {
      openConnection();
    }
    return connection.getOutputStream();
  }

  public String getContentType() {
    if (connection == null) {
      openConnection();
    }
    return connection.getContentType();
  }



}
