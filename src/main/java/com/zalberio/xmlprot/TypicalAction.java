package com.zalberio.xmlprot;

/**
 * The Action of a style column: use the column, discover the style, or none.
 */
public final class TypicalAction
{
  public static final TypicalAction DISCOVER = new TypicalAction("discover");
  public static final TypicalAction USE = new TypicalAction("use");
  public static final TypicalAction NONE = new TypicalAction("none");

  private final String xmlName;

  private TypicalAction(String xmlName)
  {
    this.xmlName = xmlName;
  }

  /** The Action attribute text. */
  public String getXmlName()
  {
    return xmlName;
  }
}
