package com.zalberio.mjm.client.user;

/**
 * The user of the named-resource repository for the current process. While no name is set,
 * image requests send named maps and layers unresolved, for the server to resolve.
 */
public class NamedResUser
{
  private static final NamedResUser user = new NamedResUser();

  private String name;

  private NamedResUser() {}

  /** The process-wide user; never null. */
  public static NamedResUser getUser()
  {
    return user;
  }

  /** The user name, null by default. */
  public String getName()
  {
    return name;
  }
}
