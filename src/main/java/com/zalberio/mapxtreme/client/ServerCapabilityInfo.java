package com.zalberio.mapxtreme.client;

import org.jdom.Element;

/**
 * What a render server reports of itself: ServerCapabilitiesResponse &gt; XMLEncoding (text).
 * A reply that names no encoding means UTF-8.
 */
public class ServerCapabilityInfo
{
  private final String xmlEncoding;

  private ServerCapabilityInfo(String xmlEncoding)
  {
    this.xmlEncoding = xmlEncoding;
  }

  public static ServerCapabilityInfo valueOf(Element serverCapabilitiesResponse)
  {
    String enc = serverCapabilitiesResponse.getChildTextTrim("XMLEncoding");
    return new ServerCapabilityInfo(enc == null || enc.length() == 0 ? "UTF-8" : enc);
  }

  /** The encoding the server reads requests in. */
  public String getXmlEcoding()
  {
    return xmlEncoding;
  }
}
