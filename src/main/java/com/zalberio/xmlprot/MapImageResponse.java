package com.zalberio.xmlprot;

import java.util.List;

/**
 * A map image from the server: the decoded image bytes and their MIME type (the overlays it
 * is made with are not kept: nothing reads them).
 */
public class MapImageResponse
{
  private final byte[] imageData;
  private final String mimeType;

  public MapImageResponse(byte[] imageData, String mimeType, List overlays)
  {
    this.imageData = imageData;
    this.mimeType = mimeType;
  }

  public byte[] getImageData()
  {
    return imageData;
  }

  public String getMimeType()
  {
    return mimeType;
  }
}
