package com.zalberio.jndi.namedres.io;

/**
 * Returned when a context was added or removed: ResourceContextEditResponse[@Action] &gt; ContextName.
 */
public class ResourceContextEditResponse extends EditResponse
{
  private static final String ROOT_TAG = "ResourceContextEditResponse";
  private static final String NAME_TAG = "ContextName";

  public ResourceContextEditResponse()
  {
    super(ROOT_TAG, NAME_TAG, null, null);
  }

  public ResourceContextEditResponse(String context, String action)
  {
    super(ROOT_TAG, NAME_TAG, context, action);
  }
}
