package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;

import org.jdom.Document;

/**
 * Parses map definition documents.
 */
public class DocumentReader
{
  /** Parses the stream, validating against its DTD when asked. */
  public Document getDocument(InputStream in, boolean validate) throws Exception
  {
    return XMLUtils.createSAXBuilder(validate).build(in);
  }
}
