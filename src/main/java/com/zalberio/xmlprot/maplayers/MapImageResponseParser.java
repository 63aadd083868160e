package com.zalberio.xmlprot.maplayers;

import com.zalberio.graphics.Rendition;
import com.zalberio.util.Base64;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.Overlay;
import com.zalberio.xmlprot.MapImageResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/** Parses a MapImageResponse document and returns a respresentation of the image.
 */
public class MapImageResponseParser
{
  /** don't allow creation. */
  private MapImageResponseParser()
  {}

  /** Creates an Overlay object from its XML representation
   * which is ca Overlay element
   * @param overlayElement the XML representation of an Overlay object.
   * overlayElement is of the form: <Overlay>
   *                 <Point></Point>
   *                 <Fill></Fill>
   *               </Overlay>
   */
  public static final Overlay createOverlay(Element overlayElement)
  {
    // Rejected up front rather than failing later inside the point parsing.
    if (overlayElement == null)
      throw new IllegalArgumentException("overlayElement connot be null.");

    Element point = overlayElement.getChild("Point");
    DoublePoint doublePoint = PointXMLUtils.parsePoint(point);
    // The rendition is read from the Overlay element's own children, not from Point.
    Rendition rendition = StyleConverter.createRenditionFromParent(overlayElement);

    return new Overlay(doublePoint, rendition);
  }

  /**
   * Creates a map image with selected styles and overlays.
   *
   * @param mapImageResponse The MapImageResponse element.
   */
  public static final MapImageResponse createMapImageResponse(Element mapImageResponse) throws IOException, Exception
  {
    MapImageResponse image = null;

    Element encodedImage = mapImageResponse.getChild("EncodedImage");
    byte[] imageData = createImage(encodedImage);
    // MimeType is taken as written, or null when the attribute is absent.
    String mimeType =  encodedImage.getAttributeValue("MimeType");

    // get the overlays.
    ArrayList overlays = new ArrayList(10);
    // OverlayList must be present; an empty list gives a response with no overlays.
    List children = mapImageResponse.getChild("OverlayList").getChildren("Overlay");
    for (Iterator itr = children.iterator(); itr.hasNext();)
    {
      Element overlay = (Element)itr.next();
      Overlay o = createOverlay(overlay);
      overlays.add(o);
    }
    image = new MapImageResponse(imageData, mimeType, overlays);
    return image;
  }


  /** creates an image byte array from the encoded image element.
   * @param encodedImage the EncodedImage element.
   * <EncodedImage Encoding="base64" MimeType="image/png">UjBsR09EbGhOaVIwQUVnQXhnREFBUC9BQ2YzL3dEK0hDSDhRLzhsUHhBZjArUFBxdS81UC0vZm5sK3BiOUNU..>
   * @throws Exception if the document has not been encoded using Base64 encoding.
   */
  public static final byte[] createImage(Element encodedImage) throws IOException, Exception
  {
    byte[] imageArray = null;
    String encoding = encodedImage.getAttributeValue("Encoding");
    // Only the exact lowercase "base64" is accepted. A missing attribute fails with "Unknown
    // encoding: null".
    if ("base64".equals(encoding))
    {
      imageArray = Base64.decode(encodedImage.getTextTrim());
    }
    else
      throw new Exception("Unknown encoding: " + encoding);

    return imageArray;
  }
}
