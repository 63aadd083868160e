package com.zalberio.jndi.namedres;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI factory of contexts over a named-resource repository. The repository is reached at the
 * Context.PROVIDER_URL of the environment; the context sends it the requests of
 * com.zalberio.jndi.namedres.io as XML.
 */
public class NamedResourceContextFactory implements InitialContextFactory
{
  /** The root context of the repository named by env's PROVIDER_URL. */
  public Context getInitialContext(Hashtable env) throws NamingException
  {
    if (env == null || env.get(Context.PROVIDER_URL) == null)
      throw new NamingException("No " + Context.PROVIDER_URL + " for the named-resource repository.");
    return new NamedResourceContext(env, "");
  }

  /** The root context of the repository at providerUrl. */
  public static Context createInitialContext(String providerUrl) throws NamingException
  {
    Hashtable env = new Hashtable(3);
    env.put(Context.INITIAL_CONTEXT_FACTORY, NamedResourceContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, providerUrl);
    return new NamedResourceContextFactory().getInitialContext(env);
  }
}
