package com.zalberio.jndi.namedres;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Facts about a stored resource: the time of its last change.
 */
public class NamedResourceInfo implements Serializable
{
  private final Calendar timestamp;

  public NamedResourceInfo(Calendar timestamp)
  {
    this.timestamp = timestamp;
  }

  /** The time of the last change; may be null. */
  public Calendar getTimestamp()
  {
    return timestamp;
  }
}
