// Stand-in: the store of the named-resource repository server (this library has no backing
// store). Test use only: keeps the resources and contexts in memory.
package com.zalberio.stubs;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceInfo;
import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.jndi.namedres.NamedResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.jdom.Element;

/**
 * Resources and contexts by full name ("" is the root context). Each change stamps the item
 * with a new time; fetches hand out copies.
 */
public class InMemoryNamedResourceRepository implements NamedResourceRepository
{
  private final TreeMap items = new TreeMap();
  private long lastStamp;

  public synchronized void addResource(NamedResource nr, boolean namespaceOnly) throws NamingException
  {
    NamedResource old = (NamedResource) items.get(nr.getFullName());
    if (old != null && old.isContext())
      throw new NameAlreadyBoundException(nr.getFullName() + " is a context");
    context(nr.getPath());
    store(copy(nr, false));
  }

  public synchronized NamedResource fetchResource(String path, String name, boolean namespaceOnly) throws NamingException
  {
    return copy(get(NamedResourceUtil.composeName(path, name)), namespaceOnly);
  }

  public synchronized List fetchResources(String path, String name, boolean namespaceOnly) throws NamingException
  {
    String context = NamedResourceUtil.composeName(path, name);
    context(context);
    List list = new ArrayList();
    for (Iterator it = items.values().iterator(); it.hasNext();) {
      NamedResource nr = (NamedResource) it.next();
      if (nr.getPath().equals(context))
        list.add(copy(nr, namespaceOnly));
    }
    return list;
  }

  /** Renames a resource, or a context with all it holds. */
  public synchronized void renameResource(String path, String oldName, String newName) throws NamingException
  {
    String from = NamedResourceUtil.composeName(path, oldName), to = NamedResourceUtil.composeName(path, newName);
    get(from);
    if (items.containsKey(to))
      throw new NameAlreadyBoundException(to);
    for (Iterator it = new ArrayList(items.keySet()).iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (key.equals(from) || key.startsWith(from + "/")) {
        NamedResource nr = (NamedResource) items.remove(key);
        String moved = to + key.substring(from.length());
        nr.setPath(parentOf(moved));
        nr.setName(moved.substring(moved.lastIndexOf('/') + 1));
        store(nr);
      }
    }
  }

  public synchronized void transformResource(NamedResource nr) throws NamingException
  {
    if (get(nr.getFullName()).isContext())
      throw new NotContextException(nr.getFullName() + " is a context");
    store(copy(nr, false));
  }

  public synchronized void removeResource(String path, String name) throws NamingException
  {
    String full = NamedResourceUtil.composeName(path, name);
    if (get(full).isContext())
      throw new NameNotFoundException(full + " is a context, not a resource");
    items.remove(full);
  }

  public synchronized void addResourceContext(String path) throws NamingException
  {
    if (items.containsKey(path))
      throw new NameAlreadyBoundException(path);
    context(parentOf(path));
    store(new NamedResource(parentOf(path), path.substring(path.lastIndexOf('/') + 1), true));
  }

  public synchronized void removeResourceContext(String path) throws NamingException
  {
    context(path);
    if (!items.subMap(path + "/", path + "0").isEmpty()) // '0' follows '/'
      throw new ContextNotEmptyException(path);
    items.remove(path);
  }

  public synchronized NamedResourceInfo getResourceInfo(String path, String name) throws NamingException
  {
    return get(NamedResourceUtil.composeName(path, name)).getInfo();
  }

  private NamedResource get(String fullName) throws NameNotFoundException
  {
    NamedResource nr = (NamedResource) items.get(fullName);
    if (nr == null)
      throw new NameNotFoundException(fullName + " not found");
    return nr;
  }

  /** Fails unless the context exists. */
  private void context(String path) throws NamingException
  {
    if (path.length() > 0 && !get(path).isContext())
      throw new NotContextException(path + " is not a context");
  }

  private void store(NamedResource nr)
  {
    Calendar now = Calendar.getInstance();
    lastStamp = Math.max(now.getTimeInMillis(), lastStamp + 1); // every change gets a new time
    now.setTimeInMillis(lastStamp);
    nr.setInfo(new NamedResourceInfo(now));
    items.put(nr.getFullName(), nr);
  }

  private static String parentOf(String fullName)
  {
    int i = fullName.lastIndexOf('/');
    return i < 0 ? "" : fullName.substring(0, i);
  }

  /** A copy through the resource's XML form; a namespace-only copy has no element. */
  private static NamedResource copy(NamedResource nr, boolean namespaceOnly)
  {
    Element xml = new Element("ResourceData");
    nr.toXML(xml, NamedResource.computeConstraints(!namespaceOnly, !namespaceOnly, !namespaceOnly, true, true));
    NamedResource c = new NamedResource();
    c.set(xml);
    return c;
  }
}
