package com.zalberio.jndi.namedres;

import com.zalberio.xml.XMLSerializable;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

import org.jdom.Element;

/**
 * Helpers for named-resource names and requests.
 */
public final class NamedResourceUtil
{
  /** Separates the parts of a path. */
  private static final String SEPARATOR = "/";

  private NamedResourceUtil() {}

  /** Joins a context path and a name with "/"; a null or empty part is left out. */
  public static String composeName(String path, String name) throws NamingException
  {
    if (name != null && name.startsWith(SEPARATOR))
      throw new InvalidNameException("A name may not start with " + SEPARATOR + ": " + name);
    if (path == null || path.length() == 0)
      return name == null ? "" : name;
    if (path.endsWith(SEPARATOR))
      path = path.substring(0, path.length() - 1);
    return (name == null || name.length() == 0) ? path : path + SEPARATOR + name;
  }

  /**
   * Builds the io request named by the element (class com.zalberio.jndi.namedres.io.&lt;element
   * name&gt;, with suffix appended unless the name ends with it) and sets it from the element.
   */
  public static Object createPersistable(Element element, String suffix) throws Exception
  {
    String name = element.getName();
    if (!name.endsWith(suffix))
      name = name + suffix;
    XMLSerializable x = (XMLSerializable) Class.forName("com.zalberio.jndi.namedres.io." + name).newInstance();
    x.set(element);
    return x;
  }
}
