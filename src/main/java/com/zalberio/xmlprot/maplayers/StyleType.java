package com.zalberio.xmlprot.maplayers;

/**
 * Type safe enumeration class that represents the types of style elements.
 */
public final class StyleType
{
  private String label;

  /** Unknown type. */
  public static final StyleType UNKNOWN = new StyleType("UNKNOWN");
  /** Style type that wraps Rendition. */
  public static final StyleType RENDITION = new StyleType("RENDITION");
  /** Style element wrapping a rendition. */
  public static final StyleType STYLE = new StyleType("STYLE");
  /** Style type that wraps NamedStyle. */
  public static final StyleType NAMED_STYLE = new StyleType("NAMED_STYLE");
  /** Style type that wraps VersionedStyle. */
  public static final StyleType VERSIONED_STYLE = new StyleType("VERSIONED_STYLE");
  /** Style type that wraps TABStyle. */
  public static final StyleType TAB_STYLE = new StyleType("TAB_STYLE");

  private StyleType(String label){this.label = label;}
  
  /**
   * Instances are compared with ==. The private constructor keeps these six as the only values,
   * and the label only serves printing.
   */
  public String toString()
  {
    return label;
  }
}
