/*
 * Pairs a rendition column name with a rendition type, both set at construction by code in this
 * package and read back through two getters.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.dp.RenditionType;

/** keeps rendition info. */

public class RenditionInfo
{
  private String renditionColumn = null;
  private RenditionType renditionType = null;

  /** creates a new rendition info. */
  RenditionInfo(String renditionColumn, RenditionType renditionType)
  {
    // Both values are stored as given without a null check.
    this.renditionColumn = renditionColumn;
    this.renditionType = renditionType;
  }

  public String getRenditionColumn()
  {
    return renditionColumn;
  }

  public RenditionType getRenditionType()
  {
    return renditionType;
  }
}
