package com.zalberio.xmlprot;

/**
 * The form in which a server should report a fault.
 */
public final class ErrorResponseFormat
{
  public static final ErrorResponseFormat XML = new ErrorResponseFormat("XML");

  private final String xmlName;

  private ErrorResponseFormat(String xmlName)
  {
    this.xmlName = xmlName;
  }

  public String getXmlName()
  {
    return xmlName;
  }
}
