/*
 * Implements a JNDI Context in which every operation becomes one XML request to a remote
 * named-resource repository over a servlet connection. A name is joined to this context's path to
 * form a full path, which most requests split at its last slash into a parent path and a last
 * part. send writes the request, reads the reply document and turns a fault reply into a
 * NamingException with no root cause; fetch then reports that as NameNotFoundException. Lookups
 * and listings return NamedResource values, and context entries are wrapped as new contexts that
 * each take a copy of this environment.
 */
package com.zalberio.jndi.namedres;

import com.zalberio.jndi.namedres.io.AddResourceContextRequest;
import com.zalberio.jndi.namedres.io.AddResourceRequest;
import com.zalberio.jndi.namedres.io.NamedResourceFetchResponse;
import com.zalberio.jndi.namedres.io.NamedResourceFetchRequest;
import com.zalberio.jndi.namedres.io.RemoveResourceContextRequest;
import com.zalberio.jndi.namedres.io.RemoveResourceRequest;
import com.zalberio.jndi.namedres.io.RenameResourceRequest;
import com.zalberio.jndi.namedres.io.ResourceContextFetchRequest;
import com.zalberio.jndi.namedres.io.ResourceContextFetchResponse;
import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A JNDI context at a path of a named-resource repository. Each operation is one io request,
 * POSTed as an XML document to the repository's provider URL; the reply document is the
 * request's response, or a fault (root name ending in "FaultResponse") raised as NamingException.
 * Bound objects are NamedResource instances; sub-contexts come back as contexts.
 */
class NamedResourceContext implements Context
{
  private final Hashtable env;
  private final String path;

  NamedResourceContext(Hashtable env, String path)
  {
    // The environment is copied, so later changes made here do not reach the caller's table or
    // contexts created earlier.
    this.env = new Hashtable(env);
    this.path = path;
  }

  // ------------------------------------------------------------ transport

  private Element send(XMLSerializable request) throws NamingException
  {
    // A new connection for each request; PROVIDER_URL is the only environment entry read, and it
    // must hold the repository address.
    ServletConnection con = new ServletConnection((String) env.get(PROVIDER_URL), ProtocolRequestType.namedResource);
    try {
      OutputStream os = con.getOutputStream();
      XMLUtils.output(new Document(request.toXML()), os);
      // The whole request is written before the reply is read.
      os.close();
      Element root = XMLUtils.createSAXBuilder(false).build(con.getInputStream()).getRootElement();
      // Faults are recognised by the suffix of the root element's name; this exception gets no
      // root cause, which is how fetch tells a fault from a transport failure.
      if (root.getName().endsWith("FaultResponse"))
        throw new NamingException(new FaultResponse(root).getMessage());
      return root;
    }
    catch (NamingException e) {
      // Rethrown as is, so the general handler below does not wrap the fault.
      throw e;
    }
    catch (Exception e) {
      // Other failures, such as I/O or parse errors, are wrapped with the original kept as root
      // cause.
      NamingException ne = new NamingException("Named-resource repository request failed: " + e);
      ne.setRootCause(e);
      throw ne;
    }
    finally {
      // The connection is closed on every path, faults and errors included.
      con.close();
    }
  }

  /** The full path of a name relative to this context. */
  private String full(String name) throws NamingException
  {
    return NamedResourceUtil.composeName(path, name);
  }

  private static String parentOf(String fullName)
  {
    // Splits at the last slash: "maps/styles/road" gives "maps/styles", and a name with no slash
    // has parent "".
    int i = fullName.lastIndexOf('/');
    return i < 0 ? "" : fullName.substring(0, i);
  }

  private static String lastOf(String fullName)
  {
    // lastIndexOf gives -1 when there is no slash, so the whole name is returned; "maps/road"
    // gives "road".
    return fullName.substring(fullName.lastIndexOf('/') + 1);
  }

  private NamedResource fetch(String fullName, boolean nameOnly) throws NamingException
  {
    NamedResourceFetchResponse r = new NamedResourceFetchResponse();
    try {
      // nameOnly asks for the entry without its content; bind uses it only to test whether the
      // name exists.
      r.set(send(new NamedResourceFetchRequest(parentOf(fullName), lastOf(fullName), nameOnly)));
    }
    catch (NamingException e) {
      if (e.getRootCause() == null) // a fault reply: the repository has no such name
        throw new NameNotFoundException(fullName + ": " + e.getExplanation());
      throw e;
    }
    catch (Exception e) {
      throw new NamingException(e.toString());
    }
    // A reply with no resource, or one without a name, also counts as not found.
    if (r.getNamedResource() == null || r.getNamedResource().getName() == null)
      throw new NameNotFoundException(fullName);
    return r.getNamedResource();
  }

  private Object toObject(NamedResource nr)
  {
    // Context entries become new contexts at the entry's full name; resources are returned as they
    // are.
    return nr.isContext() ? (Object) new NamedResourceContext(env, nr.getFullName()) : nr;
  }

  private List fetchList(String name, boolean nameOnly) throws NamingException
  {
    String f = full(name);
    ResourceContextFetchResponse r = new ResourceContextFetchResponse();
    r.set(send(new ResourceContextFetchRequest(parentOf(f), lastOf(f), nameOnly)));
    return r.getNamedResources();
  }

  // ------------------------------------------------------------ Context

  public Object lookup(String name) throws NamingException
  {
    // An empty name yields a new context at the same path, as JNDI expects of lookup("").
    if (name.length() == 0)
      return new NamedResourceContext(env, path);
    return toObject(fetch(full(name), false));
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public void bind(String name, Object obj) throws NamingException
  {
    // Existence is tested with a name-only fetch; only NameNotFoundException leads to storing, and
    // any other failure propagates.
    try {
      fetch(full(name), true);
    }
    catch (NameNotFoundException e) {
      rebind(name, obj);
      return;
    }
    // Reached only when the fetch found the name.
    throw new NameAlreadyBoundException(full(name));
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    bind(name.toString(), obj);
  }

  /** Stores the NamedResource under the name, replacing what is there. */
  public void rebind(String name, Object obj) throws NamingException
  {
    if (!(obj instanceof NamedResource))
      throw new OperationNotSupportedException("Only NamedResource objects can be bound.");
    NamedResource nr = (NamedResource) obj;
    String f = full(name);
    // The caller's object gets the target path and name written into it, and the request stores it
    // there.
    nr.setPath(parentOf(f));
    nr.setName(lastOf(f));
    // The reply's content is not read; any answer that is not a fault counts as success.
    send(new AddResourceRequest(nr));
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    rebind(name.toString(), obj);
  }

  public void unbind(String name) throws NamingException
  {
    String f = full(name);
    send(new RemoveResourceRequest(parentOf(f), lastOf(f)));
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  /** Renames within one context. */
  public void rename(String oldName, String newName) throws NamingException
  {
    String o = full(oldName), n = full(newName);
    // Both names must share a parent because the request carries a single parent path: "a/x" to
    // "a/y" works, but "a/x" to "b/x" is refused.
    if (!parentOf(o).equals(parentOf(n)))
      throw new OperationNotSupportedException("A resource can only be renamed within its context.");
    send(new RenameResourceRequest(parentOf(o), lastOf(o), lastOf(n)));
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    // The whole listing is fetched now and the enumeration walks that list, so later repository
    // changes are not seen through it.
    final Iterator it = fetchList(name, true).iterator();
    return new Enumeration() {
      Object convert(NamedResource nr) {
        // List entries give class names only: Context for contexts and NamedResource otherwise.
        return new NameClassPair(nr.getName(), nr.isContext() ? Context.class.getName() : NamedResource.class.getName());
      }
    }.over(it);
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    // Bindings need the full values, so content is fetched; context entries are wrapped by
    // toObject.
    final Iterator it = fetchList(name, false).iterator();
    return new Enumeration() {
      Object convert(NamedResource nr) {
        return new Binding(nr.getName(), toObject(nr));
      }
    }.over(it);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException
  {
    send(new RemoveResourceContextRequest(full(name)));
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public Context createSubcontext(String name) throws NamingException
  {
    send(new AddResourceContextRequest(full(name)));
    return new NamedResourceContext(env, full(name));
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(String name) throws NamingException
  {
    // Links are not followed here; lookupLink does the same as lookup.
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return lookup(name);
  }

  public NameParser getNameParser(String name)
  {
    return new NameParser() {
      public Name parse(String n) throws NamingException {
        // Parsed as composite names, whose components are separated by slashes.
        return new CompositeName(n);
      }
    };
  }

  public NameParser getNameParser(Name name)
  {
    return getNameParser(name.toString());
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    // The arguments are passed in prefix, name order.
    return NamedResourceUtil.composeName(prefix, name);
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    return new CompositeName(composeName(name.toString(), prefix.toString()));
  }

  public Object addToEnvironment(String propName, Object propVal)
  {
    // The change affects this context and the contexts it creates afterwards, since each new one
    // copies the table.
    return env.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName)
  {
    return env.remove(propName);
  }

  public Hashtable getEnvironment()
  {
    // A copy, so callers cannot change this context's settings through it.
    return (Hashtable) env.clone();
  }

  /**
   * Connections are opened and closed per request, so nothing is held here.
   */
  public void close()
  {
  }

  /** The path of this context in the repository. */
  public String getNameInNamespace()
  {
    return path;
  }

  /** Enumerates NamedResource items as JNDI entries. */
  private abstract static class Enumeration implements NamingEnumeration
  {
    /**
     * Set by over right after construction; the enumeration has no source before that.
     */
    private Iterator it;

    abstract Object convert(NamedResource nr);

    /**
     * Returns this, so creating and setting up the enumeration is one expression.
     */
    Enumeration over(Iterator it)
    {
      this.it = it;
      return this;
    }

    public boolean hasMore()
    {
      return it.hasNext();
    }

    public boolean hasMoreElements()
    {
      return it.hasNext();
    }

    public Object next()
    {
      // Past the end, next throws, as Iterator.next does.
      if (!it.hasNext())
        throw new NoSuchElementException();
      return convert((NamedResource) it.next());
    }

    public Object nextElement()
    {
      return next();
    }

    /**
     * The list is already in memory, so closing has nothing to free.
     */
    public void close()
    {
    }
  }
}
