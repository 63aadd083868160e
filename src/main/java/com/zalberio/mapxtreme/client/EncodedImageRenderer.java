/*
 * Sends map image requests whose image format is the encoded-image XML MIME type, and parses the
 * server's reply into a MapImageResponse, or throws when the reply is a fault. The interrupted2
 * flag gates getResponse. It is true after construction and after interrupt, and render clears it
 * just before sending. So getResponse works only after a render with no interrupt since.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.MapImageResponse;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.maplayers.FaultResponseException;
import com.zalberio.xmlprot.maplayers.MapImageRequest;
import com.zalberio.xmlprot.maplayers.MapImageResponseParser;

import java.io.IOException;
import java.io.Serializable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class EncodedImageRenderer extends AbstractRemoteRenderer
 implements Serializable {

  private static final String protocolVersionHeader =
   ProtocolRequestType.mapImage.getCurrentVersionHeader();
  private static final String MIME_TYPE = "application/encodedimage+xml";

  /**
   * Shared between render, interrupt and getResponse as described above.
   */
  private boolean interrupted2;

  private EncodedImageRenderer() {
  }

  public EncodedImageRenderer(String urlString) {
    super(urlString);
    
    // Starts interrupted, so getResponse before any render throws.
    interrupted2 = true;
  }

  public void interrupt() throws Exception {
    // Does not stop a send already in progress; it only makes the next getResponse refuse.
    interrupted2 = true;
	} // interrupt

  public String getImageType() {
		return getMimeType();
  } // getImageType


  public void render(Element doc)
   throws Exception {
    // make sure this is a RequestEnvelope
    if (!doc.getName().equals("RequestEnvelope")) {
      throw new IllegalArgumentException("RequestEnvelope not found.");
    }
    MapImageRequest request = new MapImageRequest(doc.getChild("MapImageRequest"));
    // check to make sure we ask for a encodedimage+xml corect requests
    String format = request.getImageFormat();
    // A prefix check, so parameterized types built by createMimeType, such as
    // "application/encodedimage+xml;x=1", are accepted.
    if (!format.startsWith(MIME_TYPE)) {
      throw new IllegalArgumentException("Wrong mime type specified: " + request.getImageFormat() + ". Expected " + MIME_TYPE);
    }
    // Cleared before sending, so the flag is false even if sendRequest then throws.
    interrupted2 = false;
    sendRequest(doc);
    return;
  }

  public String getProtocolVersion() {
    return protocolVersionHeader;
  }

  public static final String getMimeType() {
    return MIME_TYPE;
  }

  public static final String createMimeType(String additionalParams) {
    // For example, "a=1" gives "application/encodedimage+xml;a=1".
    return getMimeType() + ";" + additionalParams;
  }

  public MapImageResponse getResponse()
   throws IOException, FaultResponseException, InterruptedException, Exception {
    // check for interruption
    if (interrupted2) {
      throw new InterruptedException("Rendering interrupted. Response unavailable.");
    }

    MapImageResponse response = null;

    try {
      Document doc = readResponseDocument();
      // check for fault
      if (isFaultResponse(doc)) {
        Element faultElement = doc.getRootElement().getChild("MapImageFaultResponse");
        // A fault envelope becomes an exception instead of a response.
        throw new FaultResponseException(new FaultResponse(faultElement));
      }
      response = MapImageResponseParser.createMapImageResponse(doc.getRootElement().getChild("MapImageResponse"));
    } catch (JDOMException e) {
      // XML parse errors surface as IOException, keeping only the message.
      throw new IOException(e.getMessage());
    }
    return response;
  }

}
