package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.ProtocolRequestType;

import org.jdom.DocType;
import org.jdom.Element;

/** Creates a ServerCapabilitiesRequest document. */
public class ServerCapabilitiesComposer extends JDOMComposer
{
  /** keeps the document type that is returned by the build() method. */
  private static final org.jdom.DocType DOC_TYPE =
    new org.jdom.DocType(
        "RequestEnvelope",
        ProtocolRequestType.serverCapabilities.getCurrentDTD()
      );

  /** keeps the "includeEncoding" option, which sets the GetXMLEncoding
   * attribute on the request.
   */
  private boolean includeEncoding;

  /**
   * Sets the includeEncoding property.
   */
  private void setIncludeEncoding(boolean includeEncoding)
  {
    this.includeEncoding = includeEncoding;
  }

  /** Creates a new instance. */
  public ServerCapabilitiesComposer()
  {
    // The setter is private, so every instance asks for the XML encoding.
    setIncludeEncoding(true);
  }

  /** builds the document. */
  public Element build() throws Exception
  {
    Element request = new Element("ServerCapabilitiesRequest");
    if (includeEncoding)
      request.setAttribute("GetXMLEncoding", "true");

    // The request is wrapped in RequestEnvelope, the root name declared by DOC_TYPE.
    return new Element("RequestEnvelope").addContent(request);
  }

  /** returns the doc type. */
  public org.jdom.DocType getDocType()
  {
    // A clone is returned so callers cannot alter the shared static DocType.
    return (DocType)DOC_TYPE.clone();
  }
}
