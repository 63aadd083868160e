package com.zalberio.jndi.namedres.io;

/**
 * Returned when a resource was added, removed or renamed:
 * NamedResourceEditResponse[@Action] &gt; ResourceName.
 */
public class NamedResourceEditResponse extends EditResponse
{
  private static final String ROOT_TAG = "NamedResourceEditResponse";
  private static final String NAME_TAG = "ResourceName";

  public NamedResourceEditResponse()
  {
    super(ROOT_TAG, NAME_TAG, null, null);
  }

  public NamedResourceEditResponse(String name, String action)
  {
    super(ROOT_TAG, NAME_TAG, name, action);
  }
}
