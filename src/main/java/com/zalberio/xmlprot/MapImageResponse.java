package com.zalberio.xmlprot;

import java.util.List;

/**
 * A map image from the server: the decoded image bytes, their MIME type and the overlays.
 */
public class MapImageResponse
{
  private final byte[] imageData;
  private final String mimeType;
  private final List overlays;

  public MapImageResponse(byte[] imageData, String mimeType, List overlays)
  {
    this.imageData = imageData;
    this.mimeType = mimeType;
    this.overlays = overlays;
  }

  public byte[] getImageData()
  {
    return imageData;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  /** The com.zalberio.util.Overlay objects. */
  public List getOverlays()
  {
    return overlays;
  }
}
