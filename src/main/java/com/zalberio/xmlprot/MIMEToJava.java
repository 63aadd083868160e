package com.zalberio.xmlprot;

import java.nio.charset.Charset;

/**
 * Maps an XML (IANA) encoding name to the Java name of that encoding.
 */
public final class MIMEToJava
{
  private MIMEToJava() {}

  public static String getJavaEncoding(String xmlEncodingName)
  {
    return Charset.forName(xmlEncodingName).name();
  }
}
