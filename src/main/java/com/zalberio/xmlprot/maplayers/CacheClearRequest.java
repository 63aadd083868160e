/*
 * Builds a clear-cache request. build wraps one element, named by the clear-cache type header and
 * carrying the cache type's string form, in a RequestEnvelope, and getDocType supplies the
 * matching doctype from the clear-cache protocol entry.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.util.CacheType;
import com.zalberio.xmlprot.ProtocolRequestType;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes a cache-clear request: RequestEnvelope &gt; ClearCacheRequest[@CacheType].
 * The server reads the type back with CacheType.getCacheType.
 */
public class CacheClearRequest extends JDOMComposer
{
  private static final DocType DOC_TYPE =
    new DocType("RequestEnvelope", ProtocolRequestType.clearCache.getCurrentDTD());

  private final CacheType type;

  public CacheClearRequest(CacheType type)
  {
    this.type = type;
  }

  public Element build() throws Exception
  {
    Element request = new Element(ProtocolRequestType.clearCache.getTypeHeader());
    request.setAttribute("CacheType", type.toString());
    return new Element("RequestEnvelope").addContent(request);
  }

  public DocType getDocType()
  {
    // The shared doctype is cloned so each document gets its own instance, because a JDOM DocType
    // can belong to only one document.
    return (DocType) DOC_TYPE.clone();
  }
}
