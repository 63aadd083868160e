package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.FaultResponse;

/**
 * Thrown when a server answers a request with a fault.
 */
public class FaultResponseException extends Exception
{
  private final FaultResponse faultResponse;

  public FaultResponseException(FaultResponse faultResponse)
  {
    super(faultResponse.getName() + ": " + faultResponse.getMessage());
    this.faultResponse = faultResponse;
  }

  public FaultResponse getFaultResponse()
  {
    return faultResponse;
  }
}
