package com.zalberio.xmlprot.maplayers;

import com.zalberio.util.Overlay;
import com.zalberio.xmlprot.ProtocolRequestType;

import java.util.Iterator;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Encapsulates the creation of a MapImageResponse XML document.
 */
public class MapImageResponseComposer extends JDOMComposer
{
  /** keeps the document type. */
  private  static final org.jdom.DocType DOC_TYPE = new org.jdom.DocType(
      "RequestEnvelope", ProtocolRequestType.mapImage.getCurrentDTD() );

  private byte[] imageData;
  private String mimeType;
  private List overlays;

  /** disallow construction with no data.
   */
  private MapImageResponseComposer()
  {
    // Private so that every instance is built with image data and a mime type.
    super();
  }

  /**
   * Creates a new instance. Use this form of the constructor when there
   * are no overlays.
   *
   *
   * @param mimeType The mimetype of the image data, e.g. "image/png". Cannot be null.
   * @throws IllegalArgumentException if the encodedImageData is null, or if the mimeType is null.
   */
  public MapImageResponseComposer(byte[] encodedImageData, String mimeType)
  {
    // A null overlay list yields an empty OverlayList.
    this(encodedImageData, mimeType, null);
  }

  /**
   * Creates a new instance.
   *
   * @param encodedImageData The encoded image data. Cannot be null.
   * @param mimeType The mimetype of the image data, e.g. "image/png". Cannot be null.
   * @param overlays The list of <code>Overlay</code> elements to include
   * with the returned image. Can be null for no overlays.
   * @throws IllegalArgumentException if the encodedImageData is null, or if the mimeType is null.
   */
  public MapImageResponseComposer(byte[] encodedImageData, String mimeType, List overlays)
  {
    super();
    // Both arguments are checked before any field is set. The byte array is kept as given, not
    // copied.
    if (encodedImageData == null)
      throw new IllegalArgumentException("encodedImageData cannot be null.");
    if (mimeType == null)
      throw new IllegalArgumentException("mimeType cannot be null.");
    this.imageData = encodedImageData;
    this.mimeType = mimeType;
    this.overlays = overlays;
  }

  /** creates the document.
   */
  public  Element build() throws Exception
  {
    // get the encoded image.
    Element encodedImage = MapCommonElements.createEncodedImage(imageData, mimeType);

    // get an overlay list.
    Element overlayList = createOverlayListElement(overlays);

    // EncodedImage comes before OverlayList. OverlayList is always added, even when empty, and
    // MapImageResponseParser reads it without a null check.
    Element response = new Element("MapImageResponse");
    response.addContent(encodedImage);
    response.addContent(overlayList);

    return response;
  }

  /** create an OverlayList element from the given list of <code>Overlay</code>s.
   * @param overlays the overlays to include in the OverlayList element. Can be null.
   * @return the OverlayList element for the overlays.
   */
  public static final Element createOverlayListElement(List overlays) throws Exception
  {
    Element overlayList = new Element("OverlayList");
    // With null overlays the element is still returned, just with no children.
    if (overlays != null)
    {
      for (Iterator itr = overlays.iterator(); itr.hasNext();)
      {
        Overlay overlay = (Overlay)itr.next();
        Element overlayElement = createOverlayElement(overlay);
        overlayList.addContent(overlayElement);
      }
    }
    return overlayList;
  }

  /** create an Overlay element from the given <code>Overlay</code> object.
   * @param overlay the overlay to create the Overlay element for.
   */
  public static final Element createOverlayElement(Overlay overlay) throws Exception
  {
    // Point comes first, then the style element. The parser finds Point by name and reads the
    // rendition from the Overlay element.
    Element point = PointXMLUtils.createPoint(overlay.getPoint(), null, null);
    Element renditionElement = StyleConverter.createXmlElement(overlay.getStyle());

    Element overlayElement = new Element("Overlay");
    overlayElement.addContent(point);
    overlayElement.addContent(renditionElement);

    return overlayElement;
  }
  /** returns the DocType used when building the document.
   * You may override this method if you wish to use a different version
   * of the dtd or if you have customised the dtd to include elements.
   */
  public DocType getDocType()
  {
    // A clone is returned so overriding or caller changes never touch the shared static DocType.
    return (DocType)DOC_TYPE.clone();
  }
}
